/*
 * Mutable box for a single long, zero until set.
 */
package app.diagnostics;

public final class ValueHolder {
    public long value;
}
