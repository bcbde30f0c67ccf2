/*
 * Bean with a name that is staged per transaction like Item's count, plus a score list, a title
 * set and a map from int keys to Item beans. getName and setName use a NameLog under objectId + 1;
 * the collections are returned directly for editing and handle their own staging. Root changes are
 * forwarded to the three collections, and marshal and unmarshal must keep the same field order.
 */
package xbean;

import common.marshal.MarshalException;
import common.marshal.Octets;

import xdb.Bean;
import xdb.FieldLog;
import xdb.Transaction;
import xdb.collection.Utils;
import xdb.collection.XList;
import xdb.collection.XMap;
import xdb.collection.XSet;

public final class Role extends Bean<Role> {
	private String name = "";
	private final XList<Integer> scores = Utils.newBeanList(false);
	private final XSet<String> titles = Utils.newBeanSet();
	/**
	 * Holds Item beans; each entry is written as a compact int key followed by the Item's own
	 * encoding.
	 */
	private final XMap<Integer, Item> items = Utils.newBeanMap(true);

	public Role() {
	}

	public String getName() {
		Transaction txn = Transaction.get();
		if (txn != null) {
			NameLog log = txn.getField(objectId + 1);
			if (log != null)
				return log.value;
		}
		return name;
	}

	public void setName(String name) {
		Transaction.get().putField(objectId + 1, new NameLog(this, name));
	}

	public XList<Integer> getScores() {
		return scores;
	}

	public XSet<String> getTitles() {
		return titles;
	}

	public XMap<Integer, Item> getItems() {
		return items;
	}

	@Override
	protected void setChildrenRootInTxn(Transaction txn, long root) {
		Bean.Helper.setRootInTxn(scores, txn, root);
		Bean.Helper.setRootInTxn(titles, txn, root);
		Bean.Helper.setRootInTxn(items, txn, root);
	}

	@Override
	protected void applyChildrenRootInTxn(long root) {
		Bean.Helper.applyRootInTxn(scores, root);
		Bean.Helper.applyRootInTxn(titles, root);
		Bean.Helper.applyRootInTxn(items, root);
	}

	@Override
	public void marshal(Octets os) {
		// Field order is name, scores, titles, items; unmarshal reads them in the same order, so a
		// new field must be added at the same place in both.
		os.writeString(name);
		scores.marshal(os, Octets::writeCompactInt);
		titles.marshal(os, Octets::writeString);
		items.marshal(os, Octets::writeCompactInt, (o, v) -> v.marshal(o));
	}

	@Override
	public void unmarshal(Octets os) throws MarshalException {
		name = os.readString();
		scores.unmarshal(os, Octets::readCompactInt);
		titles.unmarshal(os, Octets::readString);
		items.unmarshal(os, Octets::readCompactInt, o -> {
			Item v = new Item();
			v.unmarshal(o);
			return v;
		});
	}

	@Override
	public String toString() {
		return "Role{name=" + getName() + ", scores=" + scores + ", titles=" + titles + ", items=" + items + "}";
	}

	private static final class NameLog extends FieldLog<Role> {
		final String value;

		NameLog(Role bean, String value) {
			super(bean);
			this.value = value;
		}

		@Override
		public void commit() {
			bean.name = value;
		}
	}
}
