// Stand-in for the R8-named JSON object writer i.a0_2 (used by the Sentry SDK code).
package i;

import io.sentry.ILogger;

public class a0_2 implements io.sentry.m3 {
    public void m(String name) {
    }

    public void v(ILogger logger, Object value) {
    }

    public void y(String value) {
    }
}
