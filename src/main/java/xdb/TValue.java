/*
 * Cached record for one table key, holding the current data, the last saved origin, access time,
 * version and dirty flag, plus lock-pool ids derived from its uid. The fields are volatile, so a
 * write by one thread is visible to reads by others.
 */
package xdb;

public final class TValue {
    private final int readLockid;
    private final int writeLockid;
    private final Table<?> table;
    private final Object keyObject;
    private volatile Bean<?> origin;
    private volatile Bean<?> data;
    private volatile long accessTime;
    /**
     * TableLong.get busy-waits while this value is negative.
     */
    private volatile long version;
    private volatile boolean dirty;

    public TValue(Table<?> table, long uid, Object keyObject, Bean<?> data, long accessTime, long version) {
        this.table = table;
        // Lock ids come from the uid rather than the raw key, so the same key in different tables
        // hashes separately.
        this.readLockid = LockPool.getReadLockId(uid);
        this.writeLockid = LockPool.getWriteLockId(uid);
        this.keyObject = keyObject;
        // Starts with origin and data pointing at the same bean.
        this.origin = this.data = data;
        this.accessTime = accessTime;
        this.version = version;
    }

    public Table<?> getTable() {
        return table;
    }

    public Bean<?> getOrigin() {
        return origin;
    }

    public Bean<?> getData() {
        return data;
    }

    public void setData(Bean data) {
        this.data = data;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public Object getKeyObject() {
        return keyObject;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty() {
        this.dirty = true;
    }

    public void saveAndClearDirty() {
        dirty = false;
        // After saving, the current data becomes the new origin.
        origin = data;
    }

    public int getReadLockid() {
        return readLockid;
    }

    public int getWriteLockid() {
        return writeLockid;
    }

    /**
     * true gives the even write-lock id, false the odd read-lock id.
     */
    public int getLockid(boolean write) {
        return write ? writeLockid : readLockid;
    }

    @Override
    public String toString() {
        return "TValue{" +
                "table=" + table +
                ", keyObject=" + keyObject +
                ", origin=" + origin +
                ", data=" + data +
                ", accessTime=" + accessTime +
                ", version=" + version +
                ", dirty=" + dirty +
                '}';
    }
}
