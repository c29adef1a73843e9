// Stand-in for the R8-named Sentry SDK metrics interface io.sentry.metrics.b_2.
package io.sentry.metrics;

public interface b_2 {
}
