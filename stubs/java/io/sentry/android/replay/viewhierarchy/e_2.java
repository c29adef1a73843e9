// Stand-in for the R8-named Sentry SDK image view node io.sentry.android.replay.viewhierarchy.e_2.
package io.sentry.android.replay.viewhierarchy;

import android.graphics.Rect;

public class e_2 extends h_2 {
    public e_2(int width, int height, float elevation, h_2 parent, boolean important, boolean visible, Rect rect) {
        super(elevation);
    }
}
