// Stand-in for the R8-named Sentry SDK options configuration io.sentry.r4.
package io.sentry;

import io.sentry.android.core.SentryAndroidOptions;

public interface r4 {
    void k(SentryAndroidOptions options);
}
