// Stand-in for the R8-named Sentry SDK debug meta io.sentry.protocol.e_2.
package io.sentry.protocol;

public class e_2 {
}
