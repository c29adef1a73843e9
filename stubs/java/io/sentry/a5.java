// Stand-in for the R8-named Sentry SDK envelope io.sentry.a5.
package io.sentry;

public class a5 {
}
