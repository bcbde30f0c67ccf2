/*
 * Fixed pool of 65536 read-write locks that keys hash into. Each lock's write half sits at an even
 * index and its read half at the next odd index.
 */
package xdb;

import common.HashUtils;

import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class LockPool {
	private static final int SIZE = 1 << 16; // 65536
	private static final int MASK = SIZE - 1;
	private static final Lock[] locks = new Lock[SIZE * 2];
	private static final ReadWriteLock[] baseLocks = new ReadWriteLock[SIZE];
	static Method getLockOwner;

	static {
		for (int i = 0; i < locks.length; i += 2) {
			ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
			locks[i] = lock.writeLock();
			locks[i + 1] = lock.readLock();
			baseLocks[i / 2] = lock;
		}
		try {
			// Reflective hook to the lock owner thread; left null if not found, and not accessible
			// unless java.util.concurrent.locks is opened to this code.
			getLockOwner = ReentrantReadWriteLock.class.getDeclaredMethod("getOwner");
			getLockOwner.setAccessible(true);
		} catch (NoSuchMethodException | InaccessibleObjectException e) {
			e.printStackTrace();
		}
	}

	static int getReadLockId(long key) {
		// Example: hash slot 5 gives read id 11 and write id 10, and both map to baseLocks[5].
		// Keys that hash to the same slot share one lock.
		return (((int) HashUtils.longHash(key)) & MASK) * 2 + 1;
	}

	static int getWriteLockId(long key) {
		return (((int) HashUtils.longHash(key)) & MASK) * 2;
	}

	static Lock getLockById(int id) {
		return locks[id];
	}

	/**
	 * Dividing by 2 maps either half back to the same ReentrantReadWriteLock.
	 */
	static ReadWriteLock getBaseLockById(int id) {
		return baseLocks[id / 2];
	}
}
