// Stand-in for the R8-named Sentry SDK callback io.sentry.c4.
package io.sentry;

public interface c4 {
    void b(f7 value);
}
