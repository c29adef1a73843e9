// Stand-in for the R8-named Sentry SDK hint marker io.sentry.hints.i_2.
package io.sentry.hints;

public interface i_2 {
}
