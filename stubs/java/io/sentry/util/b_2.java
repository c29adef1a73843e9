// Stand-in for the R8-named Sentry SDK collection helper io.sentry.util.b_2.
package io.sentry.util;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    public static Map a(Map map) {
        return map == null ? null : new HashMap(map);
    }
}
