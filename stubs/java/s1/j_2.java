// Stand-in for the R8-named Kotlin strings helper s1.j_2.
package s1;

import java.util.Locale;

public class j_2 {
    /** Whether text contains other, optionally ignoring case. */
    public static boolean T0(CharSequence text, CharSequence other, boolean ignoreCase) {
        if (ignoreCase) {
            return text.toString().toLowerCase(Locale.ROOT).contains(other.toString().toLowerCase(Locale.ROOT));
        }
        return text.toString().contains(other);
    }
}
