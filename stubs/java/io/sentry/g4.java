// Stand-in for the R8-named Sentry SDK hint consumer io.sentry.g4.
package io.sentry;

public interface g4 {
    void a(Object hint);
}
