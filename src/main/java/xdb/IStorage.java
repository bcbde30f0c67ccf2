/*
 * Storage backend contract: per-table find, replace and remove on byte arrays, plus batch commit
 * of TableData, checkpoint and close.
 */
package xdb;

import java.util.Map;

public interface IStorage {
	void start();

	default Object find(Table<?> table, Object key) {
		return find(table, (byte[]) key);
	}

	/**
	 * The Object overloads cast to byte[], so any other key or value type throws
	 * ClassCastException.
	 */
	default boolean replace(Table<?> table, Object key, Object value) {
		return replace(table, (byte[]) key, (byte[]) value);
	}

    default boolean remove(Table<?> table, Object key) {
        return remove(table, (byte[]) key);
    }

	byte[] find(Table<?> table, byte[] key);

	boolean replace(Table<?> table, byte[] key, byte[] value);

	boolean remove(Table<?> table, byte[] key);

	boolean commit(Map<Table<?>, TableData> tableDataMap);

	void checkpoint();

	void close();
}
