// Stand-in for the R8-named Sentry SDK replay options io.sentry.y5.
package io.sentry;

import java.util.concurrent.CopyOnWriteArraySet;

public class y5 {
    public final CopyOnWriteArraySet a = new CopyOnWriteArraySet();
    public final CopyOnWriteArraySet b = new CopyOnWriteArraySet();

    public void f() {
    }
}
