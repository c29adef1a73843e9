// Stand-in for the R8-named helper group androidx.lifecycle.w_2 (reader dispatch, string concat).
package androidx.lifecycle;

import io.sentry.ILogger;
import io.sentry.l3;

public class w_2 {
    public static Object c(int kind, l3 reader, ILogger logger) {
        return null;
    }

    public static String e(String first, String second) {
        return first + second;
    }
}
