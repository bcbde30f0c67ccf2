/*
 * Map from primitive long keys to primitive long values on fastutil's Long2LongOpenHashMap, so
 * neither side is boxed. Each constructor forwards unchanged; expected presizes the table and f is
 * its load factor.
 */
package common.collection;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Map;

public class Long2LongHashMap extends Long2LongOpenHashMap {
    public Long2LongHashMap(int expected, float f) {
        super(expected, f);
    }

    public Long2LongHashMap(int expected) {
        super(expected);
    }

    public Long2LongHashMap() {
        super();
    }

    public Long2LongHashMap(Map<? extends Long, ? extends Long> m, float f) {
        super(m, f);
    }

    public Long2LongHashMap(Map<? extends Long, ? extends Long> m) {
        super(m);
    }

    public Long2LongHashMap(Long2LongMap m, float f) {
        super(m, f);
    }

    public Long2LongHashMap(Long2LongMap m) {
        super(m);
    }

    /**
     * k and v are paired by index.
     */
    public Long2LongHashMap(long[] k, long[] v, float f) {
        super(k, v, f);
    }

    public Long2LongHashMap(long[] k, long[] v) {
        super(k, v);
    }

}
