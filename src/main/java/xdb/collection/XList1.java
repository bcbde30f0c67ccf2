/*
 * Transactional list whose committed contents live in an immutable persistent vector, while
 * changes made inside a transaction go into a per-object Log stored in the transaction under
 * objectId. Readers call data(), which returns the Log's vector when the current transaction has
 * one and the committed vector otherwise, so a transaction sees its own uncommitted edits. Each
 * mutator reads the latest vector, builds a new one and puts a fresh Log; only Log.commit writes
 * it back into the list field. The Log also carries a modification counter that the nested
 * iterators compare against to detect changes made behind them.
 */
package xdb.collection;

import common.XError;
import common.marshal.MarshalException;
import common.marshal.Octets;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.pcollections.Empty;
import org.pcollections.PVector;

import xdb.Bean;
import xdb.FieldLog;
import xdb.Transaction;

public class XList1<E> extends XList<E> {

	/**
	 * Committed contents, replaced wholesale rather than edited, so a Log can hold a different
	 * vector without copying.
	 */
	protected PVector<E> list;

	protected XList1(PVector<E> list) {
		this.list = list;
	}

	XList1() {
		list = Empty.vector();
	}

	@Override
	public String toString() {
		// Goes through data(), so inside a transaction it shows uncommitted edits, e.g. {1,2,3}.
		return data().stream().map(Object::toString).collect(Collectors.joining(",", "{", "}"));
	}

	/**
	 * The plain bean encoding is not offered; only the callback forms below encode or decode.
	 */
	@Override
	public void marshal(Octets os) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unmarshal(Octets os) throws MarshalException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void marshal(Octets os, MarshalValue<E> marshalValue) {
		// Layout is the element count, then each element in order via the callback; unmarshal
		// reads the same layout.
		os.writeCompactUint(list.size());
		for (E e : list) {
			marshalValue.marshal(os, e);
		}
	}

	@Override
	public void unmarshal(Octets os, UnmarshalValue<E> unmarshalValue) throws MarshalException {
		// Appends straight to the committed vector with no Log, and keeps existing contents, so
		// decoding into a non-empty list appends after them.
		for (int n = os.readCompactUint(); n > 0; n--) {
			list = list.plus(unmarshalValue.unmarshal(os));
		}
	}

	protected PVector<E> data() {
		Transaction txn = Transaction.get();
		// The committed vector is used both outside a transaction and in one that has not yet
		// touched this list.
		if (txn == null)
			return list;
		else {
			@SuppressWarnings("unchecked")
			Log<E> log = (Log<E>) txn.getField(objectId);
			return log != null ? log.value : list;
		}
	}

	/**
	 * Returns -1 until the first change in this transaction, so the 0 that the mutators store for
	 * the first Log already differs from what an earlier iterator expects.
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
		return -1;
	}

	@Override
	public Object[] toArray() {
		return data().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return data().toArray(a);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return data().containsAll(c);
	}

	/**
	 * Bidirectional iterator that, like It, reads through get() on every step, so it walks the
	 * transaction's current view rather than a snapshot.
	 */
	private class ListIt extends It implements ListIterator<E> {
		public ListIt(int index) {
			cursor = index;
		}

		@Override
		public boolean hasPrevious() {
			return cursor != 0;
		}

		@Override
		public E previous() {
			checkConcurrentModification();
			try {
				// The read happens before the cursor moves, so a bad index leaves cursor and last
				// unchanged; the recheck in the catch lets a concurrent change win over
				// NoSuchElementException.
				E previous = get(cursor - 1);
				last = --cursor;
				return previous;
			} catch (IndexOutOfBoundsException e) {
				checkConcurrentModification();
				throw new NoSuchElementException();
			}
		}

		@Override
		public int nextIndex() {
			return cursor;
		}

		@Override
		public int previousIndex() {
			return cursor - 1;
		}

		@Override
		public void set(E e) {
			if (last < 0)
				throw new IllegalStateException();
			checkConcurrentModification();
			try {
				XList1.this.set(last, e);
				// This iterator's own write bumped the counter, so the expected value is resynced
				// or the next step would throw.
				expectedModCount = XList1.this.getModCount();
			} catch (IndexOutOfBoundsException ex) {
				throw new ConcurrentModificationException();
			}
		}

