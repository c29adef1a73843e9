/*
 * Connects JS get, put and clear calls to a SnapshotStore built lazily, converting between JSON
 * and the Snapshot model. store() builds it on first use from an IdentitySealer, preferences bound
 * to the plugin context and a SentryProxy, so getContext must work by then. get sends JS a
 * snapshot's items and savedAt. put checks that every item value is a string before saving. clear
 * ignores failures.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell;

import app.base.SentryProxy;

import app.diagnostics.IdentitySealer;
import app.diagnostics.SnapshotPreferences;
import app.diagnostics.SnapshotStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import model.Snapshot;

import org.json.JSONObject;

@CapacitorPlugin(name = "ShellIdentity")
public class ShellIdentityPlugin extends Plugin {

    // volatile：双检锁惰性初始化，保证跨线程可见。
    private volatile SnapshotStore store;

    private SnapshotStore store() {
        // Reading the volatile field into a local once avoids a second volatile read on the fast
        // path, once the store exists.
        SnapshotStore s = store;
        if (s == null) {
            synchronized (this) {
                // The check is repeated under the lock because another thread may have built the
                // store after the first check. Without it, two stores could be created.
                if (store == null) {
                    store = new SnapshotStore(
                        new IdentitySealer(), new SnapshotPreferences(getContext()),
                        new SentryProxy(5));
                }
                s = store;
            }
        }
        return s;
    }

    // 返回 {snapshot:{items, savedAt}}，无快照或出错时为 {snapshot:null}。
    @PluginMethod
    public void get(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            Snapshot snap = store().loadSnapshot();
            if (snap == null) {
                ret.put("snapshot", JSONObject.NULL);
            } else {
                JSObject shot = new JSObject();
                // The items map is wrapped as a JSON object of name to string pairs.
                shot.put("items", new JSONObject(snap.items));
                shot.put("savedAt", snap.savedAt);
                ret.put("snapshot", shot);
            }
        } catch (Exception e) {
            // 不外泄异常细节——一律落入 {snapshot:null}。
            ret = new JSObject();
            ret.put("snapshot", JSONObject.NULL);
        }
        call.resolve(ret);
    }

    // items 须为 name→string 字典；遇首个非字符串值整体拒绝——不存部分快照。
    @PluginMethod
    public void put(PluginCall call) {
        JSONObject items = call.getObject("items");
        if (items == null) { call.reject("items required"); return; }
        // LinkedHashMap keeps the keys in the order the JSON iterator gave them.
        Map<String, String> map = new LinkedHashMap<>();
        Iterator<String> keys = items.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = items.opt(k);
            if (!(v instanceof String)) { call.reject("value must be string"); return; }
            map.put(k, (String) v);
        }
        try {
            store().saveSnapshot(map);
            call.resolve();
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException messages from saveSnapshot are passed to JS as they are.
            // Any other failure is reported only as "store failed".
            call.reject(e.getMessage());
        } catch (Exception e) {
            call.reject("store failed");
        }
    }

    // 清除快照；失败时忽略，总是 resolve。
    @PluginMethod
    public void clear(PluginCall call) {
        try { store().clearSnapshot(); } catch (Exception ignored) { }
        call.resolve();
    }
}
