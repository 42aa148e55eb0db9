/*
 * Finds every entry by a linear scan using Objects.equals, so null keys and values work, and
 * iteration order is insertion order shifted by removals. put overwrites in place when the key
 * exists and otherwise appends, doubling the array when it is full. removeAt shifts later pairs
 * down to keep the slots packed. The three views are created on first request and kept in the
 * MapCollections fields.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

/**
 * A map kept in one array: the key of entry i at 2i, its value at 2i + 1. Lookups are linear, so it
 * suits small maps. Its key set, values and entry set are views through MapCollections in mode 0.
 */
public class CompactMap<K, V> extends AbstractMap<K, V> {
    public Object[] array = new Object[8];
    public int size;
    private final MapCollections collections = new MapCollections(this, (byte) 0);

    public int indexOfKey(Object key) {
        for (int i = 0; i < size; i++) if (Objects.equals(array[i << 1], key)) return i;
        return -1;
    }

    public int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) if (Objects.equals(array[(i << 1) + 1], value)) return i;
        return -1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        int index = indexOfKey(key);
        return index < 0 ? null : (V) array[(index << 1) + 1];
    }

    @SuppressWarnings("unchecked")
    @Override
    public V put(K key, V value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            V old = (V) array[(index << 1) + 1];
            array[(index << 1) + 1] = value;
            return old;
        }
        // Each entry takes two slots: with 4 entries filling 8 slots, the array grows to 16 before
        // the fifth entry is written.
        if ((size << 1) == array.length) array = Arrays.copyOf(array, array.length << 1);
        array[size << 1] = key;
        array[(size << 1) + 1] = value;
        size++;
        return null;
    }

    public void removeAt(int index) {
        // With size 3, removing index 0 copies slots 2..5 to 0..3 and then nulls slots 4 and 5.
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
    }

    @Override
    public void clear() {
        // Only the used slots are nulled, so the array keeps its capacity but holds no old
        // references.
        Arrays.fill(array, 0, size << 1, null);
        size = 0;
    }

    @Override
    public int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<K> keySet() {
        if (collections.keySet == null) collections.keySet = new CollectionSetView(collections, false);
        return collections.keySet;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<V> values() {
        if (collections.values == null) collections.values = new CollectionValuesView(collections);
        return collections.values;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Entry<K, V>> entrySet() {
        if (collections.entrySet == null) collections.entrySet = new CollectionSetView(collections, true);
        return collections.entrySet;
    }
}
