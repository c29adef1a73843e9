// Stand-in for the R8-named Sentry SDK transport io.sentry.transport.c_2.
package io.sentry.transport;

import io.sentry.android.core.SentryAndroidOptions;

public class c_2 implements g_2 {
    public c_2(SentryAndroidOptions options, o_2 rateLimiter, Object transportGate, i.a0_2 details) {
    }
}
