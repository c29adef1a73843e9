// Stand-in for the R8-named Sentry SDK text view node io.sentry.android.replay.viewhierarchy.g_2.
package io.sentry.android.replay.viewhierarchy;

import android.graphics.Rect;

import io.sentry.android.replay.util.a_2;

public class g_2 extends h_2 {
    public g_2(a_2 layout, Integer color, int paddingLeft, int paddingTop, float x, float y, int width, int height,
            float elevation, int distance, h_2 parent, boolean shouldMask, boolean important, boolean visible,
            Rect rect) {
        super(elevation);
    }
}
