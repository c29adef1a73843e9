// Stand-in for AndroidX webkit: androidx.webkit.WebViewFeature.
package androidx.webkit;

/**
 * WebView feature checks. No feature is supported here, so callers take their plain WebView
 * paths (addJavascriptInterface, evaluateJavascript).
 */
public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
