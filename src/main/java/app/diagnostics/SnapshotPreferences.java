package app.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Holds the sealed identity snapshot as base64 in the app's private preferences.
 */
public final class SnapshotPreferences {
    private static final String KEY = "snapshot";

    private final SharedPreferences prefs;

    public SnapshotPreferences(Context context) {
        this.prefs = context.getSharedPreferences("shell_identity", Context.MODE_PRIVATE);
    }

    /** The stored bytes, or null when nothing is stored. */
    public byte[] read() {
        String value = prefs.getString(KEY, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    // commit, not apply: the write is on disk before the caller resolves.
    public void write(byte[] sealed) {
        prefs.edit().putString(KEY, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
    }

    public void clear() {
        prefs.edit().remove(KEY).commit();
    }
}
