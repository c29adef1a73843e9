package app.diagnostics;

/**
 * Mutable int box with a public field; callers synchronize on the instance.
 */
public final class Counter {
    public int count;
}
