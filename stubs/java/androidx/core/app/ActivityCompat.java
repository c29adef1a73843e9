// Stand-in for AndroidX core: androidx.core.app.ActivityCompat.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

/**
 * Permission helpers, passed straight to the platform (API 23+).
 */
public final class ActivityCompat {
    private ActivityCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Unlike AndroidX, no permission compat delegate is consulted first.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
