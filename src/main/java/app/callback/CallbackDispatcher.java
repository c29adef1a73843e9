package app.callback;

import app.diagnostics.Session;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellSentryPlugin;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellWebChromeClient;

// Routes a ValueCallback result to one of several handlers, selected by `kind`.
public final class CallbackDispatcher implements ValueCallback {
    /**
     * Selects the branch in onReceiveValue: 0 and 1 have their own handlers, and any other value,
     * including negatives, takes the file-chooser branch.
     */
    public final int kind;
    /**
     * Untyped here; each branch casts target and payload itself, so a mismatch with kind fails
     * with ClassCastException only when a value arrives, not at construction.
     */
    public final Object target;
    public final Object payload;

    public CallbackDispatcher(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (this.kind) {
            case 0:
                // Here the target is a BackPressDispatcher whose own target field supplies the
                // activity, the payload is the WebView, and the value must be a String.
                BackPressDispatcher callback = (BackPressDispatcher) this.target;
                WebView webView = (WebView) this.payload;
                String encoded = (String) value;
                // The callback's target must be the MainActivity, or this cast throws.
                MainActivity.deliverBack((MainActivity) callback.target, webView, encoded);
                return;
            case 1:
                ((ShellSentryPlugin) this.target).completeDelivery((Session) this.payload, (String) value);
                return;
            default:
                // The value is cast to Uri[]; a null value passes the cast unchanged.
                ShellWebChromeClient.onFilesChosen((Runnable) this.target, (ValueCallback) this.payload, (Uri[]) value);
                return;
        }
    }
}
