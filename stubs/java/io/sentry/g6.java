// Stand-in for the R8-named Sentry SDK before-send callback io.sentry.g6.
package io.sentry;

public interface g6 {
    i5 f(i5 event, l0_2 hint);
}
