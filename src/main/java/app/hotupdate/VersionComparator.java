package app.hotupdate;

import java.util.regex.Pattern;

/** 点分版本号比较，如 1.10.0 高于 1.9.3。 */
final class VersionComparator {
    /** Form a manifest version must have. */
    static final Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+");

    private VersionComparator() {
    }

    /**
     * Compares part by part as numbers; a missing or non-numeric part counts as 0, so the bundled
     * fallback "0" sorts below any release.
     */
    static int compare(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int c = Long.compare(part(left, i), part(right, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d{1,18}") ? Long.parseLong(parts[i]) : 0L;
    }
}
