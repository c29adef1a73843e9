/*
 * Immutable triple that bundles a Runnable with a HotUpdatePlugin source and an UpdateState gate.
 */
package app.hotupdate;

public final class TaskBinding {
    public final HotUpdatePlugin source;
    public final UpdateState gate;
    public final Runnable task;

    public TaskBinding(HotUpdatePlugin source, UpdateState gate, Runnable task) {
        this.source = source;
        this.gate = gate;
        this.task = task;
    }
}
