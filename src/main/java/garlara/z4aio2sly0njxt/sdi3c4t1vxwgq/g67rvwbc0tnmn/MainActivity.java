/*
 * Hosts the Capacitor bridge WebView as the app's main screen. onCreate applies the splash theme
 * and registers the shell plugins before super.onCreate creates the bridge. It then tunes the
 * WebView, installs the shell WebView and Chrome clients, starts the launch-content probe and
 * hooks back navigation. The probe runs a script on the page, and each result can flag launchGate
 * and posts a follow-up 50 ms later; probing stops once content was seen or three seconds have
 * passed since construction. Back presses end in applyBack, which goes back, warns, or finishes
 * under a two-second double-press rule kept in backPolicy. onResume prefers the fastest display
 * mode up to about 120 Hz at the current resolution.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn;

import app.base.AndroidSplashScreen;
import app.base.BaseSplashScreen;

import app.callback.BackPressDispatcher;
import app.callback.BackSteps;
import app.callback.ListenerDispatcher;
import app.callback.RunnableDispatcher;
import app.callback.ScriptResultDispatcher;

import compat.ColorResources;

import app.diagnostics.AndroidCompat;
import app.diagnostics.LocalServerClient;
import app.diagnostics.TimedFlag;
import app.diagnostics.ValueHolder;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

import app.hotupdate.HotUpdatePlugin;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.GallerySavePlugin;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellChannelPlugin;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellIdentityPlugin;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellOrientationPlugin;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellSentryPlugin;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellWebChromeClient;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell.ShellWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Holds the uptime of the last press that armed the exit, or -1 when nothing is armed.
     */
    private final ValueHolder backPolicy;
    /**
     * Starts counting at construction time. Its flag turns true once the probe sees page content,
     * which closes the launch window early.
     */
    private final TimedFlag launchGate;
    /**
     * Bound to the main looper so the 50 ms follow-up after each probe result runs on the UI
     * thread.
     */
    private final Handler mainHandler;

    /**
     * Runs before onCreate, so the three-second launch window counts from construction rather than
     * from when the page loads.
     */
    public MainActivity() {
        this.backPolicy = new ValueHolder();
        this.backPolicy.value = -1L;
        this.launchGate = new TimedFlag(SystemClock.uptimeMillis());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * answer is the page's answer to a back press. BackSteps.actionOf turns the chosen step into
     * the action handled below. Example: a press at uptime 10000 stores 10000. A press at 11500
     * disarms and takes step 4. A press at 12500 instead would re-arm with 12500.
     */
    private void applyBack(WebView webView, String answer) {
        // Answers that arrive after finish() has begun are ignored.
        if (isFinishing()) {
            return;
        }
        boolean canGoBack = webView.canGoBack();
        long now = SystemClock.uptimeMillis();
        // Stays 3 only when this press arms the exit timer.
        int step = 3;
        if ("true".equals(answer)) {
            backPolicy.value = -1L;
            step = 1;
        } else if ("false".equals(answer) || !canGoBack) {
            long lastPress = backPolicy.value;
            // a second press within two seconds exits
            if (lastPress < 0 || now - lastPress >= 2000) {
                backPolicy.value = now;
            } else {
                backPolicy.value = -1L;
                step = 4;
            }
        } else {
            backPolicy.value = -1L;
            step = 2;
        }
        // BackSteps maps the step to an action code; codes other than 1, 2 and 3 return without
        // doing anything.
        int action = BackSteps.actionOf(step);
        // Action 1 navigates back in WebView history, 2 shows a short toast and keeps the
        // activity, and 3 finishes it.
        if (action == 1) {
            webView.goBack();
        } else if (action == 2) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        } else {
            if (action != 3) {
                return;
            }
            finish();
        }
    }

    // Entry points used by the callback objects created in this activity.
    public static void deliverLaunchProbe(MainActivity activity, String result) {
        activity.onLaunchContentProbed(result);
    }

    public static void runLaunchProbe(MainActivity activity) {
        activity.probeLaunchContent();
    }

    public static boolean checkLaunchWindow(MainActivity activity) {
        return activity.isLaunchWindowOpen();
    }

    /**
     * With this activity as lifecycle owner, the callback is active only while the activity is
     * started and is removed when it is destroyed.
     */
    private void installBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new BackPressDispatcher(this, true, 1));
    }

    /**
     * Needs a bridge that has already loaded its plugins, so the ShellSentry lookup can find its
     * instance. Page commits are forwarded only when that instance really is a ShellSentryPlugin.
     * On N and later, service-worker requests are also routed through LocalServerClient.
     */
    private static void installShellNetworkRouting(Bridge bridge) {
        ShellWebViewClient shellWebViewClient = new ShellWebViewClient(bridge);
        PluginHandle plugin = bridge.getPlugin("ShellSentry");
        if (plugin != null && (plugin.getInstance() instanceof ShellSentryPlugin)) {
            shellWebViewClient.setPageCommitListener(new ListenerDispatcher(4, (ShellSentryPlugin) plugin.getInstance()));
        }
        bridge.setWebViewClient(shellWebViewClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceWorkerController.getInstance().setServiceWorkerClient(new LocalServerClient(bridge));
        }
    }

    public static void deliverBack(MainActivity activity, WebView view, String result) {
        activity.applyBack(view, result);
    }

    /**
     * Example: constructed at uptime 5000 with no content seen, a check at 7999 is open and one at
     * 8000 is closed. Once the flag is set it is closed at any time.
     */
    private boolean isLaunchWindowOpen() {
        long now = SystemClock.uptimeMillis();
        return !launchGate.flagged && now - launchGate.startedAt < 3000L;
    }

    /**
     * Any result other than "true", including null, leaves the gate unflagged. The follow-up is
     * posted either way, and probeLaunchContent returns early once the window is closed.
     */
    private void onLaunchContentProbed(String result) {
        if ("true".equals(result)) {
            launchGate.flagged = true;
        }
        this.mainHandler.postDelayed(new RunnableDispatcher(8, this), 50L);
    }

    /**
     * Skips the script when the activity is finishing or the launch window is closed, which is
     * what ends the polling.
     */
    private void probeLaunchContent() {
        if (isFinishing() || !isLaunchWindowOpen()) {
            return;
        }
        // The script returns true once document.body has a direct child that is neither SCRIPT nor
        // NOSCRIPT, and false otherwise or on any error. evaluateJavascript hands the result back
        // as the string "true" or "false".
        getBridge().getWebView().evaluateJavascript("(function(){" + "try{for(var e=document.body&&document.body.firstElementChild;e;e=e.nextElementSibling)if(e.tagName!=='SCRIPT'&&e.tagName!=='NOSCRIPT')return true;return false}catch(x){return false}" + "})()", new ScriptResultDispatcher(1, this));
    }

    @Override
    public void onCreate(Bundle bundle) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BaseSplashScreen splashScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new AndroidSplashScreen(this) : new BaseSplashScreen(this);
        splashScreen.applyTheme();
        // Plugins must be registered before super.onCreate, which creates the bridge that loads
        // them.
        registerPlugin(ShellSentryPlugin.class);
        registerPlugin(HotUpdatePlugin.class);
        registerPlugin(ShellOrientationPlugin.class);
        registerPlugin(ShellChannelPlugin.class);
        registerPlugin(GallerySavePlugin.class);
        registerPlugin(ShellIdentityPlugin.class);
        super.onCreate(bundle);
        // Placed after super.onCreate because the bridge and its WebView only exist from that
        // point.
        getBridge().getWebView().setBackgroundColor(ColorResources.getColor(this, R.color.splash_bg));
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        // A fixed text zoom of 100 keeps the page layout independent of the system font scale.
        getBridge().getWebView().getSettings().setTextZoom(100);
        splashScreen.attachTo(new ListenerDispatcher(3, this));
        // The first probe runs now; later probes follow each result until the launch window
        // closes.
        probeLaunchContent();
        // Placed after super.onCreate so the plugin instances it looks up are already loaded.
        installShellNetworkRouting(getBridge());
        getBridge().getWebView().setWebChromeClient(new ShellWebChromeClient(getBridge()));
        installBackNavigation();
    }

    /**
     * Runs on every resume, so the display-mode preference is re-checked each time the activity
     * returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            Display display;
            // On R and later getDisplay can throw for a context without a display; the mode choice
            // is then skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = null;
                try {
                    display = getDisplay();
                } catch (UnsupportedOperationException e) {
                    // no display is associated with this context
                }
            } else {
                display = getWindowManager().getDefaultDisplay();
            }
            if (window == null || display == null) {
                return;
            }
            Display.Mode mode = display.getMode();
            Display.Mode[] supportedModes = display.getSupportedModes();
            // With fewer than two modes there is nothing to choose between.
            if (mode == null || supportedModes == null || supportedModes.length < 2) {
                return;
            }
            int[] modeIds = new int[supportedModes.length];
            int[] widths = new int[supportedModes.length];
            int[] heights = new int[supportedModes.length];
            float[] refreshRates = new float[supportedModes.length];
            // 0 means no preference. It stays 0 if the current mode is not found among the
            // supported ones, or if no mode at that resolution is within the cap.
            int preferredModeId = 0;
            for (int index = 0; index < supportedModes.length; index++) {
                modeIds[index] = supportedModes[index].getModeId();
                widths[index] = supportedModes[index].getPhysicalWidth();
                heights[index] = supportedModes[index].getPhysicalHeight();
                refreshRates[index] = supportedModes[index].getRefreshRate();
            }
            int currentModeId = mode.getModeId();
            int length = widths.length;
            if (length != modeIds.length || heights.length != modeIds.length || refreshRates.length != modeIds.length) {
                length = modeIds.length;
                currentModeId = -1;
            }
            int currentIndex = -1;
            // There is no break, so if mode ids repeat, the last match wins.
            for (int index = 0; index < length; index++) {
                if (modeIds[index] == currentModeId) {
                    currentIndex = index;
                }
            }
            // pick the fastest refresh rate up to 120 Hz at the current resolution
            if (currentIndex >= 0) {
                int bestIndex = currentIndex;
                for (int candidate = 0; candidate < length; candidate++) {
                    if (widths[candidate] == widths[currentIndex] && heights[candidate] == heights[currentIndex]) {
                        float rate = refreshRates[candidate];
                        if (!(rate > 120.5f)) {
                            float bestRate = refreshRates[bestIndex];
                            // The bestRate check lets the first capped candidate replace a
                            // starting mode that is itself above the cap. Example: current
                            // 1080x2400 at 144 Hz with 60 and 120 Hz siblings, where 60 replaces
                            // 144 and then 120 replaces 60, so 120 is chosen.
                            if (rate > bestRate || bestRate > 120.5f) {
                                bestIndex = candidate;
                            }
                        }
                    }
                }
                // Covers the case where nothing at this resolution is within the cap, so bestIndex
                // still points at an over-cap current mode.
                if (!(refreshRates[bestIndex] > 120.5f)) {
                    preferredModeId = modeIds[bestIndex];
                }
            }
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Attributes are only rewritten when the preference differs, so an unchanged
            // preference does not call setAttributes on every resume.
            if (attributes.preferredDisplayModeId != preferredModeId) {
                AndroidCompat.setPreferredDisplayMode(attributes, preferredModeId);
                window.setAttributes(attributes);
            }
        }
    }
}
