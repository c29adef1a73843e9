// Stand-in for the R8-named Sentry SDK interface io.sentry.android.core.cache.a_2.
package io.sentry.android.core.cache;

public interface a_2 {
}
