package util;

import android.util.Base64;

/**
 * Small string helpers shared by the plugins and the hot-update code.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /**
     * Lower- or upper-case hex to bytes. Callers check the text against [0-9a-f]{2n} first, so
     * an odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] decodeHex(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Standard base64; bad input throws IllegalArgumentException. */
    public static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /** True when the trimmed URL starts with "https://" in any case. */
    public static boolean isHttps(String url) {
        return url != null && url.trim().regionMatches(true, 0, "https://", 0, 8);
    }

    /** The first of the two URLs that is not blank, trimmed; null when both are blank. */
    public static String pickUrl(String first, String second) {
        if (first != null && !first.trim().isEmpty()) return first.trim();
        if (second != null && !second.trim().isEmpty()) return second.trim();
        return null;
    }

    /**
     * A file name safe for the gallery: characters outside [A-Za-z0-9._-] become '_', so no path
     * separator survives; at most 64 characters before a ".png" ending, which is added when
     * missing. A blank name becomes "image-<time>.png".
     */
    public static String safeFileName(String name) {
        String base = name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.toLowerCase().endsWith(".png")) base = base.substring(0, base.length() - 4);
        if (base.isEmpty()) base = "image-" + System.currentTimeMillis();
        if (base.length() > 64) base = base.substring(0, 64);
        return base + ".png";
    }
}
