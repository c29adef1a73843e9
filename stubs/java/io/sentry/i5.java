// Stand-in for the R8-named Sentry SDK event io.sentry.i5.
package io.sentry;

public class i5 extends v4 {
}
