/*
 * Long-keyed table that caches records in memory and serves them through the current Transaction.
 * Lookups prefer this transaction's staged new value (DataLog), then its first-read snapshot
 * (OriginLog), then the shared cache, which loads from storage on a miss. Writes only stage a
 * DataLog whose commit sets the cached TValue's data. Roots are reassigned so the new bean owns
 * the uid and the old one is detached. shrink evicts clean, idle records once the cache is over
 * its limit.
 */
package xdb;

import common.Time;
import common.XError;
import common.collection.LongConcurrentHashMap;
import common.collection.LongMap;

import java.util.Objects;

public abstract class TableLong<V extends Bean<V>> extends Table<V> {
	private final LongConcurrentHashMap<TValue> records = new LongConcurrentHashMap<>(10000, 0.75f, CONCURRENT_LEVEL);

	public TableLong(String name, boolean persistent) {
		super(name, persistent);
	}

	public V createIfNotExist(long key) {
		// Creation goes through put, so the new bean is rooted and staged in the current
		// transaction.
		V value = get(key);
		if (value == null) {
			value = newValue();
			put(key, value);
		}
		return value;
	}

	public final Object marshalKey(long key) {
		return ByteMarshals.marshal(key);
	}

	private TValue getOrLoadIfNeed(long key, long uid) {
		TValue tvalue = records.get(key);
		if (tvalue != null)
			return tvalue;
		Object keyObject = marshalKey(key);
		// Non-persistent tables never read storage, so a miss caches a record with null data.
		V value = isPersistent() ? load(keyObject) : null;
		if (value != null)
			Bean.Helper.applyRootInTxn(value, uid);
		tvalue = new TValue(this, uid, keyObject, value, System.currentTimeMillis(), nextClock());
		// If another thread cached the key first, its record wins and this load is dropped, so
		// each key keeps one TValue.
		TValue exist = records.putIfAbsent(key, tvalue);
		return exist != null ? exist : tvalue;
	}

	public V get(long key) {
		Transaction txn = Transaction.get();
		long uid = calcUid(key);
		Objects.requireNonNull(txn, "当前不在事务中");
		DataLog log = txn.getData(uid);
		if (log != null) {
			return (V) log.data;
		}
		long now = System.currentTimeMillis();
		OriginLog originLog = txn.getOrigin(uid);
		// Repeat reads in the same transaction return the first snapshot, keeping a stable view.
		if (originLog != null) {
			originLog.value.setAccessTime(now);
			return (V) originLog.origin;
		}
		// retry until a non-negative version is read
		while (true) {
			TValue tvalue = getOrLoadIfNeed(key, uid);
			tvalue.setAccessTime(now);
			long version = tvalue.getVersion();
			// Busy-waits, with no sleep, while the record's version stays negative.
			if (version < 0) {
				continue;
			}
			Bean<?> origin = tvalue.getData();
			txn.putOrigin(uid, new OriginLog(tvalue, origin, version));
			return (V) origin;
		}
	}

	public V put(long key, V value) {
		assert value != null;
		Transaction txn = Transaction.get();
		long uid = calcUid(key);
		// Throws if the bean already has any nonzero root, even this same uid, so only a detached
		// bean can be put.
		Bean.Helper.setRootInTxn(value, txn, uid);
		DataLog log = txn.getData(uid);
		txn.putData(uid, new DataLog(value) {
			@Override
			public void commit() {
				records.get(key).setData(data);
			}
		});
		Bean<?> oldValue;
		// Old value order: this transaction's staged value, else its snapshot, else the cached
		// record, which is snapshotted now.
		if (log != null) {
			oldValue = log.data;
		} else {
			OriginLog originLog = txn.getOrigin(uid);
			if (originLog != null) {
				oldValue = originLog.origin;
			} else {
				TValue tvalue = getOrLoadIfNeed(key, uid);
				// Accessed now, so a shrink before the commit keeps the record.
				tvalue.setAccessTime(System.currentTimeMillis());
				long version = tvalue.getVersion();
				oldValue = tvalue.getData();
				txn.putOrigin(uid, new OriginLog(tvalue, oldValue, version));
			}
		}
		// Detaching the old bean (root 0) lets it be put under a key again later.
		if (oldValue != null)
			Bean.Helper.setRootInTxn(oldValue, txn, 0);
		return (V) oldValue;
	}

	public void insert(long key, V value) {
		// The value is already staged when this throws; Procedure catches the error and rolls the
		// attempt back.
		if (put(key, value) != null)
			throw new XError(String.format("key:%s exist", key));
	}

	public V remove(long key) {
		Transaction txn = Transaction.get();
		long uid = calcUid(key);
		DataLog log = txn.getData(uid);
		// Stages null; its commit sets the cached data to null and leaves the record in the cache.
		txn.putData(uid,new DataLog(null){
			@Override
			public void commit() {
				records.get(key).setData(null);
			}
		});

		Bean oldValue;
		if (log != null) {
			oldValue = log.data;
		} else {
			OriginLog originLog = txn.getOrigin(uid);
			if (originLog != null) {
				oldValue = originLog.origin;
			} else {
				TValue tvalue = getOrLoadIfNeed(key, uid);
				// Accessed now, so a shrink before the commit keeps the record.
				tvalue.setAccessTime(System.currentTimeMillis());
				long version = tvalue.getVersion();
				oldValue = tvalue.getData();
				txn.putOrigin(uid, new OriginLog(tvalue, oldValue, version));
			}
		}
		// Same detach as in put, so a removed bean can be put again later.
		if (oldValue != null)
			Bean.Helper.setRootInTxn(oldValue, txn, 0);
		return (V) oldValue;
	}

	public void delete(long key) {
		// Throws after the removal has already been staged, leaving Procedure to roll the attempt
		// back.
		if (remove(key) == null)
			throw new XError(String.format("key:%s not exist", key));
	}

	public V select(long key) {
		Transaction txn = Transaction.get();
		long uid = calcUid(key);
		// Works without a transaction. With one, only staged data is checked, and no snapshot is
		// taken.
		if (txn != null) {// don't need txn
			DataLog log = txn.getData(uid);
			if (log != null) {
				return (V) log.data;
			}
		}
		// Returns the shared cached bean rather than a transaction snapshot, so it can show other
		// transactions' committed writes.
		return (V) getOrLoadIfNeed(key, uid).getData();
	}

	@Override
	public void shrink() {
		int remain = records.size();
		int maxCacheNum = conf.maxCacheRecordNum;
		if (remain > maxCacheNum) {
			// Shrinks toward two thirds of the limit: with a limit of 3000 and 3500 cached, it
			// evicts until 2000 remain or the scan ends.
			int numAfterShrink = maxCacheNum * 2 / 3;
			long expireTime = Time.currentTimeMillis() - conf.recordExpireTime * 1000L;
			LongMap.LongMapIterator<TValue> it = records.longMapIterator();
			while (it.moveToNext() && remain > numAfterShrink) {
				TValue value = it.value();
				// Only clean records idle longer than recordExpireTime seconds are evicted, so the
				// target may not be reached.
				if (!value.isDirty() && value.getAccessTime() < expireTime) {
					it.remove();
					--remain;
				}
			}
		}
	}
}
