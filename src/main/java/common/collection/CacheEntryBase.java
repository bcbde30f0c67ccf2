/*
 * Cache entry holding a value, a volatile version and a plain versionCopy that lessThan compares.
 */
package common.collection;

abstract class CacheEntryBase<V> {
    protected long versionCopy;
    protected volatile long version;
    protected V value;

    final boolean lessThan(CacheEntryBase<?> that) {
        return this.versionCopy > that.versionCopy;
    }
}
