/*
 * Holds the state file's fields as plain mutable members; readString and putString keep absent
 * keys and null values absent in both directions.
 */
package app.hotupdate;

import org.json.JSONException;
import org.json.JSONObject;

/** state.json 的内存形式；null 字段不写入文件。 */
final class HotUpdateState {
    String installedVersion;
    String installedDir;
    String installedKeyId;
    int binaryVersionCode;
    String manifestUrlOverride;
    String lastResult;
    String lastCheckedAt;
    int launchFailures;
    String launchFailedVersion;
    String rejectedVersion;

    /** 缺失或为 JSON null 时返回 null。 */
    static String readString(JSONObject json, String key) {
        // optString alone would turn a JSON null into the text "null", so isNull, which is also
        // true for a missing key, is checked first.
        return json.isNull(key) ? null : json.optString(key);
    }

    static void putString(JSONObject json, String key, String value) throws JSONException {
        if (value != null) json.put(key, value);
    }
}
