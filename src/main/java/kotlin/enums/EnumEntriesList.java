/*
 * Read-only List view over an array of enum constants, where lookups use each element's ordinal as
 * an index instead of scanning. contains, indexOf and lastIndexOf accept an element only when
 * entries[ordinal] is that same object. A constant of another enum type, or one whose slot in the
 * array holds something else, is therefore treated as absent.
 */
package kotlin.enums;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.jvm.internal.Intrinsics;

public final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {

    /**
     * Stored by reference and read directly by every lookup.
     */
    public final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    @Override
    public boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        Enum element = (Enum) obj;
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        Enum[] entries = this.entries;
        Intrinsics.checkNotNullParameter(entries, "<this>");
        // an enum constant is contained only if its ordinal leads back to itself
        return (ordinal >= 0 && ordinal <= entries.length - 1 ? entries[ordinal] : null) == element;
    }

    @Override
    public int getSize() {
        return this.entries.length;
    }

    @Override
    public int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        Enum[] entries = this.entries;
        Intrinsics.checkNotNullParameter(entries, "<this>");
        // Example: for entries [A, B, C], indexOf(B) reads entries[1] and returns 1. A constant of
        // another enum with ordinal 1 fails the identity check, and one with ordinal 5 fails the
        // bounds check; both give -1.
        if ((ordinal >= 0 && ordinal <= entries.length - 1 ? entries[ordinal] : null) == element) {
            return ordinal;
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        Intrinsics.checkNotNullParameter(element, "element");
        // Reuses indexOf, which can only return the element's ordinal or -1, so first and last
        // index always coincide.
        return indexOf(element);
    }

    @Override
    public Object get(int index) {
        Enum[] enumArr = this.entries;
        int length = enumArr.length;
        // Example: with three entries, get(3) throws with the message "index: 3, size: 3".
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + length);
        }
        return enumArr[index];
    }
}
