// Stand-in for the Sentry SDK class io.sentry.android.replay.ReplayIntegration (R8 renamed its methods).
package io.sentry.android.replay;

public class ReplayIntegration {
    public void Z(int width, int height) {
    }
}
