// Stand-in for the R8-named Sentry SDK type io.sentry.u4.
package io.sentry;

public class u4 {
    public final int kind;

    public u4(int kind) {
        this.kind = kind;
    }
}
