// Stand-in for the R8-named Sentry SDK rate limiter io.sentry.transport.o_2.
package io.sentry.transport;

import io.sentry.android.core.SentryAndroidOptions;

public class o_2 {
    public o_2(SentryAndroidOptions options) {
    }
}
