package app.diagnostics;

import static org.junit.Assert.assertEquals;

import app.base.SentryProxy;
import app.hotupdate.Loopback;

import com.sun.net.httpserver.HttpHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostProberTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The host's first label picks the answer; fallback.test has no probe path but a JSON /health. */
    private static final HttpHandler HOSTS = exchange -> {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        if (host.startsWith("slow")) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
                // Answer at once.
            }
        }
        if (host.startsWith("fallback")) {
            Loopback.respond(exchange, path.equals("/health") ? 200 : 404, "application/json", "{}");
        } else {
            Loopback.respond(exchange, 200, host.startsWith("html") ? "text/html" : host.startsWith("bin")
                    ? "application/octet-stream" : "Application/JSON; charset=utf-8", "{}");
        }
    };

    private static void assertOutcome(String kind, int status, boolean latency, ProbeOutcome outcome) {
        assertEquals(kind, outcome.kind);
        assertEquals("ok".equals(kind), outcome.ok);
        assertEquals(status, outcome.statusCode);
        assertEquals(latency, outcome.latencyMs >= 0);
    }

    @Test
    public void outcomesFollowStatusContentTypeFallbackAndTimeout() throws Exception {
        try (Loopback net = new Loopback(tmp.getRoot(), HOSTS, "json.test", "html.test", "bin.test", "fallback.test", "slow.test")) {
            assertOutcome("ok", 200, true, HostProber.probeHost("json.test", "/health", 3000, true));
            assertOutcome("http", 200, false, HostProber.probeHost("html.test", "/public/v1/probe", 3000, false));
            // Octet-stream passes the probe path but not the JSON-only health check.
            assertOutcome("ok", 200, true, HostProber.probeHost("bin.test", "/public/v1/probe", 3000, false));
            assertOutcome("http", 200, false, HostProber.probeHost("bin.test", "/health", 3000, true));
            assertOutcome("http", 404, false, HostProber.probeHost("fallback.test", "/public/v1/probe", 3000, false));
            assertOutcome("ok", 200, true, new HostProbeCallable(new SentryProxy(0), "fallback.test", 3000).call());
            assertOutcome("timeout", 0, false, HostProber.probeHost("slow.test", "/public/v1/probe", 300, false));
        }
    }
}
