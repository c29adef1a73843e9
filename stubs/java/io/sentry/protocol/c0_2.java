// Stand-in for the R8-named Sentry SDK deserializer group io.sentry.protocol.c0_2.
package io.sentry.protocol;

public class c0_2 {
    public final int kind;

    public c0_2(int kind) {
        this.kind = kind;
    }
}
