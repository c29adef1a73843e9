// Stand-in for the R8-named Sentry SDK object writer io.sentry.m3.
package io.sentry;

public interface m3 {
}
