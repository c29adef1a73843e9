// Stand-in for the R8-named Sentry SDK helper io.sentry.android.core.o0_2.
package io.sentry.android.core;

public class o0_2 {
    public static Object j() {
        return null;
    }
}
