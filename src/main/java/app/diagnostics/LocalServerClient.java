/*
 * Routes service worker requests through the Capacitor bridge, using LocalRouting to choose which
 * ones go to the bridge's local server.
 */
package app.diagnostics;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

public final class LocalServerClient extends ServiceWorkerClient {
    public final Bridge bridge;

    public LocalServerClient(Bridge bridge) {
        this.bridge = bridge;
    }

    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Requests that LocalRouting matches return null, so the WebView loads them itself; all
        // others go to the bridge's local server.
        return LocalRouting.isLocalRequest(uri.getHost(), bridge.getHost(), uri.getPath())
                ? null
                : bridge.getLocalServer().shouldInterceptRequest(request);
    }
}
