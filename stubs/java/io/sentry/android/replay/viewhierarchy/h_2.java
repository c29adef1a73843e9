// Stand-in for the R8-named Sentry SDK view hierarchy node io.sentry.android.replay.viewhierarchy.h_2.
package io.sentry.android.replay.viewhierarchy;

public abstract class h_2 {
    public final float c;

    protected h_2(float elevation) {
        this.c = elevation;
    }
}
