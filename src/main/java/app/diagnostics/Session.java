package app.diagnostics;

/**
 * One page-side Sentry test run tracked by ShellSentryPlugin.
 */
public final class Session {
    public final String sessionId;
    /** Runs delivered so far. */
    public int runs;
    /** The page's document id at delivery. */
    public String docId;
    /** Captured-event info of the current run, or null. */
    public String capturedEvent;
    /** Delivery time, SystemClock.uptimeMillis(). */
    public long deliveredAt;

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }
}
