/*
 * Adapts a ConcurrentHashMap with boxed Long keys to the LongMap interface, each method boxing the
 * primitive key and passing it to the matching map call. longMapIterator wraps the entry-set
 * iterator in a cursor: moveToNext must come before value, and remove acts on the last entry
 * reached.
 */
package common.collection;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LongMap over a ConcurrentHashMap: safe for concurrent use, iterators are weakly consistent.
 */
public class LongConcurrentHashMap<V> implements LongMap<V> {
    /**
     * Keys are boxed on every call; ConcurrentHashMap rejects null values, so put and putIfAbsent
     * with a null value throw.
     */
    private final ConcurrentHashMap<Long, V> map;

    public LongConcurrentHashMap() {
        map = new ConcurrentHashMap<>();
    }

    public LongConcurrentHashMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
        map = new ConcurrentHashMap<>(initialCapacity, loadFactor, concurrencyLevel);
    }

    @Override
    public V get(long key) {
        return map.get(key);
    }

    @Override
    public V put(long key, V value) {
        return map.put(key, value);
    }

    @Override
    public V putIfAbsent(long key, V value) {
        return map.putIfAbsent(key, value);
    }

    @Override
    public V remove(long key) {
        return map.remove(key);
    }

    @Override
    public boolean remove(long key, V value) {
        return map.remove(key, value);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterator<V> valuesIterator() {
        return map.values().iterator();
    }

    @Override
    public LongMapIterator<V> longMapIterator() {
        Iterator<Map.Entry<Long, V>> it = map.entrySet().iterator();
        return new LongMapIterator<V>() {
            private Map.Entry<Long, V> current;

            @Override
            public boolean moveToNext() {
                // A null current marks the end, since this map's iterator never yields a null
                // entry.
                current = it.hasNext() ? it.next() : null;
                return current != null;
            }

            @Override
            public V value() {
                // Throws NullPointerException before the first moveToNext or after it has returned
                // false.
                return current.getValue();
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }
}
