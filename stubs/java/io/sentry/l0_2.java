// Stand-in for the R8-named Sentry SDK hint io.sentry.l0_2.
package io.sentry;

public class l0_2 {
}
