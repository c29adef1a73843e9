/*
 * Robolectric tests for the WebView and WebChrome clients that MainActivity installs, reached
 * through the shadow of the bridge's WebView after BridgeHarness.start. The get helper gives
 * shouldInterceptRequest a bare GET with no headers, so routing is judged by URL alone. A null
 * response means the request goes to the network, and a non-null one is served by the client.
 * Other tests check that a page commit makes ShellSentry probe the page, and that the shared
 * SequenceHolder counter rises while a file chooser is open and drops back once its result
 * arrives.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.diagnostics.SequenceHolder;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.BridgeHarness;
import testsupport.ServiceWorkerHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BridgeHarness.class, ServiceWorkerHost.class })
public class ShellClientsTest {
    // Builds a sub-frame GET request with no gesture, redirect or headers, so only the URL can
    // steer the client's decision.
    static WebResourceResponse get(ShellWebViewClient client, WebView view, String url) {
        return client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void localPrefixesGoToNetworkRestFromAssetsAndCommitsReachShellSentry() throws Exception {
        MainActivity a = BridgeHarness.start().get();
        WebView view = a.getBridge().getWebView();
        ShellWebViewClient client = (ShellWebViewClient) shadowOf(view).getWebViewClient();
        assertNull(get(client, view, "https://localhost/api/x"));
        // Both /api/ and /health prefixes pass through to the network, and the host matches
        // regardless of case.
        assertNull(get(client, view, "https://LOCALHOST/health"));
        WebResourceResponse page = get(client, view, "https://localhost/index.html");
        // index.html is served from the bundled assets, recognised by its app root element.
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<main id=\"app\">"));
        // /apix lacks the "/api/" prefix, so it is answered locally rather than passed through.
        assertNotNull(get(client, view, "https://localhost/apix"));

        // With a script and origin set, as a configured DSN leaves them, a commit makes the plugin probe the page.
        Object sentry = a.getBridge().getPlugin("ShellSentry").getInstance();
        // Field names must match ShellSentryPlugin's private fields, or getDeclaredField throws
        // NoSuchFieldException.
        for (String name : new String[] { "script", "origin" }) {
            Field field = ShellSentryPlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(sentry, name.equals("script") ? "void 0" : "https://localhost");
        }
        client.onPageCommitVisible(view, "https://localhost/");
        // The commit is expected to evaluate exactly one script carrying the boot marker, which
        // answer resolves and counts.
        assertEquals(1, BridgeHarness.answer("__hgShellSentryBooted", "true"));
    }

    @Test
    public void chooserCounterHoldsUntilTheChooserAnswers() {
        MainActivity a = BridgeHarness.start().get();
        WebView view = a.getBridge().getWebView();
        ShellWebChromeClient chrome = (ShellWebChromeClient) shadowOf(view).getWebChromeClient();
        Bitmap poster = chrome.getDefaultVideoPoster();
        // The default poster is expected to be a single pixel whose ARGB value is 0, fully
        // transparent.
        assertEquals(1, poster.getWidth() * poster.getHeight());
        assertEquals(0, poster.getPixel(0, 0));

        AtomicBoolean answered = new AtomicBoolean();
        int before = SequenceHolder.counter.get();
        chrome.onShowFileChooser(view, uris -> answered.set(uris.length == 1), new FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] { "image/png" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/png"); }
        });
        // Opening the chooser raises the shared counter by one until an answer arrives.
        assertEquals(before + 1, SequenceHolder.counter.get());
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://media/1")));
        // One picked URI travels in ClipData, and the callback sets answered only if it receives
        // an array of length one.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertTrue(answered.get());
        // The check is against zero, not before, so the counter must end at zero once the chooser
        // answers.
        assertEquals(0, SequenceHolder.counter.get());
    }
}
