// Stand-in for the R8-named Sentry SDK date provider io.sentry.transport.f_2.
package io.sentry.transport;

public interface f_2 {
    long c();
}
