// Stand-in for the R8-named Sentry SDK contexts io.sentry.protocol.d_2.
package io.sentry.protocol;

public class d_2 {
    public void l(d_2 other) {
    }
}
