package app.callback;

import android.webkit.WebView;

import app.base.SplashCondition;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellSentryPlugin;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellWebViewClient;

/**
 * Listeners grouped by kind. Kind 3 is MainActivity's splash condition, kind 4 passes page commits
 * to ShellSentryPlugin; kind 20 is the scope callback SentryProxy hands to the scope.
 */
public final class ListenerDispatcher implements SplashCondition, ShellWebViewClient.PageCommitListener {
    public final int kind;
    public final Object target;

    public ListenerDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean isSplashEnabled() {
        switch (this.kind) {
            case 3:
                return MainActivity.checkLaunchWindow((MainActivity) this.target);
        }
        return false;
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        switch (this.kind) {
            case 4:
                ((ShellSentryPlugin) this.target).onPageCommitVisible(view, url);
                return;
        }
    }
}
