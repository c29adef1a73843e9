// Stand-in for the R8-named Sentry SDK lazy evaluator callback io.sentry.util.f_2.
package io.sentry.util;

public interface f_2 {
    Object d();
}
