// Stand-in for the R8-named Sentry SDK value type io.sentry.f7.
package io.sentry;

public class f7 {
    public Object b;
}
