// Stand-in for the R8-named Sentry SDK callback io.sentry.p7.
package io.sentry;

public interface p7 {
    void e(d7 data);
}
