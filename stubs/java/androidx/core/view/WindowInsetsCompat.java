// Stand-in for AndroidX core: androidx.core.view.WindowInsetsCompat.
package androidx.core.view;

import android.view.WindowInsets;
import androidx.core.graphics.Insets;

/**
 * Wraps the platform WindowInsets (API 30+).
 */
public final class WindowInsetsCompat {
    final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * The mask reaches the platform unconverted because Type here returns the platform's own
     * flags, whereas AndroidX uses its own type constants and converts them before calling the
     * platform.
     */
    public Insets getInsets(int typeMask) {
        android.graphics.Insets i = insets.getInsets(typeMask);
        return Insets.of(i.left, i.top, i.right, i.bottom);
    }

    public boolean isVisible(int typeMask) {
        return insets.isVisible(typeMask);
    }

    /** Inset types, the platform's values. */
    public static final class Type {
        private Type() {}

        public static int statusBars() {
            return WindowInsets.Type.statusBars();
        }

        public static int navigationBars() {
            return WindowInsets.Type.navigationBars();
        }

        public static int ime() {
            return WindowInsets.Type.ime();
        }

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }

        public static int displayCutout() {
            return WindowInsets.Type.displayCutout();
        }
    }

    /** Copies insets and replaces some types. */
    public static final class Builder {
        private final WindowInsets.Builder builder;

        public Builder(WindowInsetsCompat insets) {
            this.builder = new WindowInsets.Builder(insets.insets);
        }

        public Builder setInsets(int typeMask, Insets insets) {
            builder.setInsets(typeMask, android.graphics.Insets.of(insets.left, insets.top, insets.right, insets.bottom));
            return this;
        }

        public WindowInsetsCompat build() {
            return new WindowInsetsCompat(builder.build());
        }
    }
}
