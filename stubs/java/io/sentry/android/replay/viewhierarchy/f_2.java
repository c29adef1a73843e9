// Stand-in for the R8-named Sentry SDK surface view node io.sentry.android.replay.viewhierarchy.f_2.
package io.sentry.android.replay.viewhierarchy;

import android.graphics.Rect;

import java.lang.ref.WeakReference;

public class f_2 extends h_2 {
    public f_2(WeakReference view, float x, float y, int width, int height, float elevation, int distance,
            h_2 parent, boolean shouldMask, boolean visible, Rect rect) {
        super(elevation);
    }
}
