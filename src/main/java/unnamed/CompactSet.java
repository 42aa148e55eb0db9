/*
 * Keeps elements packed in insertion order. add appends after a membership check and doubles the
 * array when it is full, and removeAt shifts later elements down. contains, and therefore add,
 * goes through MapCollections.indexOfKey, and iteration goes through a CollectionSetView created
 * on first use.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A set kept in one array, one slot per element. Lookups are linear, so it suits small sets. It
 * iterates through a MapCollections view in mode 1.
 */
public class CompactSet<E> extends AbstractSet<E> {
    public Object[] array = new Object[8];
    public int size;
    private final MapCollections collections = new MapCollections(this, (byte) 1);

    public int indexOfNull() {
        for (int i = 0; i < size; i++) if (array[i] == null) return i;
        return -1;
    }

    public int indexOf(int hash, Object key) {
        for (int i = 0; i < size; i++) {
            Object element = array[i];
            // Null slots are skipped, so finding a null needs indexOfNull. key must be non-null
            // because key.equals is called on it. Comparing hashCode first avoids most equals
            // calls.
            if (element != null && element.hashCode() == hash && key.equals(element)) return i;
        }
        return -1;
    }

    @Override
    public boolean contains(Object element) {
        return collections.indexOfKey(element) >= 0;
    }

    @Override
    public boolean add(E element) {
        if (contains(element)) return false;
        // Starting from 8 slots, the array grows to 16 before the ninth element is stored.
        if (size == array.length) array = Arrays.copyOf(array, size << 1);
        array[size++] = element;
        return true;
    }

    public void removeAt(int index) {
        System.arraycopy(array, index + 1, array, index, size - index - 1);
        // With size 3, removeAt(0) moves slots 1..2 to 0..1 and then clears slot 2, so no old
        // reference stays behind.
        array[--size] = null;
    }

    @Override
    public void clear() {
        Arrays.fill(array, 0, size, null);
        size = 0;
    }

    @Override
    public int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<E> iterator() {
        if (collections.keySet == null) collections.keySet = new CollectionSetView(collections, false);
        return collections.keySet.iterator();
    }
}
