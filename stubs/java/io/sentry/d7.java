// Stand-in for the R8-named Sentry SDK data type io.sentry.d7.
package io.sentry;

public class d7 {
    public f7 b;
}
