// Stand-in for the R8-named Sentry SDK contexts reader io.sentry.profilemeasurements.b_2.
package io.sentry.profilemeasurements;

import io.sentry.ILogger;
import io.sentry.l3;

public class b_2 {
    public static io.sentry.protocol.d_2 e(l3 reader, ILogger logger) {
        return new io.sentry.protocol.d_2();
    }
}
