// Stand-in for the Sentry SDK logger interface io.sentry.ILogger (R8 renamed its methods).
package io.sentry;

public interface ILogger {
    void d(s5 level, String message, Throwable throwable);

    void e(s5 level, String message);
}
