// Stand-in for AndroidX core: androidx.core.content.pm.PackageInfoCompat.
package androidx.core.content.pm;

import android.content.pm.PackageInfo;

/**
 * Version code of a package (API 28+ form).
 */
public final class PackageInfoCompat {
    private PackageInfoCompat() {}

    public static long getLongVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
