/*
 * Batch of pending writes for one table, kept as parallel key and value lists for IStorage.commit.
 */
package xdb;

import java.util.ArrayList;
import java.util.List;

public class TableData {
    public final Table<?> table;
    public final List<Object> keys = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();

    public TableData(Table<?> table) {
        this.table = table;
    }

    public void add(Object key, Object value) {
        keys.add(key);
        values.add(value);
    }

    public void remove(Object key) {
        keys.add(key);
        // A null value marks a removal; both lists always grow together, so index i pairs a key
        // with its value.
        values.add(null);
    }

    public void clear() {
        keys.clear();
        values.clear();
    }
}
