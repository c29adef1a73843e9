package app.diagnostics;

/**
 * One page-side Sentry test run tracked by ShellSentryPlugin.
 */
public final class Session {
    public final String sessionId;
    /** Runs delivered so far. */
    public int state;
    /** The page's document id at delivery. */
    public String lastError;
    /** Captured-event info of the current run, or null. */
    public String lastUrl;
    /** Delivery time, SystemClock.uptimeMillis(). */
    public long lastUpdated;

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }
}
