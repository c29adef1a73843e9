package app.diagnostics;

import io.sentry.transport.f_2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import model.Snapshot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The identity snapshot: items and save time as JSON, sealed with the {@link Sealer} and kept in
 * the {@link SnapshotPreferences} store. Only sealed bytes reach the store.
 */
public final class SnapshotStore {
    private final Sealer sealer;
    private final SnapshotPreferences storage;
    /** The clock that stamps savedAt. */
    private final f_2 clock;

    public SnapshotStore(Sealer sealer, SnapshotPreferences storage, f_2 clock) {
        this.sealer = sealer;
        this.storage = storage;
        this.clock = clock;
    }

    public synchronized void saveSnapshot(Map<String, String> items)
            throws GeneralSecurityException, IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("items", new JSONObject(items));
        json.put("savedAt", clock.c());
        storage.write(sealer.seal(json.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Null when nothing is stored; bytes that fail to unseal or parse throw. */
    public synchronized Snapshot loadSnapshot() throws GeneralSecurityException, IOException, JSONException {
        byte[] sealed = storage.read();
        if (sealed == null) return null;
        JSONObject json = new JSONObject(new String(sealer.unseal(sealed), StandardCharsets.UTF_8));
        JSONObject items = json.getJSONObject("items");
        Map<String, String> map = new LinkedHashMap<>();
        Iterator<String> keys = items.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, items.getString(key));
        }
        return new Snapshot(map, json.getLong("savedAt"));
    }

    public synchronized void clearSnapshot() {
        storage.clear();
    }
}
