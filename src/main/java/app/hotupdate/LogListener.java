package app.hotupdate;

/**
 * Shared constant, created once when the interface is initialized: a SentryHooks with index 0.
 */
public interface LogListener {
    SentryHooks hooks = new SentryHooks(0);

    void log(String source, String message, Integer code);
}
