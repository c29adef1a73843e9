// Stand-in for AndroidX activity: androidx.activity.OnBackPressedCallback.
package androidx.activity;

/**
 * A back press handler; only enabled callbacks receive presses.
 */
public abstract class OnBackPressedCallback {
    boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
