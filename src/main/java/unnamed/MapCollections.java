/*
 * Adapts one of two compact containers, chosen by mode (0 for a map, any other value for a set),
 * to a common set of operations: size, element by index, index of a key or value, removal and
 * clearing. Each operation branches on mode and casts the container, so its class must match the
 * mode or a ClassCastException follows. The cached view fields are left unset by the constructor.
 * toArray copies keys or values by index into an array, and equalsSet gives the usual set
 * equality.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;

public final class MapCollections {
    public CollectionSetView entrySet;
    public final Object container;
    public CollectionSetView keySet;
    public final byte mode;
    public CollectionValuesView values;

    public MapCollections(Object container, byte mode) {
        this.mode = mode;
        this.container = container;
    }

    /**
     * Equal when it is the same reference, or a Set of the same size whose elements are all
     * contained; NullPointerException or ClassCastException from containsAll counts as unequal.
     */
    public static boolean equalsSet(Set set, Object other) {
        if (set != other) {
            if (other instanceof Set) {
                Set otherSet = (Set) other;
                try {
                    if (set.size() == otherSet.size() && set.containsAll(otherSet)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException ignored) {
                }
            }
            return false;
        }
        return true;
    }

    public final void clearContainer() {
        switch (mode) {
            case 0:
                ((CompactMap) container).clear();
                return;
            default:
                ((CompactSet) container).clear();
                return;
        }
    }

    // Mode 0 stores keys and values interleaved; the offset selects key (0) or value (1).
    public final Object getElement(int index, int offset) {
        switch (mode) {
            case 0:
                // Index 3 with offset 1 reads slot 7, the value of the fourth entry.
                return ((CompactMap) container).array[(index << 1) + offset];
            default:
                // Set elements are stored one per slot, so offset is ignored.
                return ((CompactSet) container).array[index];
        }
    }

    public final Map getMap() {
        switch (mode) {
            case 0:
                return (CompactMap) container;
            default:
                // Only map mode can return a Map; set mode throws.
                throw new UnsupportedOperationException("not a map");
        }
    }

    public final int size() {
        switch (mode) {
            case 0:
                return ((CompactMap) container).size;
            default:
                return ((CompactSet) container).size;
        }
    }

    public final int indexOfKey(Object key) {
        switch (mode) {
            case 0:
                return ((CompactMap) container).indexOfKey(key);
            default:
                {
                    CompactSet set = (CompactSet) container;
                    // Null is looked up on its own path; any other key is searched by its hash
                    // code and then the key.
                    return key == null ? set.indexOfNull() : set.indexOf(key.hashCode(), key);
                }
        }
    }

    public final int indexOfValue(Object value) {
        switch (mode) {
            case 0:
                return ((CompactMap) container).indexOfValue(value);
            default:
                {
                    CompactSet set = (CompactSet) container;
                    // Set mode has no separate values, so a value is searched as an element, the
                    // same as indexOfKey.
                    return value == null ? set.indexOfNull() : set.indexOf(value.hashCode(), value);
                }
        }
    }

    public final void removeAt(int index) {
        switch (mode) {
            case 0:
                ((CompactMap) container).removeAt(index);
                return;
            default:
                ((CompactSet) container).removeAt(index);
                return;
        }
    }

    public final Object[] toArray(Object[] array, int offset) {
        int size = size();
        // A too-short array is replaced by a new one of the same component type sized to fit, so
        // callers must use the returned array.
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = getElement(index, offset);
        }
        // With spare room, only the slot after the last element is nulled: size 2 in a length-5
        // array nulls index 2 and leaves 3 and 4 alone.
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }
}
