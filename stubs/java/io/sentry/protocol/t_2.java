// Stand-in for the R8-named Sentry SDK SDK version io.sentry.protocol.t_2.
package io.sentry.protocol;

public class t_2 {
}
