// Stand-in for AndroidX core: androidx.core.view.ViewCompat.
package androidx.core.view;

import android.view.View;

/**
 * View helpers over the platform (API 30+).
 */
public final class ViewCompat {
    private ViewCompat() {}

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).insets);
    }
}
