package app.callback;

/**
 * MainActivity's back-press steps, numbered 1..4, and the actions they map to.
 */
public final class BackSteps {
    /**
     * Step 1 (the page handled it), 2 (go back), 3 (arm the exit) and 4 (finish) give actions 0..3.
     */
    public static int actionOf(int step) {
        return step - 1;
    }
}
