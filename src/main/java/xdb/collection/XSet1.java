package xdb.collection;

import common.XError;
import common.marshal.MarshalException;
import common.marshal.Octets;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.pcollections.Empty;
import org.pcollections.PSet;

import xdb.FieldLog;
import xdb.Transaction;

/**
 * Holds a persistent set and stages every change as a Log in the current transaction; set is
 * replaced only on commit, so an uncommitted change never touches it.
 */
public class XSet1<E> extends XSet<E> {

	/**
	 * Committed state. Only Log.commit and unmarshal assign it.
	 */
	protected PSet<E> set;

	XSet1() {
		set = Empty.set();
	}

	@Override
	public String toString() {
		return data().stream().map(Object::toString).collect(Collectors.joining(",", "{", "}"));
	}

	@Override
	public void marshal(Octets os) {
		// Needs an element writer, so only the two-argument form is usable.
		throw new UnsupportedOperationException();
	}

	@Override
	public void unmarshal(Octets os) throws MarshalException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void marshal(Octets os, MarshalValue<E> marshalValue) {
		// Compact element count first, then each element, as XList1 writes it.
		os.writeCompactUint(set.size());
		for (E e : set) {
			marshalValue.marshal(os, e);
		}
	}

	@Override
	public void unmarshal(Octets os, UnmarshalValue<E> unmarshalValue) throws MarshalException {
		for (int n = os.readCompactUint(); n > 0; n--) {
			// Adds to the committed set directly, outside any transaction; a repeated element is
			// kept once.
			set = set.plus(unmarshalValue.unmarshal(os));
		}
	}

	/**
	 * Inside a transaction that has already changed this bean, reads see the staged set; otherwise
	 * they see the committed one.
	 */
	protected PSet<E> data() {
		Transaction txn = Transaction.get();
		if (txn == null)
			return set;
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		return log != null ? log.value : set;
	}

	/**
	 * Same bookkeeping as XList1: -1 until the first change in this transaction.
	 */
	protected int getModCount() {
		Transaction txn = Transaction.get();
		if (txn != null) {
			@SuppressWarnings("unchecked")
			Log<E> log = (Log<E>) txn.getField(objectId);
			if (log != null) {
				return log.modCount;
			}
		}
		// Returns -1 with no transaction or before the first change in it.
		return -1;
	}

	@Override
	public int size() {
		return data().size();
	}

	@Override
	public boolean isEmpty() {
		return data().isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return data().contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return data().containsAll(c);
	}

	@Override
	public Object[] toArray() {
		return data().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return data().toArray(a);
	}

	/**
	 * Walks the set as it was when the iterator was made; remove goes through the set, so it is
	 * staged like any other change.
	 */
	private class It implements Iterator<E> {
		/**
		 * Iterates the persistent snapshot taken now. Later changes are only detected through the
		 * count.
		 */
		final Iterator<E> it = data().iterator();
		E last;
		/**
		 * Taken at creation, so any change to the set after that makes next throw.
		 */
		int expectedModCount = getModCount();

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public E next() {
			checkConcurrentModification();
			return last = it.next();
		}

		@Override
		public void remove() {
			if (last == null)
				throw new IllegalStateException();
			checkConcurrentModification();
			// Goes through the outer remove, so the removal is staged and bumps the count.
			XSet1.this.remove(last);
			last = null;
			// Re-read after its own removal so the iteration can go on.
			expectedModCount = getModCount();
		}

		void checkConcurrentModification() {
			if (getModCount() != expectedModCount)
				throw new ConcurrentModificationException();
		}
	}

	@Override
	public Iterator<E> iterator() {
		return new It();
	}

	@Override
	public boolean add(E e) {
		if (e == null)
			throw new XError("set add null");
		// Needs a current transaction; mutators stage changes there and never write set.
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PSet<E> oldv = log != null ? log.value : set;
		// Counts run 0, 1, 2 for the first three changes in one transaction. The bump lands on the
		// old log, so open iterators see it at once.
		int modCount = log != null ? ++log.modCount : 0;
		PSet<E> newv = oldv.plus(e);
		// plus returns the same instance when e is already there.
		if (oldv != newv) {
			// Each change replaces the log, so the latest staged set is the one that commits.
			txn.putField(objectId, new Log<>(this, newv, modCount));
			return true;
		}
		return false;
	}

	@Override
	public boolean remove(Object o) {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PSet<E> oldv = log != null ? log.value : set;
		int modCount = log != null ? ++log.modCount : 0;
		PSet<E> newv = oldv.minus(o);
		// minus returns the same instance when o is absent, so nothing is staged then.
		if (oldv != newv) {
			txn.putField(objectId, new Log<>(this, newv, modCount));
			return true;
		}
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PSet<E> oldv = log != null ? log.value : set;
		int modCount = log != null ? ++log.modCount : 0;
		PSet<E> newv = oldv;
		for (E e : c) {
			// A null anywhere in c throws before anything is staged.
			if (e == null)
				throw new XError("set addAll null");
			newv = newv.plus(e);
		}
		// Staged once for the whole batch, not once per element.
		if (oldv != newv) {
			txn.putField(objectId, new Log<>(this, newv, modCount));
			return true;
		}
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PSet<E> oldv = log != null ? log.value : set;
		int modCount = log != null ? ++log.modCount : 0;
		// minusAll builds a new set even when nothing matched, so the sizes tell.
		PSet<E> newv = oldv.minusAll(c);
		if (oldv.size() != newv.size()) {
			txn.putField(objectId, new Log<>(this, newv, modCount));
			return true;
		}
		return false;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PSet<E> oldv = log != null ? log.value : set;
		int modCount = log != null ? ++log.modCount : 0;
		// Clearing a set that is already empty stages nothing.
		if (!oldv.isEmpty()) {
			txn.putField(objectId, new Log<>(this, Empty.set(), modCount));
		}
	}

	@Override
	public void setChildrenRootInTxn(Transaction txn, long root) {
	}

	@Override
	public void applyChildrenRootInTxn(long root) {
	}

	/**
	 * One per bean per transaction; commit publishes the staged set into the bean.
	 */
	protected static class Log<V> extends FieldLog<XSet1<V>> {
		final PSet<V> value;
		/**
		 * Not final: later changes in the same transaction bump it in place.
		 */
		int modCount;

		Log(XSet1<V> self, PSet<V> value, int modCount) {
			super(self);
			this.value = value;
			this.modCount = modCount;
		}

		@Override
		public void commit() {
			// The only point where a staged set becomes visible outside its transaction.
			bean.set = value;
		}
	}
}
