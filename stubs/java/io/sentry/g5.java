// Stand-in for the R8-named Sentry SDK envelope item io.sentry.g5.
package io.sentry;

public class g5 {
}
