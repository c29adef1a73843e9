// Stand-in for the R8-named Kotlin collections helper c1.m_2.
package c1;

import java.util.List;

public class m_2 {
    /** The last element, or null for an empty list. */
    public static Object b1(List list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
