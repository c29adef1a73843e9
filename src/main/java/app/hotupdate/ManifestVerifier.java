/*
 * Accepts a signed update envelope, a JSON object with a payload string and a signatures array,
 * only when a signature from a built-in key verifies over the payload text. verify checks the
 * envelope's shape and asks acceptedKeyId for the key that verified. It then parses the payload
 * and requires format 1, client web and the expected appId. Finally UpdateManifest.fromPayload
 * validates the remaining fields. Every rejection is thrown rather than returned.
 */
package app.hotupdate;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.FeatureFlags;

final class ManifestVerifier {
    static final int FORMAT = 1;
    static final String CLIENT = "web";
    static final String ALG = "Ed25519";
    static final String SIGNING_CONTEXT = "anfangtv-web-update-v1\n";
    private static final int MAX_SIGNATURES = 8;

    private ManifestVerifier() {
    }

    /**
     * 解析并验签 manifest。过关返回可用 manifest；不过抛出 SignatureException 或 JSONException。
     */
    public static UpdateManifest verify(String envelopeJson, String manifestUrl,
                                        TrustedKeys keys, String appId, long maxZipBytes)
            throws JSONException, SignatureException {
        if (keys.isEmpty()) {
            throw new SignatureException("壳内未内置更新公钥，拒绝所有热更新");
        }
        JSONObject envelope = new JSONObject(envelopeJson);
        String payload = envelope.optString("payload", "");
        JSONArray signatures = envelope.optJSONArray("signatures");
        if (payload.isEmpty() || signatures == null || signatures.length() == 0) {
            throw new SignatureException("清单未签名");
        }
        // Caps how many entries acceptedKeyId may try, which bounds the number of signature checks
        // per manifest.
        if (signatures.length() > MAX_SIGNATURES) {
            throw new SignatureException("清单签名条目过多");
        }

        String verifiedKeyId = acceptedKeyId(payload, signatures, keys);

        // 验签针对 payload 原文，验过之后才解析其中的字段。
        JSONObject manifest = new JSONObject(payload);
        Object format = manifest.opt("format");
        // Only an Integer equal to 1 passes; a string "1" is rejected.
        if (!(format instanceof Integer) || (Integer) format != FORMAT) {
            throw new SignatureException("不支持的签名清单格式：" + manifest.opt("format"));
        }
        if (!CLIENT.equals(manifest.optString("client"))) {
            throw new SignatureException("签名清单不是给 web 客户端的");
        }
        if (!appId.equals(manifest.optString("appId"))) {
            throw new SignatureException("签名清单的 appId 不匹配：" + manifest.optString("appId"));
        }
        return UpdateManifest.fromPayload(manifest, manifestUrl, maxZipBytes, verifiedKeyId);
    }

    private static String acceptedKeyId(String payload, JSONArray signatures, TrustedKeys keys)
            throws SignatureException {
        // Prepends the fixed context line, so the signed bytes are the context followed by the
        // exact payload string, encoded as UTF-8.
        byte[] message = (SIGNING_CONTEXT + payload).getBytes(StandardCharsets.UTF_8);
        StringBuilder ids = new StringBuilder();
        boolean verificationFailed = false;
        // 只校验内置公钥且 alg==Ed25519 的条目；其它条目跳过，只记下 keyId 供报错。
        for (int i = 0; i < signatures.length(); i++) {
            JSONObject entry = signatures.optJSONObject(i);
            // Entries that are not objects are skipped without being listed in the error.
            if (entry == null) {
                continue;
            }
            String keyId = entry.optString("keyId", "");
            if (!ALG.equals(entry.optString("alg")) || !keys.contains(keyId)) {
                if (ids.length() > 0) ids.append(',');
                ids.append(keyId);
                continue;
            }
            String hex = entry.optString("sig", "").toLowerCase();
            // sig must be exactly 128 hex characters, the 64 signature bytes, before it is
            // decoded.
            if (hex.matches("[0-9a-f]{128}") && Ed25519Verifier.verifySignature(
                    keys.get(keyId), message, FeatureFlags.decodeHex(hex))) {
                // The first verifying entry wins, even after an earlier trusted entry has failed.
                return keyId;
            }
            verificationFailed = true;
        }
        // A trusted key with a bad signature outranks untrusted ones in the error. With keys {k1}
        // and entries from k2 only, the message lists k2; if a k1 entry fails, it reports a
        // verification failure.
        if (verificationFailed) {
            throw new SignatureException("清单签名校验失败");
        }
        throw new SignatureException("清单签名密钥不受信任（" + ids + "）");
    }
}
