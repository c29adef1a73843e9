// Stand-in for the R8-named Sentry SDK lazy evaluator io.sentry.util.g_2.
package io.sentry.util;

public class g_2 {
    public final f_2 evaluator;

    public g_2(f_2 evaluator) {
        this.evaluator = evaluator;
    }
}
