// Stand-in for the R8-named Sentry SDK supplier interface io.sentry.util.c_2.
package io.sentry.util;

public interface c_2 {
    Object h();
}
