package app.webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

/** WebView 内核信息。 */
public final class WebViewSupport {
    private WebViewSupport() {
    }

    /**
     * The package that provides the WebView, or null when it cannot be told. Before API 26 the
     * stock provider's package is looked up.
     */
    public static PackageInfo currentWebViewPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return WebView.getCurrentWebViewPackage();
        try {
            return context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
    }
}
