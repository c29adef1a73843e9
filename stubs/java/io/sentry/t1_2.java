// Stand-in for the R8-named Sentry SDK transport factory io.sentry.t1_2.
package io.sentry;

import io.sentry.android.core.SentryAndroidOptions;

public interface t1_2 {
    io.sentry.transport.g_2 d(SentryAndroidOptions options, i.a0_2 details);
}
