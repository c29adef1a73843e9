// Stand-in for the R8-named Sentry SDK level enum io.sentry.s5.
package io.sentry;

public enum s5 {
    INFO, WARNING, ERROR
}
