/*
 * Collects items in a list; drain returns a snapshot and clears the list under the instance lock.
 */
package app.hotupdate;

import java.util.ArrayList;

public final class PendingQueue {
    public boolean dirty;
    public final ArrayList queue = new ArrayList<>();

    /** 取出当前全部条目并清空队列。 */
    public final synchronized ArrayList drain() {
        ArrayList copy = new ArrayList(queue);
        queue.clear();
        return copy;
    }
}
