// Stand-in for the R8-named helper d1.a_2 (listener removal).
package d1;

import android.view.View;
import android.view.ViewTreeObserver;

public class a_2 {
    /** Removes the listener while the view's tree observer is still alive. */
    public static void n0(View view, ViewTreeObserver.OnPreDrawListener listener) {
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(listener);
        }
    }
}
