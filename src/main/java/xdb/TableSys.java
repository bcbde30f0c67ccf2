/*
 * Keeps named id counters for one local id as a single record of the _sys_ table. init loads the
 * stored counters for that id. nextId hands out ids from per-group AtomicLongs. getDirties turns
 * the counters into one marshalled record keyed by the local id, but only if an id was issued
 * since its last call. TableSysData carries the counters in a binary form and in a BSON Document
 * form.
 */
package xdb;

import common.marshal.MarshalException;
import common.marshal.Octets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.Document;

import xdb.storage.mongodb.IJsonMarshal;

public final class TableSys extends TableLong<TableSys.TableSysData>
{
	private static final TableSys table = new TableSys("_sys_");
	/**
	 * The map is replaced as a whole when a group is added, so readers take no lock and see either
	 * the old map or the new one.
	 */
	private volatile HashMap<String, AtomicLong> nextIds = new HashMap<>();

	private long key;
	private Object keyObject;

	private volatile boolean dirty;

	public TableSys(String name) {
		super(name, true);
	}

	public static TableSys getTable() {
		return table;
	}

	public void init(int localId) {
		key = localId;
		keyObject = marshalKey(key);
		TableSysData value = table.load(keyObject);
		if (value != null) {
			for (Map.Entry<String, Long> e : value.nextids.entrySet()) {
				nextIds.put(e.getKey(), new AtomicLong(e.getValue()));
			}
		}
		Trace.info("tablesys.init nextIds:{}", nextIds);
	}

	public long nextId(String groupName, long initValue, long step) {
		AtomicLong idgen = nextIds.get(groupName);
		if (idgen == null) {
			// The check is repeated under the lock so that two threads adding the same group
			// create only one counter.
			synchronized (this) {
				if (!nextIds.containsKey(groupName)) {
					HashMap<String, AtomicLong> newNextIds = new HashMap<>(nextIds);
					newNextIds.put(groupName, new AtomicLong(initValue));
					nextIds = newNextIds;
				}
			}
			idgen = nextIds.get(groupName);
		}
		// getAndAdd returns the value before the step: with initValue 1 and step 10 the calls
		// yield 1, 11, 21.
		long newId = idgen.getAndAdd(step);
		dirty = true;
		return newId;
	}

	public Map<Object, Object> getDirties() {
		if (!dirty)
			return Collections.emptyMap();

		// The flag is cleared before the snapshot, so an id issued during the copy sets it again
		// and is written on the next call.
		dirty = false;
		TableSysData value = new TableSysData();
		for (Map.Entry<String, AtomicLong> e : nextIds.entrySet()) {
			value.nextids.put(e.getKey(), e.getValue().get());
		}
		return Collections.singletonMap(keyObject, marshalValue(value));
	}

	@Override
	public TableSysData newValue() {
		return new TableSysData();
	}

	@Override
	public TableSysData createValue(Object data) {
		return ByteMarshals.unmarshal(new TableSysData(), (byte[]) data);
	}

	public static final class TableSysData extends Bean<TableSysData> implements IJsonMarshal {
		public final HashMap<String, Long> nextids = new HashMap<>();

		@Override
		public String toString() {
			return "TableSysData{nextIds=" + nextids + "}";
		}

		/**
		 * Both root hooks reject calls, so this data cannot be attached to a transaction root.
		 */
		@Override
		public void setChildrenRootInTxn(Transaction txn, long root) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void applyChildrenRootInTxn(long root) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void marshal(Octets os) {
			// Binary layout is a compact count, then each name followed by its counter as a long;
			// unmarshal reads the pairs back in the same order.
			os.writeCompactUint(nextids.size());
			for (Map.Entry<String, Long> e : nextids.entrySet()) {
				os.writeString(e.getKey());
				os.writeLong(e.getValue());
			}
		}

		@Override
		public void unmarshal(Octets os) throws MarshalException {
			int n = os.readCompactUint();
			while (n-- > 0) {
				nextids.put(os.readString(), os.readLong());
			}
		}

		@Override
		public void marshal(Document value) {
			// Stores a copy of the map itself.
			value.append("nextids", new HashMap<>(nextids));
		}

		@Override
		public void unmarshal(Document data) {
			Document nextidsDoc = (Document) data.get("nextids");
			for (Map.Entry<String, Object> e : nextidsDoc.entrySet()) {
				// Each stored counter is cast to Long, so a value of another numeric type in the
				// document fails here.
				nextids.put(e.getKey(), (Long)e.getValue());
			}
		}
	}
}
