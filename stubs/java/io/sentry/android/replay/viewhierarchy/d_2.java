// Stand-in for the R8-named Sentry SDK generic view node io.sentry.android.replay.viewhierarchy.d_2.
package io.sentry.android.replay.viewhierarchy;

import android.graphics.Rect;

public class d_2 extends h_2 {
    public d_2(int width, int height, float elevation, h_2 parent, boolean shouldMask, boolean visible, Rect rect) {
        super(elevation);
    }
}
