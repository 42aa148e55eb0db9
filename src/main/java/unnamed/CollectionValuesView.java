/*
 * Presents the values held behind a MapCollections as a Collection. Size, lookup, clear and
 * toArray call straight through, so changes show at once, and iteration reuses
 * CollectionSetView.ElementIterator at offset 1.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;

/** The values of the container behind a MapCollections. */
@SuppressWarnings("rawtypes")
public final class CollectionValuesView extends AbstractCollection {
    private final MapCollections collections;

    public CollectionValuesView(MapCollections collections) {
        this.collections = collections;
    }

    @Override
    public int size() {
        return collections.size();
    }

    @Override
    public Iterator iterator() {
        return new CollectionSetView.ElementIterator(collections, 1);
    }

    @Override
    public boolean contains(Object value) {
        return collections.indexOfValue(value) >= 0;
    }

    @Override
    public void clear() {
        collections.clearContainer();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object[] toArray(Object[] array) {
        return collections.toArray(array, 1);
    }
}
