// Stand-in for the R8-named Sentry SDK discard reason enum io.sentry.clientreport.d_2.
package io.sentry.clientreport;

public enum d_2 {
    NETWORK_ERROR("network_error");

    private final String reason;

    d_2(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
