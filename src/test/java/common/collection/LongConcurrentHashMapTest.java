/*
 * Tests the long-keyed concurrent map: int arguments reach the same long keys, and its own
 * iterator can remove entries while walking.
 */
package common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LongConcurrentHashMapTest {
    @Test
    void anIntKeyFindsWhatALongKeyPut() {
        LongConcurrentHashMap<String> map = new LongConcurrentHashMap<>();
        map.put(7L, "a");
        // The int 7 widens to the long 7, so get, putIfAbsent and remove all reach the entry put
        // under 7L; putIfAbsent answers the value already there.
        int serverId = 7;
        assertEquals("a", map.get(serverId));
        assertEquals("a", map.putIfAbsent(serverId, "b"));
        assertFalse(map.remove(serverId, "b"));
        assertTrue(map.remove(serverId, "a"));
        assertNull(map.get(7L));
    }

    @Test
    void iteratorRemoveTakesOutItsCurrentEntry() {
        LongConcurrentHashMap<Long> map = new LongConcurrentHashMap<>(16, 0.75f, 2);
        for (long k = 0; k < 10; k++) {
            map.put(k, k);
        }
        LongMap.LongMapIterator<Long> it = map.longMapIterator();
        int seen = 0;
        while (it.moveToNext()) {
            seen++;
            // Keys 0 to 9 hold equal values; removing the even ones, 0, 2, 4, 6 and 8, must still
            // visit all ten and leave five odd values.
            if (it.value() % 2 == 0) {
                it.remove();
            }
        }
        assertEquals(10, seen);
        assertEquals(5, map.size());
        map.valuesIterator().forEachRemaining(v -> assertEquals(1, v % 2));
    }
}
