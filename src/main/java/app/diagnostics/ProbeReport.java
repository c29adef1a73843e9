/*
 * Holds the outcome of one probeHosts call: its id, trigger and per-host results in list order.
 */
package app.diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProbeReport {
    public final String probeId;
    public final String trigger;
    public final int tailTimeoutMs;
    public final List<HostResult> results;

    public ProbeReport(
            String probeId,
            String trigger,
            List<HostResult> results
    ) {
        this.probeId = probeId;
        this.trigger = trigger;
        this.tailTimeoutMs = 12000;
        // The list is copied and wrapped, so later changes to the caller's list do not show here.
        this.results = Collections.unmodifiableList(new ArrayList<>(results));
    }
}
