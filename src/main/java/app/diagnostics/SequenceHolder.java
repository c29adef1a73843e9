/*
 * One process-wide AtomicInteger counter that starts at zero.
 */
package app.diagnostics;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class SequenceHolder {
    public static final AtomicInteger counter = new AtomicInteger(0);
}
