package app.diagnostics;

/**
 * A flag with the uptime it was started at; MainActivity's launch window is open until the flag is
 * set or the window's time has passed.
 */
public final class TimedFlag {
    public final long startedAt;
    public boolean flagged;

    public TimedFlag(long startedAt) {
        this.startedAt = startedAt;
    }
}
