// Stand-in for the R8-named Sentry SDK deserializer group io.sentry.e_2.
package io.sentry;

public class e_2 {
    public final int kind;

    public e_2(int kind) {
        this.kind = kind;
    }
}
