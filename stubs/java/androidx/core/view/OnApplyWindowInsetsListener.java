// Stand-in for AndroidX core: androidx.core.view.OnApplyWindowInsetsListener.
package androidx.core.view;

import android.view.View;

/**
 * Receives the window insets a view is given and returns the ones to apply.
 */
public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
