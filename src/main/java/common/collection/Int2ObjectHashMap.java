/*
 * Map from primitive int keys to objects on fastutil's Int2ObjectOpenHashMap, so keys are not
 * boxed. Every constructor only forwards to its parent. expected presizes the table for that many
 * entries, and f is the load factor.
 */
package common.collection;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Map;

public class Int2ObjectHashMap<V> extends Int2ObjectOpenHashMap<V> {
    public Int2ObjectHashMap(int expected, float f) {
        super(expected, f);
    }

    public Int2ObjectHashMap(int expected) {
        super(expected);
    }

    public Int2ObjectHashMap() {
        super();
    }

    public Int2ObjectHashMap(Map<? extends Integer, ? extends V> m, float f) {
        super(m, f);
    }

    public Int2ObjectHashMap(Map<? extends Integer, ? extends V> m) {
        super(m);
    }

    public Int2ObjectHashMap(Int2ObjectMap<V> m, float f) {
        super(m, f);
    }

    public Int2ObjectHashMap(Int2ObjectMap<V> m) {
        super(m);
    }

    /**
     * k and v are paired by index.
     */
    public Int2ObjectHashMap(int[] k, V[] v, float f) {
        super(k, v, f);
    }

    public Int2ObjectHashMap(int[] k, V[] v) {
        super(k, v);
    }
}
