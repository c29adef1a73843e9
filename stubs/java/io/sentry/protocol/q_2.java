// Stand-in for the R8-named Sentry SDK request io.sentry.protocol.q_2.
package io.sentry.protocol;

public class q_2 {
    public String a;
    public String c;
}
