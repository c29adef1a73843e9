// Stand-in for the R8-named Sentry SDK id io.sentry.protocol.v_2.
package io.sentry.protocol;

public class v_2 {
    public static final v_2 b = new v_2();
}
