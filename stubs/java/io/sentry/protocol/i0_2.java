// Stand-in for the R8-named Sentry SDK user io.sentry.protocol.i0_2.
package io.sentry.protocol;

public class i0_2 {
}
