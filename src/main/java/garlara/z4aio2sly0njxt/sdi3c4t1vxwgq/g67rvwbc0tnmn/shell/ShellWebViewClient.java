package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell;

import app.diagnostics.LocalServerClient;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capacitor's WebView client with the shell's routing: on the bridge's host, /health and the
 * LocalRouting prefixes go to the network, everything else to Capacitor's local server, as
 * LocalServerClient does for service workers. Each page commit is also told to the listener.
 */
public class ShellWebViewClient extends BridgeWebViewClient {

    /** Told of each page commit. */
    public interface PageCommitListener {
        void onPageCommitVisible(WebView view, String url);
    }

    private final LocalServerClient localServerClient;

    @Nullable
    private PageCommitListener pageCommitListener;

    public ShellWebViewClient(Bridge bridge) {
        super(bridge);
        this.localServerClient = new LocalServerClient(bridge);
    }

    public void setPageCommitListener(@Nullable PageCommitListener listener) {
        this.pageCommitListener = listener;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return localServerClient.shouldInterceptRequest(request);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        if (pageCommitListener != null) {
            pageCommitListener.onPageCommitVisible(view, url);
        }
    }
}
