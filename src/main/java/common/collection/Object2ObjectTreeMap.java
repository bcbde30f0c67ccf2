/*
 * Sorted object map on fastutil's Object2ObjectRBTreeMap, a red-black tree, so iteration follows
 * key order. Every constructor forwards to the parent with no added behaviour.
 */
package common.collection;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectSortedMap;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;

public class Object2ObjectTreeMap<K, V> extends Object2ObjectRBTreeMap<K, V> {
    public Object2ObjectTreeMap() {
        super();
    }

    /**
     * Orders keys with c instead of their natural ordering.
     */
    public Object2ObjectTreeMap(Comparator<? super K> c) {
        super(c);
    }

    public Object2ObjectTreeMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    /**
     * Takes both its entries and its ordering from the sorted map m.
     */
    public Object2ObjectTreeMap(SortedMap<K, V> m) {
        super(m);
    }

    public Object2ObjectTreeMap(Object2ObjectMap<? extends K, ? extends V> m) {
        super(m);
    }

    public Object2ObjectTreeMap(Object2ObjectSortedMap<K, V> m) {
        super(m);
    }

    /**
     * Pairs k and v by index and orders the keys with c.
     */
    public Object2ObjectTreeMap(K[] k, V[] v, Comparator<? super K> c) {
        super(k, v, c);
    }

    public Object2ObjectTreeMap(K[] k, V[] v) {
        super(k, v);
    }
}
