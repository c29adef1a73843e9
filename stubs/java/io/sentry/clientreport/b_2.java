// Stand-in for the R8-named Sentry SDK client report key io.sentry.clientreport.b_2.
package io.sentry.clientreport;

public class b_2 {
    public final String reason;
    public final String category;

    public b_2(String reason, String category) {
        this.reason = reason;
        this.category = category;
    }
}
