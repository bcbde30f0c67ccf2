package xdb.collection;

import xdb.Bean;
import xdb.Transaction;

/**
 * For bean values: besides staging the map, each value put takes this map's root and each value
 * removed or replaced is set to root 0.
 */
public final class XMap2<K, V extends Bean<V>> extends XMap1<K, V> {
	XMap2() {
	}

	@Override
	public V put(K key, V value) {
		// super.put stages the map first. That makes oldValue the replaced bean, and the root
		// below is this map's root.
		V oldValue = super.put(key, value);
		Transaction txn = Transaction.get();
		// The replaced value is detached before the new one is attached.
		if (oldValue != null)
			Bean.Helper.setRootInTxn(oldValue, txn, 0L);
		// The new value takes this map's root within the transaction.
		Bean.Helper.setRootInTxn(value, txn, Bean.Helper.getRootInTxn(this, txn));
		return oldValue;
	}

	@Override
	public V remove(Object key) {
		V oldValue = super.remove(key);
		if (oldValue != null)
			Bean.Helper.setRootInTxn(oldValue, Transaction.get(), 0L);
		return oldValue;
	}

	@Override
	public void clear() {
		Transaction txn = Transaction.get();
		// Values are detached from the view this transaction sees, before super.clear drops them.
		for (V v : data().values())
			Bean.Helper.setRootInTxn(v, txn, 0L);
		super.clear();
	}

	/**
	 * Pushes a new root down to every value in the view this transaction sees.
	 */
	@Override
	public void setChildrenRootInTxn(Transaction txn, long root) {
		for (V v : data().values())
			Bean.Helper.setRootInTxn(v, txn, root);
	}

	@Override
	public void applyChildrenRootInTxn(long root) {
		// Uses committed map, not the transactional view.
		for (V v : map.values())
			Bean.Helper.applyRootInTxn(v, root);
	}
}
