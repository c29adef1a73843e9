// Stand-in for the R8-named Sentry SDK app start metrics io.sentry.android.core.performance.g_2.
package io.sentry.android.core.performance;

public class g_2 {
    private static final g_2 instance = new g_2();
    public Object v;

    public static g_2 f() {
        return instance;
    }
}
