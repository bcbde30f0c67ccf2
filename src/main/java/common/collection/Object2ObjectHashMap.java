/*
 * General object-to-object map on fastutil's Object2ObjectOpenHashMap, which uses open addressing
 * rather than chained buckets. Constructors only forward to the parent; expected presizes the
 * table and f is the load factor.
 */
package common.collection;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;

public class Object2ObjectHashMap<K, V> extends Object2ObjectOpenHashMap<K, V> {

    public Object2ObjectHashMap(int expected, float f) {
        super(expected, f);
    }

    public Object2ObjectHashMap(int expected) {
        super(expected);
    }

    public Object2ObjectHashMap() {
        super();
    }

    public Object2ObjectHashMap(Map<? extends K, ? extends V> m, float f) {
        super(m, f);
    }

    public Object2ObjectHashMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    public Object2ObjectHashMap(Object2ObjectMap<K, V> m, float f) {
        super(m, f);
    }

    public Object2ObjectHashMap(Object2ObjectMap<K, V> m) {
        super(m);
    }

    /**
     * Keys and values are paired by index.
     */
    public Object2ObjectHashMap(K[] k, V[] v, float f) {
        super(k, v, f);
    }

    public Object2ObjectHashMap(K[] k, V[] v) {
        super(k, v);
    }
}
