// Stand-in for the R8-named Sentry SDK root view recorder io.sentry.android.replay.h0_2.
package io.sentry.android.replay;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class h0_2 {
    public Object c;
    public final List g = new ArrayList();
    public final Point h = new Point();
}
