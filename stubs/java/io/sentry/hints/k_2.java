// Stand-in for the R8-named Sentry SDK retryable hint io.sentry.hints.k_2.
package io.sentry.hints;

public interface k_2 {
    void d(boolean retry);
}
