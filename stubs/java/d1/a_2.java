// Stand-in for the R8-named Kotlin runtime intrinsics d1.a_2 (null checks, equality, listener removal).
package d1;

import android.view.View;
import android.view.ViewTreeObserver;

public class a_2 {
    /** Equality that accepts nulls on either side. */
    public static boolean d(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Throws when a value the code expects to be non-null is null. */
    public static void p(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /** Throws when a parameter declared non-null is null. */
    public static void q(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }

    /** Removes the listener while the view's tree observer is still alive. */
    public static void n0(View view, ViewTreeObserver.OnPreDrawListener listener) {
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(listener);
        }
    }
}
