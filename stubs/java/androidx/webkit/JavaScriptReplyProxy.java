// Stand-in for AndroidX webkit: androidx.webkit.JavaScriptReplyProxy.
package androidx.webkit;

/**
 * Posts a message back to the page that sent one.
 */
public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
