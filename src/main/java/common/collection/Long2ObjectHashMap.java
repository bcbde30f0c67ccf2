/*
 * Map from primitive long keys to object values on fastutil's Long2ObjectOpenHashMap, which avoids
 * boxed Long keys. Constructors only forward to the parent; expected presizes the table and f is
 * the load factor.
 */
package common.collection;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;

public class Long2ObjectHashMap<V> extends Long2ObjectOpenHashMap<V> {
    public Long2ObjectHashMap(int expected, float f) {
        super(expected, f);
    }

    public Long2ObjectHashMap(int expected) {
        super(expected);
    }

    public Long2ObjectHashMap() {
        super();
    }

    public Long2ObjectHashMap(Map<? extends Long, ? extends V> m, float f) {
        super(m, f);
    }

    public Long2ObjectHashMap(Map<? extends Long, ? extends V> m) {
        super(m);
    }

    /**
     * Fills the new map from the entries of m, using load factor f.
     */
    public Long2ObjectHashMap(Long2ObjectMap<V> m, float f) {
        super(m, f);
    }

    public Long2ObjectHashMap(Long2ObjectMap<V> m) {
        super(m);
    }

    public Long2ObjectHashMap(long[] k, V[] v, float f) {
        super(k, v, f);
    }

    public Long2ObjectHashMap(long[] k, V[] v) {
        super(k, v);
    }
}
