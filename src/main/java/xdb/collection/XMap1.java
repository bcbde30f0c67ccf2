package xdb.collection;

import common.XError;
import common.marshal.MarshalException;
import common.marshal.Octets;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.pcollections.Empty;
import org.pcollections.PMap;

import xdb.FieldLog;
import xdb.Transaction;

/**
 * Holds a persistent map and stages every change as a Log in the current transaction; map is
 * replaced only on commit, so an uncommitted change never touches it.
 */
public class XMap1<K, V> extends XMap<K, V> {

	/**
	 * Committed state. Only Log.commit and unmarshal assign it.
	 */
	protected PMap<K, V> map;

	XMap1() {
		map = Empty.map();
	}

	@Override
	public String toString() {
		return data().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining(",", "{", "}"));
	}

	@Override
	public void marshal(Octets os) {
		// Needs the key and value writers, so only the three-argument form is usable.
		throw new UnsupportedOperationException();
	}

	@Override
	public void unmarshal(Octets os) throws MarshalException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void marshal(Octets os, MarshalValue<K> marshalKey, MarshalValue<V> marshalValue) {
		// Compact entry count first, then each key followed by its value.
		os.writeCompactUint(map.size());
		for (Entry<K, V> e : map.entrySet()) {
			marshalKey.marshal(os, e.getKey());
			marshalValue.marshal(os, e.getValue());
		}
	}

	@Override
	public void unmarshal(Octets os, UnmarshalValue<K> unmarshalKey, UnmarshalValue<V> unmarshalValue)
			throws MarshalException {
		for (int n = os.readCompactUint(); n > 0; n--) {
			// Unmarshal builds the committed map directly, outside any transaction, and adds to
			// whatever entries it already holds.
			map = map.plus(unmarshalKey.unmarshal(os), unmarshalValue.unmarshal(os));
		}
	}

	/**
	 * Inside a transaction that has already changed this bean, reads see the staged map; otherwise
	 * they see the committed one.
	 */
	protected PMap<K, V> data() {
		Transaction txn = Transaction.get();
		if (txn == null)
			return map;
		@SuppressWarnings("unchecked")
		Log<K, V> log = (Log<K, V>) txn.getField(objectId);
		return log != null ? log.value : map;
	}

	/**
	 * Same bookkeeping as XList1: -1 until the first change in this transaction.
	 */
	protected int getModCount() {
		Transaction txn = Transaction.get();
		if (txn != null) {
			@SuppressWarnings("unchecked")
			Log<K, V> log = (Log<K, V>) txn.getField(objectId);
			if (log != null) {
				return log.modCount;
			}
		}
		// Returns -1 with no transaction or before the first change; the first change stages count
		// 0.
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
	public boolean containsKey(Object key) {
		return data().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return data().containsValue(value);
	}

	@Override
	public V get(Object key) {
		return data().get(key);
	}

	@Override
	public V put(K key, V value) {
		if (key == null || value == null)
			throw new XError("map put null");
		// Needs a current transaction; mutators stage changes there and never write map.
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<K, V> log = (Log<K, V>) txn.getField(objectId);
		PMap<K, V> oldv = log != null ? log.value : map;
		// Counts run 0, 1, 2 for a put, a put and a remove in one transaction. The bump lands on
		// the old log, so open iterators see it at once.
		int modCount = log != null ? ++log.modCount : 0;
		// Each change replaces the log, so the latest staged map is the one that commits.
		txn.putField(objectId, new Log<>(this, oldv.plus(key, value), modCount));
		// The previous value comes from the map as it was before this change, and is null when the
		// key is new.
		return oldv.get(key);
	}

	@Override
	public V remove(Object key) {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<K, V> log = (Log<K, V>) txn.getField(objectId);
		PMap<K, V> oldv = log != null ? log.value : map;
		// With a log present the count is bumped even when the key is absent, so open iterators
		// then throw.
		int modCount = log != null ? ++log.modCount : 0;
		PMap<K, V> newv = oldv.minus(key);
		// minus returns the same instance when the key is absent.
		if (oldv != newv) {
			txn.putField(objectId, new Log<>(this, newv, modCount));
			return oldv.get(key);
		}
		return null;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Each entry is a separate put and bumps the count once.
		for (Entry<? extends K, ? extends V> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}

	@Override
	public void clear() {
		Transaction txn = Transaction.get();
		@SuppressWarnings("unchecked")
		Log<K, V> log = (Log<K, V>) txn.getField(objectId);
		PMap<K, V> oldv = log != null ? log.value : map;
		int modCount = log != null ? ++log.modCount : 0;
		// Clearing a map that is already empty stages nothing.
		if (!oldv.isEmpty()) {
			txn.putField(objectId, new Log<>(this, Empty.map(), modCount));
		}
	}

	/**
	 * Walks the map as it was when the iterator was made; remove goes through the map, so it is
	 * staged like any other change.
	 */
	private abstract class It<T> implements Iterator<T> {
		/**
		 * Iterates the persistent snapshot taken now. Later changes are not seen, only detected
		 * through the count.
		 */
		final Iterator<Entry<K, V>> it = data().entrySet().iterator();
		Entry<K, V> last;
		/**
		 * Taken at creation: -1 if this transaction has not changed the map yet, so any change
		 * after that makes next throw.
		 */
		int expectedModCount = getModCount();

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		Entry<K, V> nextEntry() {
			checkConcurrentModification();
			return last = it.next();
		}

		@Override
		public void remove() {
			if (last == null)
				throw new IllegalStateException();
			checkConcurrentModification();
			// Goes through the outer remove, so XMap2 also sets the removed value's root to 0.
			XMap1.this.remove(last.getKey());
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
	public Set<K> keySet() {
		return new AbstractSet<K>() {
			@Override
			public Iterator<K> iterator() {
				return new It<K>() {
					@Override
					public K next() {
						return nextEntry().getKey();
					}
				};
			}

			@Override
			public int size() {
				return XMap1.this.size();
			}
		};
	}

	@Override
	public Collection<V> values() {
		return new AbstractCollection<V>() {
			@Override
			public Iterator<V> iterator() {
				return new It<V>() {
					@Override
					public V next() {
						return nextEntry().getValue();
					}
				};
			}

			@Override
			public int size() {
				return XMap1.this.size();
			}
		};
	}

	/**
	 * Entries are read-only; a value is changed through put.
	 */
	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<Entry<K, V>>() {
			@Override
			public Iterator<Entry<K, V>> iterator() {
				return new It<Entry<K, V>>() {
					@Override
					public Entry<K, V> next() {
						return nextEntry();
					}
				};
			}

			@Override
			public int size() {
				return XMap1.this.size();
			}
		};
	}

	@Override
	public void setChildrenRootInTxn(Transaction txn, long root) {
	}

	@Override
	public void applyChildrenRootInTxn(long root) {
	}

	/**
	 * One per bean per transaction; commit publishes the staged map into the bean.
	 */
	protected static class Log<K, V> extends FieldLog<XMap1<K, V>> {
		final PMap<K, V> value;
		/**
		 * Not final: the next change in the same transaction bumps it in place before replacing
		 * this log.
		 */
		int modCount;

		Log(XMap1<K, V> self, PMap<K, V> value, int modCount) {
			super(self);
			this.value = value;
			this.modCount = modCount;
		}

		@Override
		public void commit() {
			// The only point where a staged map becomes visible outside its transaction.
			bean.map = value;
		}
	}
}
