// Stand-in for the R8-named Sentry SDK scope callback io.sentry.c2.
package io.sentry;

public interface c2 {
    void i(f1_2 scope);
}
