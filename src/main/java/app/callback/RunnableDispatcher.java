/*
 * Lets one Runnable class stand for several posted tasks: run picks the task by kind and casts the
 * stored target to match.
 */
package app.callback;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;

/**
 * Runnable grouped by kind. Kind 8 re-runs MainActivity's launch probe.
 */
public final class RunnableDispatcher implements Runnable {
    public final int kind;
    public final Object target;

    public RunnableDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 8:
                // The cast throws ClassCastException if kind 8 was built with a target that is not
                // a MainActivity.
                MainActivity.runLaunchProbe((MainActivity) this.target);
                return;
        }
    }
}
