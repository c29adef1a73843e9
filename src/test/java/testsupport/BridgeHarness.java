package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the bridge under Robolectric. As a WebView shadow it records every script the app evaluates with its
 * callback, so a test can read Capacitor's answers and answer the app's page probes.
 * robolectric.properties installs it for every test.
 */
@Implements(WebView.class)
public class BridgeHarness extends ShadowWebView {
    /** Every evaluated script with its callback, oldest first. */
    public static final List<Object[]> SCRIPTS = new ArrayList<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (SCRIPTS) {
            SCRIPTS.add(new Object[] { script, callback });
        }
    }

    /** The device's WebView package, which Capacitor checks for its minimum version. */
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "140.0.7339.0";
        return info;
    }

    /** Builds MainActivity as Android would, with the host's key store registered first. */
    public static ActivityController<MainActivity> start() {
        SCRIPTS.clear();
        AndroidKeyStoreProvider.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Posts {callbackId, pluginId, methodName, options} to the bridge and waits for its answer. */
    public static JSONObject call(MainActivity activity, String pluginId, String methodName, JSObject options) throws Exception {
        return await(send(activity, pluginId, methodName, options));
    }

    /** Posts the message as the page does, from any thread, and returns its callbackId. */
    public static String send(MainActivity activity, String pluginId, String methodName, JSObject options) {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String callbackId = "cb" + NEXT_ID.incrementAndGet();
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options == null ? new JSObject() : options);
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the bridge's answer to callbackId; on the main thread it runs the main looper meanwhile. */
    public static JSONObject await(String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
            synchronized (SCRIPTS) {
                for (Object[] entry : SCRIPTS) {
                    String script = (String) entry[0];
                    if (script.startsWith(prefix) && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /** Answers, oldest first, every recorded script that contains the marker and was not answered yet. */
    @SuppressWarnings("unchecked")
    public static int answer(String marker, String value) {
        List<ValueCallback<String>> callbacks = new ArrayList<>();
        synchronized (SCRIPTS) {
            for (Object[] entry : SCRIPTS) {
                if (entry[1] != null && ((String) entry[0]).contains(marker)) {
                    callbacks.add((ValueCallback<String>) entry[1]);
                    entry[1] = null;
                }
            }
        }
        for (ValueCallback<String> callback : callbacks) {
            callback.onReceiveValue(value);
        }
        return callbacks.size();
    }
}
