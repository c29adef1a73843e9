package app.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.sun.net.httpserver.HttpHandler;

import app.diagnostics.HostProber;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AndroidKeyStoreProvider;
import testsupport.BridgeHarness;

@RunWith(RobolectricTestRunner.class)
public class ShellProbeReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportIsPendingThenGivenOnceThenGone() throws Exception {
        // A probe left by an earlier test would publish over this one's.
        for (int i = 0; i < 300 && HostProber.isPending(); i++) Thread.sleep(50);
        Field started = HotUpdatePlugin.class.getDeclaredField("processShellProbeStarted");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(false);
        Semaphore asked = new Semaphore(0);
        // No probe path, so the probe falls back to /health; it answers once pending was seen.
        HttpHandler host = exchange -> {
            boolean health = exchange.getRequestURI().getPath().equals("/health");
            // /health is answered at once; any other path waits for the test's release, keeping
            // the probe pending until then, and then gets 404.
            if (!health) asked.acquireUninterruptibly();
            Loopback.respond(exchange, health ? 200 : 404, "application/json", "{}");
        };
        try (Loopback net = new Loopback(tmp.getRoot(), host, "127.0.0.2")) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            Field config = BridgeActivity.class.getDeclaredField("config");
            config.setAccessible(true);
            config.set(controller.get(), new CapConfig.Builder(RuntimeEnvironment.getApplication()).setHostname("127.0.0.2").create());
            BridgeHarness.SCRIPTS.clear();
            AndroidKeyStoreProvider.install();
            controller.setup();
            // Runs the work that setup posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Callable<JSONObject> ask = () -> BridgeHarness.call(controller.get(), "HotUpdate", "shellProbeReport", null).getJSONObject("data");
            // Asked while the host request is held: not yet available, still pending.
            assertEquals("{\"available\":false,\"pending\":true}", ask.call().toString());
            asked.release();
            JSONObject report = ask.call();
            // Polls every 50 ms, for up to 10 s, until the report is available.
            for (int i = 0; i < 200 && !report.getBoolean("available"); i++) {
                Thread.sleep(50);
                report = ask.call();
            }
            assertTrue(report.getString("probe_id").matches("[0-9a-f]{32}"));
            assertEquals("startup", report.getString("trigger"));
            assertEquals(12000, report.getInt("tail_timeout_ms"));
            // Timings vary; the rest of each line is fixed. The default host is refused by the proxy.
            assertEquals("[{\"host\":\"127.0.0.2\",\"outcome\":\"ok\",\"http_status\":200,\"ttfb_ms\":N,\"duration_ms\":N,\"selected\":true,\"order\":0},"
                    + "{\"host\":\"primary.example\",\"outcome\":\"network\",\"duration_ms\":N,\"selected\":false,\"order\":1}]",
                    report.getJSONArray("results").toString().replaceAll("_ms\":\\d+", "_ms\":N"));
            // A report is handed out once; the next ask finds neither a report nor a pending
            // probe.
            assertEquals("{\"available\":false,\"pending\":false}", ask.call().toString());
        }
    }
}
