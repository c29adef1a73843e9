// Stand-in for AndroidX webkit: androidx.webkit.WebMessageCompat.
package androidx.webkit;

/**
 * A message posted by the page.
 */
public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
