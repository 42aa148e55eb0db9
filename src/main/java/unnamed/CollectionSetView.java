/*
 * Presents the contents of a MapCollections as a Set of keys or of Map.Entry objects without
 * copying them. Size, lookup, clear and iteration all call straight through to the MapCollections,
 * so changes show at once. ElementIterator reads by index and removes through the same
 * MapCollections.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/** The key set, or with entries the entry set, of the container behind a MapCollections. */
@SuppressWarnings("rawtypes")
public final class CollectionSetView extends AbstractSet {
    private final MapCollections collections;
    private final boolean entries;

    public CollectionSetView(MapCollections collections, boolean entries) {
        this.collections = collections;
        this.entries = entries;
    }

    @Override
    public int size() {
        return collections.size();
    }

    @Override
    public Iterator iterator() {
        return new ElementIterator(collections, entries ? -1 : 0);
    }

    @Override
    public boolean contains(Object element) {
        if (!entries) return collections.indexOfKey(element) >= 0;
        if (!(element instanceof Map.Entry)) return false;
        Map.Entry entry = (Map.Entry) element;
        int index = collections.indexOfKey(entry.getKey());
        // An entry counts as present only when its key is found and the value at offset 1 equals
        // its value, nulls included. For example, (k, null) matches a key k that maps to null.
        return index >= 0 && Objects.equals(collections.getElement(index, 1), entry.getValue());
    }

    @Override
    public void clear() {
        collections.clearContainer();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object[] toArray(Object[] array) {
        // A key array comes straight from MapCollections.toArray at offset 0, while an entry array
        // falls back to AbstractSet's copy through the iterator.
        return entries ? super.toArray(array) : collections.toArray(array, 0);
    }

    @Override
    public boolean equals(Object other) {
        return MapCollections.equalsSet(this, other);
    }

    /** Walks the elements at one offset (0 keys, 1 values) or, with offset -1, the entries. */
    static final class ElementIterator implements Iterator {
        private final MapCollections collections;
        private final int offset;
        private int index = -1;
        private boolean removable;

        ElementIterator(MapCollections collections, int offset) {
            this.collections = collections;
            this.offset = offset;
        }

        @Override
        public boolean hasNext() {
            return index + 1 < collections.size();
        }

        @Override
        public Object next() {
            if (!hasNext()) throw new NoSuchElementException();
            index++;
            removable = true;
            if (offset >= 0) return collections.getElement(index, offset);
            // Each entry is a new immutable snapshot: setValue throws
            // UnsupportedOperationException, and later changes to the map do not show in an entry
            // already returned.
            return new AbstractMap.SimpleImmutableEntry(collections.getElement(index, 0), collections.getElement(index, 1));
        }

        @Override
        public void remove() {
            // removable is true only right after next, so calling remove twice in a row throws.
            if (!removable) throw new IllegalStateException();
            removable = false;
            // Stepping index back makes the next call read the same slot again, which by then
            // holds the following element once the later elements have moved down. After reading
            // index 1 of three, remove sets index to 0, and next returns the old third element
            // from slot 1.
            collections.removeAt(index--);
        }
    }
}
