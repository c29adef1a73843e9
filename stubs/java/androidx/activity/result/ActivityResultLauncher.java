// Stand-in for AndroidX activity: androidx.activity.result.ActivityResultLauncher.
package androidx.activity.result;

/**
 * Starts the request a contract describes; the result reaches the registered callback.
 */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
