/*
 * Runs a cached key-value table where transactions read and write through per-uid logs. Each key
 * is mapped once to a uid in key2Uid. Each key's TValue is cached in records and, for persistent
 * tables, loaded on first use. Reads check the transaction's DataLog (its own writes) first, then
 * its OriginLog (what it already read), and only then the cache. put and remove log the new value
 * with a commit hook that writes into the cached TValue, and record the prior value and version as
 * the origin. shrink evicts clean, idle entries.
 */
package xdb;

import common.Time;
import common.XError;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class TableRef<K , V extends Bean<V>> extends Table<V>
{
	/**
	 * An entry may hold null data when storage had no value for the key, so absent keys are cached
	 * too.
	 */
	private final ConcurrentHashMap<K, TValue> records
	= new ConcurrentHashMap<>(10000, 0.75f, CONCURRENT_LEVEL);
	private final ConcurrentHashMap<K, Long> key2Uid
			= new ConcurrentHashMap<>(10000, 0.75f, CONCURRENT_LEVEL);
	/**
	 * Uids start at the table id and grow by 1L << UID_SHIFT, so the low UID_SHIFT bits of every
	 * uid match those of the id.
	 */
	private final AtomicLong nextUid = new AtomicLong(getId());

	public TableRef(String name, boolean persistent)
	{
		super(name, persistent);
	}

	public abstract Object marshalKey(Object key);

	private long getUid(K key)
	{
 		// A plain get serves the common hit without computeIfAbsent; computeIfAbsent then makes
 		// racing threads agree on one uid.
 		Long uid = key2Uid.get(key);
		if (uid != null) return uid;
		//noinspection SuspiciousMethodCalls
		return key2Uid.computeIfAbsent(key, k -> nextUid.getAndAdd(1L << UID_SHIFT));
	}

	public V createIfNotExist(K key)
	{
		V value = get(key);
		if (value == null) {
			value = newValue();
			put(key, value);
		}
		return value;
	}

	private TValue getOrLoadIfNeed(K key, long uid)
	{
		TValue tvalue = records.get(key);
		if (tvalue != null)
			return tvalue;

		Object keyObject = marshalKey(key);
		// Loading runs outside computeIfAbsent, so two threads missing at once may both load, but
		// only the value in the winning mapping is rooted and cached.
		V value = isPersistent() ? load(keyObject) : null;
		return records.computeIfAbsent(key, k -> {
			if (value != null)
				Bean.Helper.applyRootInTxn(value, uid);
			return new TValue(this, uid, keyObject, value, System.currentTimeMillis(), nextClock());
		});
	}

	public V get(K key)
	{
		Transaction txn = Transaction.get();
		long uid = getUid(key);
		DataLog log = txn.getData(uid);
		if (log != null) {
			return (V)log.data;
		}

		long now = System.currentTimeMillis();
		OriginLog originLog = txn.getOrigin(uid);
		if (originLog != null) {
			originLog.value.setAccessTime(now);
			return (V)originLog.origin;
		}

		for (;;) {
			TValue tvalue = getOrLoadIfNeed(key, uid);
			tvalue.setAccessTime(now);
			long version = tvalue.getVersion();
			// A negative version makes the read retry, fetching the record again until its version
			// is non-negative.
			if (version < 0L)
				continue;
			Bean<?> origin = tvalue.getData();
			// Logging the origin with its version makes later reads of this key in the same
			// transaction return this same object.
			txn.putOrigin(uid, new OriginLog(tvalue, origin, version));
			return (V)origin;
		}
	}
	@SuppressWarnings("unchecked")
	public V put(K key, V value)
	{
		assert value != null;
		Transaction txn = Transaction.get();
		long uid = getUid(key);
		Bean.Helper.setRootInTxn(value, txn, uid);

		DataLog log = txn.getData(uid);
		// The commit hook looks the record up again in records, so the entry must still be cached
		// at commit time.
		txn.putData(uid, new DataLog(value) {
			@Override
			public void commit() {
				records.get(key).setData(data);
			}
		});

		Bean<?> oldValue;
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

		// The replaced value is detached by resetting its root to 0.
		if (oldValue != null)
			Bean.Helper.setRootInTxn(oldValue, txn, 0);
		return (V)oldValue;
	}

	/**
	 * insert a new value. throw exception if key exist
	 */
	public void insert(K key, V value)
	{
		if (put(key, value) != null)
			throw new XError(String.format("key:%s exist", key));
	}

	@SuppressWarnings("unchecked")
	public V remove(K key)
	{
		Transaction txn = Transaction.get();
		long uid = getUid(key);
		DataLog log = txn.getData(uid);

		// A removal is logged as a null DataLog, so a later get of this key in the same
		// transaction returns null.
		txn.putData(uid, new DataLog(null) {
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
		if (oldValue != null)
			Bean.Helper.setRootInTxn(oldValue, txn, 0);
		return (V)oldValue;
	}


	/**
	 * delete a value. throw exception if key not exist
	 */
	public void delete(K key)
	{
		if (remove(key) == null)
			throw new XError(String.format("key:%s not exist", key));
	}
	/**
	 * select value, return null if key not exist
	 */
	@SuppressWarnings("unchecked")
	public V select(K key)
	{
		Transaction txn = Transaction.get();
		long uid = getUid(key);
		// Unlike get, select logs no origin, so it leaves no read trace in the transaction and
		// falls straight to the cache.
		if (txn != null) {
			DataLog log = txn.getData(uid);
			if (log != null)
				return (V)log.data;
		}

		return (V)getOrLoadIfNeed(key, uid).getData();
	}

	@Override
	public void shrink() {
		int remain = records.size();
		int maxCacheNum = conf.maxCacheRecordNum;
		if (remain > maxCacheNum) {
			// Eviction aims at two thirds of the limit, e.g. 30000 with a limit of 45000, and
			// drops only clean entries idle longer than recordExpireTime seconds.
			int numAfterShrink = maxCacheNum * 2 / 3;
			long expireTime = Time.currentTimeMillis() - conf.recordExpireTime * 1000L;
			Iterator<Map.Entry<K, TValue>> it = records.entrySet().iterator();
			// Evicting a key also drops its uid, so the next access to that key assigns a fresh
			// uid.
			while (it.hasNext() && remain > numAfterShrink) {
				Map.Entry<K, TValue> e = it.next();
				if (!e.getValue().isDirty() && e.getValue().getAccessTime() < expireTime) {
					key2Uid.remove(e.getKey());
					it.remove();
					remain--;
				}
			}
		}
	}
}
