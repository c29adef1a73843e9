/*
 * Holds the verified fields of an update: version, absolute download URL, lowercase sha256 hex,
 * byte size and the ID of the key that signed it. fromPayload is the only builder and throws
 * JSONException on any bad field.
 */
package app.hotupdate;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateManifest {
    final String version;
    final String url;
    final String sha256;
    final long size;
    final String keyId;

    private UpdateManifest(String version, String url, String sha256, long size, String keyId) {
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.keyId = keyId;
    }

    /** 从已验签的 payload 取出字段并校验。url 相对路径按 manifest 地址解析。 */
    public static UpdateManifest fromPayload(JSONObject payload, String manifestUrl,
                                             long maxZipBytes, String keyId) throws JSONException {
        String version = payload.getString("version").trim();
        String sha256 = payload.getString("sha256").trim().toLowerCase();
        String url = URI.create(manifestUrl).resolve(payload.getString("url").trim()).toString();
        Object size = payload.opt("size");
        // Accepts only Integer or Long values, so a string or fractional size fails here.
        if (!(size instanceof Integer) && !(size instanceof Long)) {
            throw new JSONException("size 必须是整数");
        }
        long sizeValue = ((Number) size).longValue();
        if (version.isEmpty()) {
            throw new JSONException("version 为空");
        }
        if (!VersionComparator.pattern.matcher(version).matches()) {
            throw new JSONException("version 必须形如 X.Y.Z：" + version);
        }
        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new JSONException("sha256 必须是 64 位十六进制");
        }
        // Checked after resolution, so when url is relative the scheme comes from manifestUrl.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new JSONException("url 仅支持 http(s)");
        }
        // Size must lie between 1 and maxZipBytes; 0 fails.
        if (sizeValue <= 0 || sizeValue > maxZipBytes) {
            throw new JSONException("size 超出范围：" + sizeValue);
        }
        return new UpdateManifest(version, url, sha256, sizeValue, keyId);
    }
}
