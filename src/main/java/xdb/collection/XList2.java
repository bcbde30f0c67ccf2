/*
 * List of beans that keeps each element's transactional root in step with the list's own. It
 * reuses XList1's Log-based storage and overrides the mutators so that elements entering the list
 * get the list's root from Bean.Helper.getRootInTxn, and elements leaving it get root 0L, through
 * Bean.Helper.setRootInTxn in the same transaction. The two child-root hooks pass a new root down
 * to every element, one over the transaction's view and one over the committed vector.
 */
package xdb.collection;

import common.XError;

import java.util.Collection;
import java.util.function.Predicate;

import org.pcollections.Empty;
import org.pcollections.PVector;

import xdb.Bean;
import xdb.Transaction;

public final class XList2<E extends Bean<E>> extends XList1<E> {
	private XList2(PVector<E> list) {
		super(list);
	}

	XList2() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean add(E e) {
		if (e == null)
			throw new XError("list add null");
		Transaction txn = Transaction.get();
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		txn.putField(objectId, new Log<>(this, oldv.plus(e), modCount));
		// The element takes the list's current root in this transaction, after the Log is stored.
		Bean.Helper.setRootInTxn(e, txn, Bean.Helper.getRootInTxn(this, txn));
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		Transaction txn = Transaction.get();
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		PVector<E> newv = oldv.minus(o);
		if (oldv != newv) {
			// Only an element that was actually found is reset to 0L.
			Bean.Helper.setRootInTxn((E) o, txn, 0L);
			txn.putField(objectId, new Log<>(this, newv, modCount));
			return true;
		}
		return false;
	}

	@Override
	public E set(int index, E e) {
		if (e == null)
			throw new XError("list set null");
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		E olde = oldv.get(index);
		PVector<E> newv = oldv.with(index, e);
		txn.putField(objectId, new Log<>(this, newv, modCount));
		// The old element is reset before the new one takes the list's root, so setting an element
		// to itself leaves it with the list's root.
		Bean.Helper.setRootInTxn(olde, txn, 0L);
		Bean.Helper.setRootInTxn(e, txn, Bean.Helper.getRootInTxn(this, txn));
		return olde;
	}

	@Override
	public void add(int index, E e) {
		if (e == null)
			throw new XError("list add null");
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		txn.putField(objectId, new Log<>(this, oldv.plus(index, e), modCount));
		Bean.Helper.setRootInTxn(e, txn, Bean.Helper.getRootInTxn(this, txn));
	}

	@Override
	public E remove(int index) {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		E olde = oldv.get(index);
		PVector<E> newv = oldv.minus(index);
		txn.putField(objectId, new Log<>(this, newv, modCount));
		// The removed element is reset to 0L after the shorter vector is logged.
		Bean.Helper.setRootInTxn(olde, txn, 0L);
		return olde;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		if (c.isEmpty())
			return false;
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		PVector<E> newv = oldv;
		// The root is read once, and each element is re-rooted as it is appended, before the Log
		// is stored at the end.
		long root = Bean.Helper.getRootInTxn(this, txn);
		for (E e : c) {
			if (e == null)
				throw new XError("list addAll null");
			Bean.Helper.setRootInTxn(e, txn, root);
			newv = newv.plus(e);
		}
		txn.putField(objectId, new Log<>(this, newv, modCount));
		return true;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		if (c.isEmpty())
			return false;
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		PVector<E> newv = oldv.subList(0, index);
		// Only the inserted elements are re-rooted; the prefix and suffix are already in the list.
		long root = Bean.Helper.getRootInTxn(this, txn);
		for (E e : c) {
			if (e == null)
				throw new XError("list addAll null");
			Bean.Helper.setRootInTxn(e, txn, root);
			newv = newv.plus(e);
		}
		for (E e : oldv.subList(index, oldv.size())) {
			newv = newv.plus(e);
		}
		txn.putField(objectId, new Log<>(this, newv, modCount));
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeAll(Collection<?> c) {
		if (c.isEmpty())
			return false;
		Transaction txn = Transaction.get();
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		PVector<E> newv = oldv;
		// Elements of c are removed one at a time from the running vector, and only those found
		// are reset to 0L. Example: [a,b] with c = [b,z] removes and resets b and skips z.
		for (E e : (Collection<E>) c) {
			PVector<E> newv2 = newv.minus(e);
			if (newv2 != newv) {
				Bean.Helper.setRootInTxn(e, txn, 0L);
				newv = newv2;
			}
		}
		if (oldv != newv) {
			txn.putField(objectId, new Log<>(this, newv, modCount));
			return true;
		}
		return false;
	}

	@Override
	public boolean removeIf(Predicate<? super E> filter) {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		PVector<E> newv = null;
		int n = oldv.size();
		for (int idx = 0; idx < n; idx++) {
			E e = oldv.get(idx);
			if (filter.test(e)) {
				// Each matching element is reset to 0L as the scan passes it.
				Bean.Helper.setRootInTxn(e, txn, 0L);
				if (newv == null)
					newv = oldv.subList(0, idx);
			} else if (newv != null) {
				newv = newv.plus(e);
			}
		}
		if (newv == null)
			return false;
		txn.putField(objectId, new Log<>(this, newv, modCount));
		return true;
	}

	@Override
	public void clear() {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		if (!oldv.isEmpty()) {
			// Each current element is reset before the empty vector is stored; an empty list does
			// neither.
			for (E e : oldv)
				Bean.Helper.setRootInTxn(e, txn, 0L);
			txn.putField(objectId, new Log<>(this, Empty.vector(), modCount));
		}
	}

	@Override
	public void setChildrenRootInTxn(Transaction txn, long root) {
		// Walks data(), so elements added earlier in this transaction are included.
		for (E e : data())
			Bean.Helper.setRootInTxn(e, txn, root);
	}

	@Override
	public void applyChildrenRootInTxn(long root) {
		// Walks the committed vector, not the transaction's view.
		for (E e : list)
			Bean.Helper.applyRootInTxn(e, root);
	}
}
