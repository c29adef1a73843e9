// Stand-in for the R8-named Sentry SDK transport interface io.sentry.transport.g_2.
package io.sentry.transport;

public interface g_2 {
}
