// Stand-in for the Sentry SDK options class io.sentry.android.core.SentryAndroidOptions.
package io.sentry.android.core;

public class SentryAndroidOptions extends io.sentry.t6 {
    public Object getTransportGate() {
        return null;
    }
}
