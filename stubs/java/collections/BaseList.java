// Stand-in for the R8-named Kotlin runtime AbstractList collections.BaseList.
package collections;

import java.util.AbstractList;

public abstract class BaseList<E> extends AbstractList<E> {
    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
