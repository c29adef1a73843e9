// Stand-in for the R8-named Sentry SDK text layout wrapper io.sentry.android.replay.util.a_2.
package io.sentry.android.replay.util;

import android.text.Layout;

public class a_2 {
    public final Layout layout;

    public a_2(Layout layout) {
        this.layout = layout;
    }
}
