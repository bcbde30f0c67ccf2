/*
 * Base for keyed tables. Each table gets a sequential id, keys are combined with that id into
 * uids, and missing values are loaded through the storage backend. A shared clock hands out
 * increasing version stamps for records.
 */
package xdb;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Table<V extends Bean<V>> {
	static final int CONCURRENT_LEVEL = Runtime.getRuntime().availableProcessors() * 2;
	static final int UID_SHIFT = 12; // 4096
	private static final AtomicLong VERSION_STAMP = new AtomicLong();

	static long nextClock() {
		return VERSION_STAMP.incrementAndGet();
	}

	private static int NEXT_TABLE_ID = 0;

	private static int nextTableId() {
		return NEXT_TABLE_ID++;
	}

	private final String name;
	private final int id;
	private final boolean persistent; // false时表示不需要持久化
	protected TableConf conf;

	public Table(String name, boolean persistent) {
		this.name = name;
		this.persistent = persistent;
		this.id = nextTableId();
		// Ids must fit in the low 12 bits of a uid, so at most 4096 tables can exist (ids 0 to
		// 4095).
		if (id >= (1 << UID_SHIFT))
			throw new RuntimeException("exceed max table num");
	}

	@Override
	public String toString() {
		return String.format("table{id:%d,name:%s}", getId(), getName());
	}

	public final int getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	final boolean isPersistent() {
		return persistent;
	}

	void setConf(TableConf conf) {
		this.conf = conf;
	}

	long calcUid(long key) {
		// The key goes in the high bits and the table id in the low 12: key 3 in table 5 gives
		// 3*4096+5 = 12293. Keys outside the 52-bit signed range overflow in the shift.
		return (key << UID_SHIFT) + id;
	}

	protected final V load(Object key) {
		Object valueObject = Xdb.getInstance().getStorage().find(this, key);
		// A null from find means absent; createValue turns the stored object into a bean.
		return valueObject != null ? createValue(valueObject) : null;
	}

	public abstract V newValue();

	public abstract V createValue(Object valueObject);

	/**
	 * Defaults to the bean's plain marshal form, without a type id.
	 */
	public Object marshalValue(Object value) {
		return ByteMarshals.marshal((Bean) value);
	}

	public abstract void shrink();

	public interface BeanFactory<T extends Bean<T>> {
		T create();
	}

	public interface BeanFactory1<T extends Bean<T>> {
		T create(Object key);
	}
}
