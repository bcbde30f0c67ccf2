package common.collection;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * Long-keyed open hash map from fastutil for maps that are only put to, read, iterated and
 * cleared; every constructor passes straight to the superclass.
 */
public class Long2ObjectNotRemoveHashMap<V> extends Long2ObjectOpenHashMap<V> {
    public Long2ObjectNotRemoveHashMap() {
        super();
    }

    /**
     * expected sets the initial size hint and f sets the load factor.
     */
    public Long2ObjectNotRemoveHashMap(int expected, float f) {
        // Both values go unchanged to fastutil. The map still grows past expected as it fills.
        super(expected, f);
    }
}
