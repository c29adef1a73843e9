// Stand-in for the R8-named Sentry SDK logger interface io.sentry.logger.b_2.
package io.sentry.logger;

public interface b_2 {
}