		@Override
		public void add(E e) {
			checkConcurrentModification();
			try {
				XList1.this.add(cursor, e);
				// Clearing last forbids set or remove until the next move; the cursor steps past
				// the insert. Example: cursor 1 in [a,b], add(x) gives [a,x,b] with cursor 2.
				last = -1;
				++cursor;
				expectedModCount = XList1.this.getModCount();
			} catch (IndexOutOfBoundsException ex) {
				throw new ConcurrentModificationException();
			}
		}
	}

	@Override
	public ListIterator<E> listIterator() {
		return new ListIt(0);
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		// index equal to size() is allowed and puts the cursor after the last element.
		if (index < 0 || index > size())
			throw new IndexOutOfBoundsException("index: " + index + ", size: " + size());
		return new ListIt(index);
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		// Backed by the vector from data() at call time, not by this bean, so later edits to the
		// list do not show in it.
		return data().subList(fromIndex, toIndex);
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

	/**
	 * Forward iterator that indexes into the list on each call instead of holding a vector,
	 * comparing the counter captured at creation on every step.
	 */
	private class It implements Iterator<E> {
		int cursor;
		int last = -1;
		/**
		 * Captured at creation: -1 if this transaction has not yet changed the list.
		 */
		int expectedModCount = getModCount();

		@Override
		public boolean hasNext() {
			// Uses the current size from data(), not a size fixed at creation.
			return cursor != size();
		}

		@Override
		public E next() {
			checkConcurrentModification();
			try {
				// The element is fetched before the cursor advances, so a failed get leaves cursor
				// and last as they were.
				E next = get(cursor);
				last = cursor;
				++cursor;
				return next;
			} catch (IndexOutOfBoundsException e) {
				checkConcurrentModification();
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			if (last < 0)
				throw new IllegalStateException();
			checkConcurrentModification();
			try {
				XList1.this.remove(last);
				// After next, last is cursor-1 and the cursor steps back; after previous, last
				// equals cursor and it stays. Example: [a,b,c], two nexts give cursor 2, last 1;
				// remove drops b and cursor becomes 1.
				if (last < cursor)
					cursor--;
				last = -1;
				expectedModCount = getModCount();
			} catch (IndexOutOfBoundsException ex) {
				throw new ConcurrentModificationException();
			}
		}

		/**
		 * Any mutator call in this transaction, including one made through another iterator,
		 * changes the counter and makes this throw.
		 */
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
			throw new XError("list add null");
		// Mutators must run inside a transaction; unlike data(), they have no branch for a missing
		// one.
		Transaction txn = Transaction.get();
		// noinspection unchecked
		Log<E> log = (Log<E>) txn.getField(objectId);
		// The first change in a transaction stores 0; later ones bump the old Log's counter in
		// place and carry it into the replacing Log. Example: -1 before any change, then 0, 1, 2
		// for three adds.
		int modCount = log != null ? ++log.modCount : 0;
		// 把字段都替换掉即可
		PVector<E> oldv = log != null ? log.value : list;
		// The new Log replaces the old one under the same objectId; the list field itself is
		// untouched until commit.
		txn.putField(objectId, new Log<>(this, oldv.plus(e), modCount));
		return true;
	}

	/**
	 * Changes the committed vector directly, with no Log, null check or counter change, so a
	 * transaction already holding a Log for this list does not see it and its commit overwrites
	 * it.
	 */
	public void noTxnAdd(E e) {
		list = list.plus(e);
	}

	public void noTxnAddAll(Collection<? extends E> c) {
		list = list.plusAll(c);
	}

	@Override
	public boolean remove(Object o) {
		Transaction txn = Transaction.get();
		// noinspection unchecked
		Log<E> log = (Log<E>) txn.getField(objectId);
		// 每次操作都递增modCount
		int modCount = log != null ? ++log.modCount : 0;
		PVector<E> oldv = log != null ? log.value : list;
		// minus drops the first equal element; an unchanged reference means o was absent, and then
		// no Log is stored.
		PVector<E> newv = oldv.minus(o);
		if (oldv != newv) {
			txn.putField(objectId, new Log<>(this, newv, modCount));
			return true;
		}
		return false;
	}

	@Override
	public E get(int index) {
		return data().get(index);
	}

	@Override
	public E set(int index, E e) {
		if (e == null)
			throw new XError("list set null");
		Transaction txn = Transaction.get();
		// noinspection unchecked
		Log<E> log = (Log<E>) txn.getField(objectId);
		int modCount = log != null ? ++log.modCount : 0;
		PVector<E> oldv = log != null ? log.value : list;
		// get runs before with, so an out-of-range index throws before a new Log is stored, though
		// an existing Log's counter is already bumped.
		E olde = oldv.get(index);
		PVector<E> newv = oldv.with(index, e);
		txn.putField(objectId, new Log<>(this, newv, modCount));
		return olde;
	}

	@Override
	public void add(int index, E e) {
		if (e == null)
			throw new XError("list add null");
		Transaction txn = Transaction.get();
		// noinspection unchecked
		Log<E> log = (Log<E>) txn.getField(objectId);
		int modCount = log != null ? ++log.modCount : 0;
		PVector<E> oldv = log != null ? log.value : list;
		// Inserts before the element now at index; an index equal to the size appends.
		PVector<E> newv = oldv.plus(index, e);
		txn.putField(objectId, new Log<>(this, newv, modCount));
	}

	@Override
	public E remove(int index) {
		Transaction txn = Transaction.get();
		// noinspection unchecked
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		E olde = oldv.get(index);
		PVector<E> newv = oldv.minus(index);
		txn.putField(objectId, new Log<>(this, newv, modCount));
		return olde;
	}

	@Override
	public boolean removeIf(Predicate<? super E> filter) {
		Transaction txn = Transaction.get();
		// noinspection unchecked
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		// newv stays null until the first match, then starts as the prefix before it and collects
		// later survivors. Example: [a,b,c] removing b gives prefix [a], then [a,c].
		PVector<E> newv = null;
		int n = oldv.size();
		for (int idx = 0; idx < n; idx++) {
			E e = oldv.get(idx);
			if (filter.test(e)) {
				if (newv == null)
					newv = oldv.subList(0, idx);
			} else if (newv != null) {
				newv = newv.plus(e);
			}
		}
		// No element matched, so no Log is stored.
		if (newv == null)
			return false;
		txn.putField(objectId, new Log<>(this, newv, modCount));
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		// An empty collection returns before the counter is touched.
		if (c.isEmpty())
			return false;
		Transaction txn = Transaction.get();
		// noinspection unchecked
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		PVector<E> newv = oldv;
		// A null throws partway through; the Log is stored only after the loop, so earlier
		// elements are not added.
		for (E e : c) {
			if (e == null)
				throw new XError("list addAll null");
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
		// noinspection unchecked
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		// Rebuilt as prefix, inserted elements, then suffix. Example: [a,b] with index 1 and [x,y]
		// gives [a,x,y,b].
		PVector<E> newv = oldv.subList(0, index);
		for (E e : c) {
			if (e == null)
				throw new XError("list addAll null");
			newv = newv.plus(e);
		}
		for (E e : oldv.subList(index, oldv.size())) {
			newv = newv.plus(e);
		}
		txn.putField(objectId, new Log<>(this, newv, modCount));
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		if (c.isEmpty())
			return false;
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		// The result is compared by reference, as in remove(Object), to tell whether anything was
		// removed.
		PVector<E> newv = oldv.minusAll(c);
		if (oldv != newv) {
			txn.putField(objectId, new Log<>(this, newv, modCount));
			return true;
		}
		return false;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		// Not supported; removeIf offers filtering instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<E> log = (Log<E>) txn.getField(objectId);
		PVector<E> oldv = log != null ? log.value : list;
		int modCount = log != null ? ++log.modCount : 0;
		// An already-empty list stores no Log.
		if (!oldv.isEmpty()) {
			txn.putField(objectId, new Log<>(this, Empty.vector(), modCount));
		}
	}

	@Override
	public int indexOf(Object o) {
		return data().indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return data().lastIndexOf(o);
	}

	/**
	 * No-ops here, as this class tracks no child roots; XList2 overrides both for bean elements.
	 */
	@Override
	public void setChildrenRootInTxn(Transaction txn, long root) {
	}

	@Override
	public void applyChildrenRootInTxn(long root) {
	}

	/**
	 * Per-transaction record of this list's pending vector and counter; commit publishes the
	 * vector into the owning list.
	 */
	protected static class Log<V> extends FieldLog<XList1<V>> {
		final PVector<V> value;
		/**
		 * Not final because the next mutator increments it in place before copying it into the
		 * replacing Log.
		 */
		int modCount;

		Log(XList1<V> self, PVector<V> value, int modCount) {
			super(self);
			this.value = value;
			this.modCount = modCount;
		}

		@Override
		public void commit() {
			bean.list = value;
		}
	}
}
