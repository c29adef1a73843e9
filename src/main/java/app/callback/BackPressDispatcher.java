package app.callback;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;

/**
 * Back callback grouped by kind. Kind 1 is MainActivity's: it asks the page and hands the answer to
 * MainActivity.deliverBack through CallbackDispatcher kind 0.
 */
public final class BackPressDispatcher extends OnBackPressedCallback {
    /**
     * The page's window.__hgHandleBack answers true when it handled the press itself and false when
     * it is at its root; without a handler, or with any other answer, the result is null.
     */
    private static final String BACK_SCRIPT = "(function(){try{var f=window.__hgHandleBack,r=typeof f==='function'?f():null;return typeof r==='boolean'?r:null}catch(x){return null}})()";

    public final Object target;
    public final int kind;

    public BackPressDispatcher(Object target, boolean enabled, int kind) {
        super(enabled);
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.kind) {
            case 1:
                WebView webView = ((MainActivity) this.target).getBridge().getWebView();
                webView.evaluateJavascript(BACK_SCRIPT, new CallbackDispatcher(this, 0, webView));
                return;
        }
    }
}
