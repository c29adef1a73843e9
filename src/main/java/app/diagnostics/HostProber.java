/*
 * Each probeHosts call starts a unique probe id, runs one HostProbeRunnable thread per host and
 * waits on a latch for a shared budget. It then builds a ProbeReport in list order, filling any
 * missing slot with a timeout. probeHost does the single HTTPS request behind each attempt and
 * maps status and content type to an outcome. runProbe publishes the newest report into static
 * state guarded by LOCK.
 */
package app.diagnostics;

import app.base.SentryProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reachability probe: tests each configured host concurrently over HTTPS and
 * reports per-host outcome and latency.
 */
public abstract class HostProber {

    /**
     * Guards pending and lastReport; the per-call lock in probeHosts is a separate object.
     */
    public static final Object LOCK = new Object();

    public static boolean pending = false;

    public static ProbeReport lastReport = null;

    public static boolean isPending() {
        synchronized (LOCK) {
            return pending;
        }
    }

    /** Runs probeHosts and publishes its report, clearing pending. */
    public static void runProbe(List<String> hosts, String origin, String trigger) {
        // Probing happens outside LOCK, so isPending never waits on network work.
        ProbeReport report = probeHosts(hosts, origin, trigger, new SentryProxy(0));
        synchronized (LOCK) {
            lastReport = report;
            pending = false;
        }
    }

    public static ProbeReport probeHosts(
            final List<String> hostList,
            final String boundBase,
            final String trigger,
            final SentryProxy config
    ) {
        // The id is 32 lowercase hex characters from a random UUID with its hyphens removed.
        String id = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ROOT);
        // A null or empty list yields an empty report without starting any threads.
        if (hostList == null || hostList.isEmpty()) {
            return new ProbeReport(
                    id,
                    trigger,
                    Collections.emptyList()
            );
        }
        final Object lock = new Object();
        // One slot per host at the host's list index; the latch counts one per host.
        final ProbeOutcome[] results = new ProbeOutcome[hostList.size()];
        final CountDownLatch done = new CountDownLatch(hostList.size());
        // Each host costs two threads: this one and the daemon worker it starts.
        for (int i = 0; i < hostList.size(); i++) {
            final String h = hostList.get(i);
            final int index = i;
            Thread t = new Thread(
                    new HostProbeRunnable(
                            config,
                            h,
                            index,
                            lock,
                            results,
                            done
                    ),
                    "shell-bg-host-" + index
            );
            t.setDaemon(true);
            t.start();
        }
        // 13000 ms is the 12000 ms per-host wait plus 1000 ms of slack.
        long budget = 12000 + 1000L;
        try {
            // The await result is ignored; threads still running afterwards may write their slots
            // later, but this report reads only what is present when the lock is taken.
            done.await(budget, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // On interrupt the flag is restored and the report is built from whatever has arrived.
            Thread.currentThread().interrupt();
        }
        // A host that has not reported once the budget is spent counts as timed out.
        List<HostResult> reportResults = new ArrayList<>(hostList.size());
        synchronized (lock) {
            boolean boundSeen = false;
            for (int i = 0; i < hostList.size(); i++) {
                String h = hostList.get(i);
                ProbeOutcome outcome = results[i];
                if (outcome == null) {
                    outcome = ProbeOutcome.of(12000, "timeout");
                }
                // Only the first entry equal to boundBase is marked; with hosts [a, b, a] and
                // boundBase a, the marks are true, false, false.
                boolean bound = !boundSeen
                        && boundBase != null
                        && h.equals(boundBase);
                if (bound) {
                    boundSeen = true;
                }
                reportResults.add(new HostResult(
                        h,
                        outcome.kind,
                        outcome.statusCode,
                        outcome.latencyMs,
                        outcome.elapsedMs,
                        bound,
                        i
                ));
            }
        }
        return new ProbeReport(
                id,
                trigger,
                reportResults
        );
    }

    /**
     * Sends one GET to https://host + path and classifies the answer by status
     * code and content type. At most 256 bytes of the body are read.
     */
    public static ProbeOutcome probeHost(
            String host,
            String path,
            int timeoutMs,
            boolean bindHost
    ) throws IOException {
        long started = System.nanoTime();
        HttpURLConnection conn =
                (HttpURLConnection) new URL("https", host, path).openConnection();
        // Redirects are not followed, so a 3xx is reported as "http" with that code.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(timeoutMs);
        // Connect and read each get the full timeout, so one attempt can take longer than
        // timeoutMs.
        conn.setReadTimeout(timeoutMs);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-store");
        conn.setRequestProperty("Accept", "application/json");
        try {
            int code = conn.getResponseCode();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[256];
                // A single read of up to 256 bytes is taken; the rest of the body is left unread.
                in.read(chunk);
            } catch (IOException ignored) {
                // body absent on non-2xx; status and latency decide the outcome
            }
            // Elapsed time includes the partial body read.
            int elapsedMs = elapsedMillis(started);
            String raw = conn.getContentType();
            String ct;
            if (raw == null) {
                ct = "";
            } else {
                // Parameters are dropped, so "Application/JSON; charset=utf-8" becomes
                // "application/json".
                String whole = raw.split(";", 2)[0];
                ct = whole.trim().toLowerCase(Locale.ROOT);
            }
            if (code >= 200 && code < 300) {
                // With bindHost set only application/json is accepted; otherwise
                // octet-stream and a missing content type pass as well.
                boolean accepted = bindHost
                        ? "application/json".equals(ct)
                        : "application/json".equals(ct)
                        || "application/octet-stream".equals(ct)
                        || ct.isEmpty();
                if (!accepted) {
                    // A rejected 2xx answer reports latency -1.
                    return new ProbeOutcome(false, "http", code, -1, elapsedMs);
                }
                return new ProbeOutcome(true, "ok", code, elapsedMs, elapsedMs);
            }
            // Non-2xx codes such as 404 become "http" outcomes, which HostProbeCallable checks for
            // its fallback.
            return new ProbeOutcome(false, "http", code, -1, elapsedMs);
        } catch (SocketTimeoutException e) {
            // Other IOExceptions propagate to the caller.
            return ProbeOutcome.of(elapsedMillis(started), "timeout");
        } finally {
            // Runs on every path, including a thrown exception.
            conn.disconnect();
        }
    }

    public static int elapsedMillis(long startNs) {
        long nanos = System.nanoTime() - startNs;
        // Clamps a negative difference to 0 before the int cast; e.g. 1500000 ns gives 1 ms.
        return (int) Math.max(0L, TimeUnit.NANOSECONDS.toMillis(nanos));
    }
}
