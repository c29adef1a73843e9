/*
 * Robolectric tests for MainActivity's startup, splash hold, back handling and display-mode
 * choice. BridgeHarness records each script the activity evaluates and ServiceWorkerHost supplies
 * the service-worker controller. Each test builds the activity through BridgeHarness.start, which
 * first clears the recorded scripts, so count and answer see only that test's scripts. Tests
 * answer the activity's page scripts by marker, then use idle to move the paused main looper so
 * delayed retries and timeouts fire at exact times.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import testsupport.BridgeHarness;
import testsupport.ServiceWorkerHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BridgeHarness.class, ServiceWorkerHost.class })
public class MainActivityTest {
    static final String PROBE = "firstElementChild";
    static final String BACK = "__hgHandleBack";

    // Counts scripts containing marker whether answered or not, because answer only clears the
    // callback and keeps the entry.
    static int count(String marker) {
        int n = 0;
        for (Object[] entry : BridgeHarness.SCRIPTS) if (((String) entry[0]).contains(marker)) n++;
        return n;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** True while the splash holds the first frame. */
    static boolean held(MainActivity a) {
        // dispatchOnPreDraw runs the pre-draw listeners directly and returns true when any of them
        // cancels the draw.
        ViewTreeObserver observer = a.findViewById(android.R.id.content).getViewTreeObserver();
        return observer.dispatchOnPreDraw();
    }

    @Test
    public void hostsBundledPageWithSplashHeldUntilProbeAnswersTrue() {
        MainActivity a = BridgeHarness.start().get();
        for (String name : new String[] { "ShellSentry", "HotUpdate", "ShellOrientation", "ShellChannel", "GallerySave", "ShellIdentity" }) {
            assertNotNull(name, a.getBridge().getPlugin(name));
        }
        WebView webView = a.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals(a.getColor(R.color.splash_bg), shadowOf(webView).getBackgroundColor());
        assertEquals(WebView.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        assertEquals(100, webView.getSettings().getTextZoom());

        assertTrue(held(a));
        // answer returns how many pending callbacks it resolved, so exactly one probe has run so
        // far, and a false answer keeps the frame held.
        assertEquals(1, BridgeHarness.answer(PROBE, "false"));
        idle(50);
        // Within 50 ms of the false answer a second probe is expected, so false leads to a retry.
        assertEquals(2, count(PROBE));
        assertTrue(held(a));
        BridgeHarness.answer(PROBE, "true");
        // A true answer releases the frame at once, and the count staying at 2 after another 50 ms
        // shows probing stops.
        assertFalse(held(a));
        idle(50);
        assertEquals(2, count(PROBE));
    }

    @Test
    public void splashIsReleasedAfterThreeSecondsWithoutContent() {
        MainActivity a = BridgeHarness.start().get();
        BridgeHarness.answer(PROBE, "false");
        // At 2900 ms the frame is still held, and 100 ms more releases it although no probe
        // answered true.
        idle(2900);
        assertTrue(held(a));
        idle(100);
        assertFalse(held(a));
    }

    @Test
    public void backAsksThePageThenGoesBackOrArmsExit() {
        MainActivity a = BridgeHarness.start().get();
        WebView webView = a.getBridge().getWebView();
        a.onBackPressed();
        // A "true" answer is taken as the page having handled back, so neither goBack nor a toast
        // follows.
        BridgeHarness.answer(BACK, "true");
        shadowOf(webView).setCanGoBack(true);
        a.onBackPressed();
        // With history available, a "null" answer falls back to WebView.goBack, the single
        // invocation counted below.
        BridgeHarness.answer(BACK, "null");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        a.onBackPressed();
        // A "false" answer shows the exit hint instead, even though canGoBack is still true.
        BridgeHarness.answer(BACK, "false");
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        idle(2000);
        a.onBackPressed();
        // After 2000 ms the first hint has lapsed, so this press shows the toast again rather than
        // finishing.
        BridgeHarness.answer(BACK, "false");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        idle(1500);
        a.onBackPressed();
        // This press comes 1500 ms after the second hint and finishes the activity, which places
        // the exit window between 1500 and 2000 ms.
        BridgeHarness.answer(BACK, "false");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void resumePrefersFastestModeUpTo120HzAtCurrentSize() {
        Display display = ShadowDisplay.getDefaultDisplay();
        Display.Mode current = display.getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight(), id = current.getModeId();
        // Of the extra modes, 144 Hz exceeds the cap and the 120.4 Hz one differs in width,
        // leaving 120 Hz at id + 2 as the fastest eligible mode.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(), current,
                new Display.Mode(id + 1, w, h, 90f), new Display.Mode(id + 2, w, h, 120f),
                new Display.Mode(id + 3, w, h, 144f), new Display.Mode(id + 4, w + 1, h, 120.4f));
        // An activity context, as on a device, is what answers getDisplay().
        System.setProperty("robolectric.createActivityContexts", "true");
        try {
            MainActivity a = BridgeHarness.start().get();
            assertEquals(id + 2, a.getWindow().getAttributes().preferredDisplayModeId);
        } finally {
            // Cleared in finally so later tests in the same JVM get ordinary contexts even when
            // the assertion fails.
            System.clearProperty("robolectric.createActivityContexts");
        }
    }
}
