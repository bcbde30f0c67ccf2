/*
 * Base for marshalable beans that tracks which record root each bean belongs to. Each instance
 * gets a unique objectId. A root change is first staged in the transaction as a RootLog and later
 * written straight into _root_. Helper exposes the protected hooks and the private root field to
 * code in other classes.
 */
package xdb;

import common.marshal.IMarshal;
import common.marshal.Octets;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Bean<T extends Bean> implements IMarshal {
	private static final AtomicLong NEXT_OBJECT_ID = new AtomicLong();
	private static final int ROOT_ID_OFFSET = 1 << 15; // 32768
	private static final int BEAN_ID_RANGE = 1 << 16; // 65536
	/**
	 * IDs step by 65536, so their low 16 bits are zero and OR-ing ROOT_ID_OFFSET (32768) gives
	 * each bean its own transaction key. For example, the first bean has objectId 65536 and root
	 * key 98304.
	 */
	protected final long objectId = NEXT_OBJECT_ID.addAndGet(BEAN_ID_RANGE);
	private long _root_;

	protected int getBeanTypeId() {
		return 0;
	}

	// 其中root发生变化，则所有的child的root都要刷新
	protected abstract void setChildrenRootInTxn(Transaction txn, long root);

	protected abstract void applyChildrenRootInTxn(long root);

	public interface MarshalValue<V> {
		void marshal(Octets os, V value);
	}

	public interface UnmarshalValue<V> {
		V unmarshal(Octets os);
	}

	public static class Helper {
		public static int getBeanTypeId(Bean b) {
			return b.getBeanTypeId();
		}

		public static long getRootDirectly(Bean b) {
			return b._root_;
		}

		public static void setRootDirectly(Bean b, long root) {
			b._root_ = root;
		}

		public static long getRootInTxn(Bean b, Transaction txn) {
			RootLog log = txn.getRoot(b.objectId|ROOT_ID_OFFSET);
			return log != null ? log.key : b._root_;
		}

		public static void setRootInTxn(Bean b, Transaction txn, long newRoot) {
			long oldRoot = getRootInTxn(b, txn);
			// A bean moves only from root 0 to a nonzero root or back to 0; going straight from
			// one nonzero root to another throws, even when both are the same root.
			if (newRoot != 0 && oldRoot != 0)
				throw new RuntimeException("override root exception");
			if (oldRoot == newRoot)
				return;
			txn.putRoot(b.objectId|ROOT_ID_OFFSET, new RootLog(b, newRoot));
			// The new root is pushed to the children in the same transaction so the whole subtree
			// agrees.
			b.setChildrenRootInTxn(txn, newRoot);
		}

		public static void setChildrenRootInTxn(Bean b, Transaction txn, long root) {
			b.setChildrenRootInTxn(txn, root);
		}

		public static void applyChildrenRootInTxn(Bean b, long root) {
			b.applyChildrenRootInTxn(root);
		}

		public static void applyRootInTxn(Bean b, long root) {
			// Bypasses the transaction log; TableLong uses this to root a freshly loaded value at
			// once.
			setRootDirectly(b, root);
			applyChildrenRootInTxn(b, root);
		}
	}
}
