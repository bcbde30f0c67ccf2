/*
 * Tracks one thread's nested transaction: origin logs per record key, data and field logs per
 * save-point level, success and failure tasks, and the record locks held. Levels open with prepare
 * and close with commit or rollback, and each nested level parks its parent's maps in a save point
 * so lookups can search from the innermost level outward. Before the outermost commit,
 * lockAndCheckNotConflict picks the written records, takes their locks in ascending id order and
 * checks that no record's version moved. The outermost commit applies every log, stamps one new
 * version and queues persistent values in a shared dirty registry that checkpoints drain. end then
 * releases the locks and runs the tasks.
 */
package xdb;

import common.Utils;
import common.collection.Long2ObjectNotRemoveHashMap;
import common.collection.ObjectList;

import io.netty.util.internal.ConcurrentSet;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public final class Transaction
{
    /**
     * Sparse sizing used only for origins and the first-level maps; maps made for nested levels
     * use the no-argument constructor.
     */
    private static final float DEFAULT_HASH_LOAD_FACTOR = 0.25f;
    private static final int DEFAULT_HASH_SIZE = 1000;
    private static final ThreadLocal<Transaction> threadLocalTxns = new ThreadLocal<>();
    /**
     * Bounds savePoints: prepare allows ten open levels and throws on the eleventh.
     */
    private static final int MAX_TRANSACTION_DEPTH = 10;

    /**
     * Keyed by record key and shared by all levels: rolling back a nested level keeps its entries,
     * and only a depth-1 rollback or the outermost commit clears them.
     */
    private final Long2ObjectNotRemoveHashMap<OriginLog> origins = new Long2ObjectNotRemoveHashMap<>(DEFAULT_HASH_SIZE, DEFAULT_HASH_LOAD_FACTOR);
    /**
     * savePoints[i] holds the maps of level i+1 while a deeper level is open; level 1 never needs
     * a slot of its own.
     */
    private final SavePoint[] savePoints = new SavePoint[MAX_TRANSACTION_DEPTH];
    private static final ThreadLocal<Boolean> afterTxns = new ThreadLocal<>();
    /**
     * Lock ids currently held; the sorted set makes end and the lock pass walk them in ascending
     * order.
     */
    private final Set<Integer> locks = new TreeSet<>();
    /**
     * Scratch set for one lockAndCheckNotConflict call, empty between calls.
     */
    private final Set<Integer> curLocks = new TreeSet<>();
    /**
     * Root logs gathered during the outermost commit so they commit after every field log.
     */
    private final ObjectList<AbstractLog> roots = new ObjectList<>();
    /**
     * Origins that lockAndCheckNotConflict(true) found written; the outermost commit bumps
     * versions only for these.
     */
    private final ObjectList<OriginLog> writes = new ObjectList<>();
    private int depth = 0;
    /**
     * Current level's maps, swapped with save-point maps as levels open and close.
     */
    private Long2ObjectNotRemoveHashMap<DataLog> datas = new Long2ObjectNotRemoveHashMap<>(DEFAULT_HASH_SIZE, DEFAULT_HASH_LOAD_FACTOR);
    private Long2ObjectNotRemoveHashMap<AbstractLog> fields = new Long2ObjectNotRemoveHashMap<>(DEFAULT_HASH_SIZE, DEFAULT_HASH_LOAD_FACTOR);
    private ObjectList<Task> tasks = new ObjectList<>();

    private boolean committed = false;

    /**
     * Every lock id taken since begin, including ones later released and retaken; reset only in
     * end.
     */
    public final Set<Integer> relateLocks = new HashSet<>();
    /**
     * Counts each acquisition, so a lock released and retaken counts twice.
     */
    public int reqLockCount = 0;


    /**
     * Reads the thread's own field for an XdbThread and the thread-local otherwise; null when no
     * transaction is set.
     */
    public static Transaction get()
    {
        Thread t = Thread.currentThread();
        if (t instanceof XdbThread)
            return ((XdbThread)t).getTxn();
        return threadLocalTxns.get();
    }

    static void set(Transaction txn)
    {
        Thread t = Thread.currentThread();
        if (t instanceof XdbThread)
            ((XdbThread)t).setTxn(txn);
        else
            threadLocalTxns.set(txn);
    }

    static void remove()
    {
        Thread t = Thread.currentThread();
        if (t instanceof XdbThread)
            ((XdbThread)t).setTxn(null);
        else
            threadLocalTxns.remove();
    }

    static void setAfterTxn(boolean afterTxn)
    {
        Thread t = Thread.currentThread();
        if (t instanceof XdbThread)
            ((XdbThread)t).setAfterTxn(afterTxn);
        else
            afterTxns.set(afterTxn);
    }

    /**
     * A missing thread-local value counts as false.
     */
    static boolean isAfterTxn()
    {
        Thread t = Thread.currentThread();
        if (t instanceof XdbThread)
            return ((XdbThread)t).isAfterTxn();
        Boolean afterTxn = afterTxns.get();
        return afterTxn != null && afterTxn;
    }

    /**
     * Runs only tasks flagged for failure; a throwing task is logged and the rest still run.
     */
    private static void runFailTasks(List<Task> tasks)
    {
        for (Task task : tasks) {
            if (task.runWhileFail())
                try {
                    task.task.run();
                }
                catch (Throwable e) {
                    Trace.error("Transaction run task:" + task.task, e);
                }
        }
    }

    OriginLog getOrigin(long key)
    {
        return origins.get(key);
    }

    void putOrigin(long key, xdb.OriginLog origin)
    {
        origins.put(key, origin);
    }

    /**
     * Searches the current level, then parent levels from innermost outward, so the nearest
     * level's log wins. At depth 3 it checks datas, then savePoints[1] (level 2), then
     * savePoints[0] (level 1).
     */
    DataLog getData(long key)
    {
        DataLog data = datas.get(key);
        if (data != null)
            return data;

        for (int i = depth - 2; i >= 0; i--) {
            SavePoint cp = savePoints[i];
            DataLog d = cp.datas.get(key);
            if (d != null)
                return d;
        }
        return null;
    }

    void putData(long key, xdb.DataLog data)
    {
        datas.put(key, data);
    }

    /**
     * Same inward-to-outward search as getData, over field logs; the cast to T is unchecked.
     */
    public <T extends FieldLog> T getField(long key)
    {
        AbstractLog log = fields.get(key);
        if (log != null)
            return (T)log;

        for (int i = depth - 2; i >= 0; i--) {
            SavePoint cp = savePoints[i];
            AbstractLog f = cp.fields.get(key);
            if (f != null)
                return (T)f;
        }
        return null;
    }

    /**
     * Looks only at the current level and ignores logs held by parent levels.
     */
    public <T extends FieldLog> T getFieldAtCurrentSavePoint(long key)
    {
        return (T) fields.get(key);
    }

    public void putField(long key, FieldLog<?> log)
    {
        fields.put(key, log);
    }

    /**
     * Root logs share the fields map with field logs, keyed by object id, and use the same level
     * search.
     */
    RootLog getRoot(long objectId)
    {
        AbstractLog log = fields.get(objectId);
        if (log != null)
            return (RootLog)log;

        for (int i = depth - 2; i >= 0; i--) {
            SavePoint cp = savePoints[i];
            AbstractLog r = cp.fields.get(objectId);
            if (r != null)
                return (RootLog)r;
        }
        return null;
    }

    void putRoot(long objectId, xdb.RootLog log)
    {
        fields.put(objectId, log);
    }

    /**
     * Requires a fresh transaction: no open level and no held locks.
     */
    void begin()
    {
        assert depth == 0;
        assert locks.isEmpty();
        committed = false;
    }

    /**
     * Requires every level closed. Locks are released and the thread's transaction is unset before
     * tasks run, so tasks run outside this transaction with the after-transaction flag set. Result
     * 1 runs success tasks, 2 runs failure tasks, and any other value drops them unrun.
     */
    void end(int txnResult)
    {
        assert depth == 0;
        assert datas.isEmpty();
        assert fields.isEmpty();
        assert roots.isEmpty();

        // An unlock failure is logged and the remaining locks are still released.
        for (int lockId : locks) {
            try {
                LockPool.getLockById(lockId).unlock();
            } catch (Exception e) {
                Trace.warn("unlock lock {} error!!" , e);
            }
        }

        locks.clear();
        relateLocks.clear();
        reqLockCount = 0;

        remove();

        setAfterTxn(true);
        try {
            if (txnResult == 1) {
                runSuccTasks(tasks);
            } else if (txnResult == 2) {
                runFailTasks(tasks);
            }

            tasks.clear();

        } finally {
            setAfterTxn(false);
        }
    }

    /**
     * Opens a level. At depth 0 it resets the current maps and tasks; deeper, it parks them in
     * savePoints[depth - 1] and starts empty ones, so the new level's logs stay apart from the
     * parent's until commit merges them.
     */
    void prepare()
    {
        if (depth == 0) {
            assert origins.isEmpty();
            assert datas.isEmpty();
            assert fields.isEmpty();
            assert roots.isEmpty();

            datas.clear();
            fields.clear();
            roots.clear();

            tasks.clear();
        } else {
            assert savePoints[depth - 1] == null;
            savePoints[depth - 1] = new SavePoint(datas, fields, tasks);

            datas = new Long2ObjectNotRemoveHashMap<>();
            fields = new Long2ObjectNotRemoveHashMap<>();
            tasks = new ObjectList<>();
        }
        ++depth;

        // Checked after the level is pushed: entering from depth 10 stores savePoints[9], raises
        // depth to 11 and then throws.
        if (depth - 1 >= MAX_TRANSACTION_DEPTH)
            throw new ArrayIndexOutOfBoundsException(depth - 1);
    }

    /**
     * Closes the current level: the outermost one applies all logs, a nested one merges into its
     * parent.
     */
    void commit()
    {
        assert depth > 0;
        --depth;

        if (depth == 0) {
            // Data logs commit first, then field logs, then root logs, which are deferred into
            // roots so every field log has committed before any root does.
            for (Iterator<DataLog> iterator = datas.values().iterator(); iterator.hasNext(); ) {
                DataLog d = iterator.next();
                d.commit();
            }
            datas.clear();

            for (Iterator<AbstractLog> iterator = fields.values().iterator(); iterator.hasNext(); ) {
                AbstractLog f = iterator.next();
                if (f.isFieldLog())
                    f.commit();
                else
                    roots.add(f);
            }
            fields.clear();

            for(ObjectListIterator<AbstractLog> iterator = roots.iterator(); iterator.hasNext();){
                AbstractLog r = iterator.next();
                r.commit();
            }
            roots.clear();

            // One clock value stamps every written record, so all writes of this commit share a
            // version that other transactions' conflict checks compare against.
            long newVersion = Table.nextClock();
            for(ObjectListIterator<OriginLog> iterator = writes.iterator(); iterator.hasNext();){
                OriginLog log = iterator.next();
                TValue tvalue = log.value;
                tvalue.setVersion(newVersion);
                // Only persistent tables feed the checkpoint; a value with neither origin nor data
                // is marked dirty but not queued.
                if (tvalue.getTable().isPersistent()) {
                    if (tvalue.getOrigin() != null || tvalue.getData() != null) {
                        addDirty(tvalue);
                    }
                    tvalue.setDirty();
                }
            }
            writes.clear();
            origins.clear();
            committed = true;
            assert origins.isEmpty();
        } else {
            // Merges this level into its parent: putAll lets this level's logs replace the
            // parent's for the same key, and this level's tasks are appended after the parent's.
            SavePoint cp = savePoints[depth - 1];
            savePoints[depth - 1] = null;
            cp.datas.putAll(datas);
            cp.fields.putAll(fields);

            datas = cp.datas;
            fields = cp.fields;

            cp.tasks.addAll(tasks);
            tasks = cp.tasks;
        }
    }

    public boolean isCommitted()
    {
        return committed;
    }

    /**
     * This transaction's queued values, registered in allTxnDirties by addDirty until the next
     * drain.
     */
    private final Set<TValue> dirties = new ConcurrentSet<>();
    /**
     * Registry of pending dirty sets per transaction; cacheAllTxnDirties below is the one set
     * every drain refills and returns.
     */
    private static final Map<Transaction,Set<TValue>> allTxnDirties = new ConcurrentHashMap<>();
    private static final Set<TValue> cacheAllTxnDirties = new ConcurrentSet<>();
    /**
     * Drains every registered set into one shared set and returns it. The next call clears that
     * set, so a caller must finish with it first. A value queued by two transactions appears once,
     * and the repeat is logged.
     */
    public static Set<TValue> getAllTxnDirties()
    {
        cacheAllTxnDirties.clear();
        Iterator<Map.Entry<Transaction,Set<TValue>>> it = allTxnDirties.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<Transaction,Set<TValue>> entry = it.next();
            // The entry goes before its values are taken, so a value added meanwhile either is
            // taken here or registers the set again.
            it.remove();
            Iterator<TValue> iterator = entry.getValue().iterator();
            while (iterator.hasNext()){
                TValue value = iterator.next();
                boolean add = cacheAllTxnDirties.add(value);
                iterator.remove();
                if (!add){
                    Trace.debug("xdb:cache replace dirty key:{} value:{}", value.getKeyObject(), value);
                }
            }
        }
        return cacheAllTxnDirties;
    }

    private void addDirty(TValue value)
    {
        boolean added = dirties.add(value);
        // The dirty set is registered per transaction only while absent. Draining removes the map
        // entry before the set's contents, so this registers it again when it was drained.
        allTxnDirties.putIfAbsent(this, dirties);

        Trace.debug("xdb:add dirty key:{} value:{}, replaced {}", value.getKeyObject(), value, !added);
    }

    /**
     * Discards the current level. At depth 1 all logs and origins go; failure tasks run and are
     * dropped only when bRetry is set, otherwise they stay for end. Deeper, the parent's maps
     * return from savePoints[depth - 2], this level's failure tasks run at once, and its success
     * tasks are lost.
     */
    void rollback(boolean bRetry)
    {
        assert depth > 0;

        if (depth == 1) {
            datas.clear();
            fields.clear();
            roots.clear();
            writes.clear();
            origins.clear();

            if (bRetry) {
                runFailTasks(tasks);
                tasks.clear();
            }
        } else {
            final SavePoint cp = savePoints[depth - 2];
            savePoints[depth - 2] = null;
            datas = cp.datas;
            fields = cp.fields;

            runFailTasks(tasks);
            tasks = cp.tasks;
        }

        --depth;
    }

    /**
     * Reference comparison: a data log holding the origin's own bean object counts as unchanged.
     */
    private boolean isNotSameRawBean(Bean<?> origin, Bean<?> data)
    {
        return origin != data;
    }

    /**
     * With commit true, collects the written records first; with commit false, requests every lock
     * as for an unwritten record. Then locks the needed ids and returns false if any record's
     * version differs from its origin's clock.
     */
    boolean lockAndCheckNotConflict(boolean commit)
    {
        writes.clear();

        if (commit) {

        // A record counts as written when its data bean is not the original object; every data key
        // must have an origin entry.
        for (Long2ObjectMap.Entry<xdb.DataLog> e : datas.long2ObjectEntrySet()) {
            final xdb.OriginLog log = origins.get(e.getLongKey());
            if (isNotSameRawBean(log.origin, e.getValue().data)) {
                log.dirty = true;
                writes.add(log);
            }
        }

        // A field change marks its root record written, and the dirty flag keeps a root from
        // entering writes twice. A root of 0 names no record and is skipped.
        for (Iterator<AbstractLog> iterator = fields.values().iterator(); iterator.hasNext(); ) {
            final xdb.AbstractLog fieldLog = iterator.next();
            long root = fieldLog.getRootDirectly();
            if (root == 0)
                continue;
            final xdb.OriginLog log = origins.get(root);
            if (log == null) {
                Trace.error("there is no filed(root {},{}) in origins", root, fieldLog.toString());
            }
            if (!log.dirty) {
                log.dirty = true;
                writes.add(log);
            }
        }

        } else {
            // Clearing every dirty flag makes each lock id below be chosen as for an unwritten
            // record.
            origins.forEach((k, v) -> v.dirty = false);
        }

        long now = System.currentTimeMillis();
        assert curLocks.isEmpty();
        // curLocks is sorted, so the needed ids come out ascending; each touched record's access
        // time is refreshed here.
        for (Iterator<OriginLog> iterator = origins.values().iterator(); iterator.hasNext(); ) {
            OriginLog log = iterator.next();
            log.value.setAccessTime(now);
            curLocks.add(log.value.getLockid(log.dirty));
        }
        // Keeps only the longest ascending prefix of needed ids already held, releases every other
        // held lock, then takes the rest in ascending order. Holding {2,5,9} and needing {2,3,5}:
        // 2 is kept, 5 and 9 are released, then 3 and 5 are taken. No lock is thus taken while a
        // higher id is held.
        Set<Integer> reserved = new HashSet<>();
        for (Integer curLock : curLocks) {
            if (!locks.contains(curLock)) {
                break;
            }
            reserved.add(curLock);
        }
        Iterator<Integer> it1 = locks.iterator();
        while (it1.hasNext()) {
            Integer lockId = it1.next();
            if (!reserved.contains(lockId)) {
                LockPool.getLockById(lockId).unlock();
                it1.remove();
            }
        }
        curLocks.forEach(lockId -> {
            if (!locks.contains(lockId)) {
                Lock lockById = LockPool.getLockById(lockId);
                try {
                    // Waits without end, logging both stacks every 5 seconds. A failed acquisition
                    // is only logged, and the lock is then not recorded as held. An interrupt does
                    // not end the wait: the lock is still taken and the interrupt is kept.
                    while (!lockById.tryLock(5, TimeUnit.SECONDS)) {
                        ReadWriteLock baseLockById = LockPool.getBaseLockById(lockId);
                        Thread currentThread = Thread.currentThread();
                        try {
                            Thread lockOwner = (Thread) LockPool.getLockOwner.invoke(baseLockById);
                            if (lockOwner == null) {
                                Trace.error(" try lock time out , get lock owner fail , current {}", Utils.getThreadStackTrace(currentThread));
                                continue;
                            }
                            Trace.error(" try lock time out , lock owner {}, current {}", Utils.getThreadStackTrace(lockOwner), Utils.getThreadStackTrace(currentThread));
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            Trace.warn(" try lock time out , get LockOwner info failed , current {}", Utils.getThreadStackTrace(currentThread), e);
                        }
                    }
                } catch (InterruptedException e) {
                    lockById.lock();
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    Trace.warn("try lock {} error", lockId, e);
                    return;
                }
                locks.add(lockId);
                relateLocks.add(lockId);
                reqLockCount += 1;
            }
        });
        curLocks.clear();

        // All needed locks are held here, so a version differing from the origin's clock means
        // another commit has stamped the record since; one mismatch fails the whole check.
        for (Iterator<OriginLog> iterator = origins.values().iterator(); iterator.hasNext(); ) {
            final OriginLog log = iterator.next();
            if (log.clock != log.value.getVersion()) {
                Trace.error("lockAndCheckNotConflict {}, {} != {}, origin = {}, cur = {}", log.origin != null ? log.origin.getClass().getSimpleName() : null, log.clock, log.value.getVersion(), log.value.getOrigin(), log.value.getData(), new RuntimeException());
                return false;
            }
        }

        return true;
    }

    private void addTask(Task task)
    {
        tasks.add(task);
    }

    /**
     * Queued at the current level; runs from end only when the result is 1.
     */
    public void addSuccTask(Runnable task)
    {
        addTask(new SuccTask(task));
    }

    /**
     * Runs when end gets result 2, when a nested level rolls back, or on a depth-1 rollback with
     * bRetry.
     */
    public void addFailTask(Runnable task)
    {
        addTask(new FailTask(task));
    }

    /**
     * Counterpart of runFailTasks for success tasks; a throwing task is logged and the rest still
     * run.
     */
    private void runSuccTasks(List<Task> tasks)
    {
        for (Task task : tasks) {
            if (task.runWhileSucc()) {
                try {
                    task.task.run();
                }
                catch (Throwable e) {
                    Trace.error("Transaction2 run task:" + task.task, e);
                }
            }
        }
    }

    /**
     * A parent level's maps and tasks, parked while a child level is open.
     */
    private static final class SavePoint
    {
        final Long2ObjectNotRemoveHashMap<DataLog> datas;
        final Long2ObjectNotRemoveHashMap<AbstractLog> fields;
        final ObjectList<Task> tasks;

        SavePoint(Long2ObjectNotRemoveHashMap<DataLog> datas, Long2ObjectNotRemoveHashMap<AbstractLog> fields,
                  ObjectList<Task> tasks)
        {
            this.datas = datas;
            this.fields = fields;
            this.tasks = tasks;
        }
    }

    /**
     * Runnable with flags for whether it runs on success or on failure; SuccTask and FailTask each
     * pick exactly one.
     */
    private abstract static class Task
    {
        final Runnable task;

        private Task(Runnable task)
        {
            this.task = task;
        }

        abstract boolean runWhileSucc();

        abstract boolean runWhileFail();
    }

    private static class SuccTask extends xdb.Transaction.Task
    {
        public SuccTask(Runnable task)
        {
            super(task);
        }

        @Override
        boolean runWhileSucc()
        {
            return true;
        }

        @Override
        boolean runWhileFail()
        {
            return false;
        }
    }

    private static class FailTask extends xdb.Transaction.Task
    {
        public FailTask(Runnable task)
        {
            super(task);
        }

        @Override
        boolean runWhileSucc()
        {
            return false;
        }

        @Override
        boolean runWhileFail()
        {
            return true;
        }
    }
}
