package common.collection;

import java.util.Iterator;

/**
 * A map keyed by primitive longs.
 */
public interface LongMap<V> {
    V get(long key);

    V put(long key, V value);

    /**
     * Returns the value already there and leaves it in place, or returns null after storing value.
     */
    V putIfAbsent(long key, V value);

    V remove(long key);

    /**
     * Removes the entry only while key still maps to value.
     */
    boolean remove(long key, V value);

    int size();

    boolean isEmpty();

    Iterator<V> valuesIterator();

    LongMapIterator<V> longMapIterator();

    /**
     * Cursor over the entries: moveToNext steps to the next one and tells whether there was one.
     */
    interface LongMapIterator<V> {
        boolean moveToNext();

        /**
         * This is the value of the entry moveToNext last stepped onto. Call it only after
         * moveToNext returned true.
         */
        V value();

        /**
         * Removes the entry the cursor stands on.
         */
        void remove();
    }
}
