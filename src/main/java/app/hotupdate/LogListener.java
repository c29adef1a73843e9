package app.hotupdate;

/**
 * NOOP is a shared constant, created once when the interface is initialized: a SentryHooks with
 * index 0, whose log ignores its arguments.
 */
public interface LogListener {
    SentryHooks NOOP = new SentryHooks(0);

    void log(String source, String message, Integer code);
}
