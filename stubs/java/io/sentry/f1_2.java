// Stand-in for the R8-named Sentry SDK scope io.sentry.f1_2.
package io.sentry;

public interface f1_2 {
    void clear();

    void o(io.sentry.protocol.v_2 replayId);

    void U();

    void G(Object callback);
}
