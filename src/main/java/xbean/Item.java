/*
 * Bean holding one int count whose writes are staged in the current transaction rather than
 * applied at once. setCount records a CountLog under objectId + 1, getCount returns that staged
 * value while the same transaction reads, and CountLog.commit copies it into the field.
 */
package xbean;

import common.marshal.MarshalException;
import common.marshal.Octets;

import xdb.Bean;
import xdb.FieldLog;
import xdb.Transaction;

public final class Item extends Bean<Item> {
	private int count;

	public Item() {
	}

	public int getCount() {
		Transaction txn = Transaction.get();
		if (txn != null) {
			CountLog log = txn.getField(objectId + 1);
			if (log != null)
				return log.value;
		}
		return count;
	}

	public void setCount(int count) {
		// Needs a current transaction; the new value reaches count only when CountLog.commit runs.
		Transaction.get().putField(objectId + 1, new CountLog(this, count));
	}

	@Override
	protected void setChildrenRootInTxn(Transaction txn, long root) {
	}

	@Override
	protected void applyChildrenRootInTxn(long root) {
	}

	@Override
	public void marshal(Octets os) {
		os.writeCompactInt(count);
	}

	@Override
	public void unmarshal(Octets os) throws MarshalException {
		count = os.readCompactInt();
	}

	@Override
	public String toString() {
		return "Item{count=" + getCount() + "}";
	}

	private static final class CountLog extends FieldLog<Item> {
		final int value;

		CountLog(Item bean, int value) {
			super(bean);
			this.value = value;
		}

		@Override
		public void commit() {
			bean.count = value;
		}
	}
}
