package app.diagnostics;

/** One host's line in a ProbeReport. */
public final class HostResult {
    public final String host;
    public final String outcome;
    /** 0 when no answer came. */
    public final int httpStatus;
    /** -1 when the answer was not accepted. */
    public final int ttfbMs;
    public final int durationMs;
    /** True for the host the page is bound to. */
    public final boolean selected;
    public final int order;

    public HostResult(String host, String outcome, int httpStatus, int ttfbMs, int durationMs,
            boolean selected, int order) {
        this.host = host;
        this.outcome = outcome;
        this.httpStatus = httpStatus;
        this.ttfbMs = ttfbMs;
        this.durationMs = durationMs;
        this.selected = selected;
        this.order = order;
    }
}
