package app.diagnostics;

/** How one host probe ended: kind "ok", "http", "timeout", "network" or "cancelled". */
public final class ProbeOutcome {
    public final boolean ok;
    public final String kind;
    public final int statusCode;
    public final int latencyMs;
    public final int elapsedMs;

    public ProbeOutcome(boolean ok, String kind, int statusCode, int latencyMs, int elapsedMs) {
        this.ok = ok;
        this.kind = kind;
        this.statusCode = statusCode;
        this.latencyMs = latencyMs;
        this.elapsedMs = elapsedMs;
    }

    /** A failure without an answer: no status, no latency. */
    public static ProbeOutcome of(int elapsedMs, String kind) {
        return new ProbeOutcome(false, kind, 0, -1, elapsedMs);
    }
}
