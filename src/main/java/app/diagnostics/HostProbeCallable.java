/*
 * Probes one host for reachability within a single time budget, falling back to a second endpoint
 * when the first one answers 404.
 */
package app.diagnostics;

import app.base.SentryProxy;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class HostProbeCallable implements Callable<ProbeOutcome> {

    public final SentryProxy config;
    public final String host;
    public final int timeoutMs;

    public HostProbeCallable(SentryProxy config, String host, int timeoutMs) {
        this.config = config;
        this.host = host;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final ProbeOutcome call() throws IOException {
        // Fails with NullPointerException before any network work if config is null.
        this.config.getClass();

        long startNs = System.nanoTime();
        ProbeOutcome r = HostProber.probeHost(
                this.host,
                "/public/v1/probe",
                this.timeoutMs,
                false
        );

        // Fall back to the health endpoint when the probe endpoint is missing.
        if (!r.ok && r.statusCode == 404) {
            // The fallback gets only what is left of the budget: with 12000 ms and a first attempt
            // of 11950 ms, 50 ms remain, so no retry is made and the 404 outcome is returned.
            int remaining = this.timeoutMs - HostProber.elapsedMillis(startNs);
            if (remaining > 100) {
                r = HostProber.probeHost(
                        this.host,
                        "/health",
                        remaining,
                        true // require application/json
                );
            }
        }
        return r;
    }
}
