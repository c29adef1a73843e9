/*
 * Immutable map from key IDs to 32-byte public keys, built only by parse from text such as
 * id1=hex,id2=hex and kept in input order. A null or blank string gives an empty set, which
 * ManifestVerifier.verify rejects outright. get hands out copies, so callers cannot write to the
 * stored key bytes.
 */
package app.hotupdate;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import util.FeatureFlags;

final class TrustedKeys {
    private static final String KEY_ID_PATTERN = "[0-9A-Za-z._-]{1,64}";
    private final Map<String, byte[]> keys;

    private TrustedKeys(Map<String, byte[]> keys) {
        this.keys = Collections.unmodifiableMap(keys);
    }

    public static boolean isValidKeyId(String keyId) {
        return keyId != null && keyId.matches(KEY_ID_PATTERN);
    }

    /** 解析公钥列表：多条用逗号分隔，每条 keyId=hex。
     * 任一非法条目都会抛出 IllegalArgumentException。 */
    public static TrustedKeys parse(String value) {
        Map<String, byte[]> keys = new LinkedHashMap<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (item.trim().isEmpty()) {
                    continue;
                }
                int eq = item.indexOf('=');
                // -1 means no '=' and 0 means an empty key ID; both are rejected, while blank
                // items are skipped above.
                if (eq <= 0) {
                    throw new IllegalArgumentException("公钥条目格式应为 keyId=hex：" + item);
                }
                String keyId = item.substring(0, eq).trim();
                // Hex is trimmed and lowercased, so uppercase digits are accepted; 64 hex
                // characters make 32 bytes.
                String hex = item.substring(eq + 1).trim().toLowerCase();
                if (!isValidKeyId(keyId)) {
                    throw new IllegalArgumentException("keyId 非法：" + keyId);
                }
                if (!hex.matches("[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("公钥必须是 64 位十六进制：" + keyId);
                }
                // put returns the earlier value when an ID repeats, so a duplicate aborts the
                // whole parse.
                if (keys.put(keyId, FeatureFlags.decodeHex(hex)) != null) {
                    throw new IllegalArgumentException("keyId 重复：" + keyId);
                }
            }
        }
        return new TrustedKeys(keys);
    }

    public boolean contains(String keyId) {
        return keyId != null && keys.containsKey(keyId);
    }

    /** 返回副本，防止调用方改写内置信任根。 */
    public byte[] get(String keyId) {
        byte[] key = keyId == null ? null : keys.get(keyId);
        return key == null ? null : key.clone();
    }

    public Set<String> ids() {
        // The key set comes from the unmodifiable map, so callers cannot remove IDs through it.
        return keys.keySet();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }
}
