/*
 * Hands a WebView script result to the plugin: when the value arrives it is cast to String and
 * passed, with the shared done flag and the success and failure actions, to probeThenWithHostBody.
 */
package app.hotupdate;

import android.webkit.ValueCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EvalCallback implements ValueCallback {
    public final HotUpdatePlugin plugin;
    public final AtomicBoolean done;
    public final Runnable onSuccess;
    public final Runnable onFailure;

    public EvalCallback(HotUpdatePlugin plugin, AtomicBoolean done, Runnable onSuccess, Runnable onFailure) {
        this.plugin = plugin;
        this.done = done;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final void onReceiveValue(Object object) {
        this.plugin.probeThenWithHostBody(this.done, this.onSuccess, this.onFailure, (String) object);
    }
}
