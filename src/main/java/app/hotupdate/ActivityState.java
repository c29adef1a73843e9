/*
 * Holds lifecycle flags for a page and turns them into small integer codes. parseProbe maps a
 * probe reply to 0–3, currentState and requestLaunch answer 1 or 2 from the flags, and reset
 * clears the working flags. Only paused is volatile.
 */
package app.hotupdate;

public final class ActivityState {

    public volatile boolean paused;

    public boolean active;
    public boolean launching;
    public boolean busy;
    public boolean launched;
    public boolean idle;
    /** Set from the page probe (state 3); idle is the policy's own flag. */
    public boolean pageIdle;

    public boolean stopped;
    public boolean foreground;

    /** 0 未知，1 busy，2 idle，3 launch。 */
    public static int parseProbe(String json) {
        if (json == null) {
            return 0;
        }
        String s = json.trim();
        if (s.isEmpty() || "null".equals(s)) {
            return 0;
        }
        // Strips one pair of surrounding quotes, so a JSON string reply like "idle" yields 2 just
        // as bare idle does; matching is case-sensitive, so Busy gives 0.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            s = s.substring(1, s.length() - 1);
        }
        switch (s) {
            case "busy":
                return 1;
            case "idle":
                return 2;
            case "launch":
                return 3;
            default:
                return 0;
        }
    }

    public final int currentState() {
        if (!active) {
            return 1;
        }
        // Checks run in order and the first match wins: paused in the foreground yields 1 even
        // when launched is set.
        if (foreground && paused) {
            return 1;
        }
        if (launched && foreground) {
            return 2;
        }
        if (busy && !foreground) {
            return 2;
        }
        return 1;
    }

    public final int requestLaunch(boolean cached) {
        // Sets launched only on the path that returns 2.
        if (cached && foreground && !paused) {
            launched = true;
            return 2;
        }
        return 1;
    }

    /**
     * Clears only these five flags; paused, pageIdle, stopped and foreground keep their values.
     */
    public final void reset() {
        active = false;
        launching = false;
        busy = false;
        launched = false;
        idle = false;
    }
}
