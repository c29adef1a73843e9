// Stand-in for AndroidX core: androidx.core.view.WindowCompat.
package androidx.core.view;

import android.view.View;
import android.view.Window;

/**
 * Window helpers over the platform (API 30+).
 */
public final class WindowCompat {
    private WindowCompat() {}

    public static WindowInsetsControllerCompat getInsetsController(Window window, View view) {
        return new WindowInsetsControllerCompat(window.getInsetsController());
    }
}
