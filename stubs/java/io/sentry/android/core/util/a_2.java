// Stand-in for the R8-named Sentry SDK interface io.sentry.android.core.util.a_2.
package io.sentry.android.core.util;

public interface a_2 {
}
