/*
 * Snapshot of a key's value as a transaction first saw it, with that version.
 */
package xdb;

public class OriginLog {
    public final TValue value;
    public final Bean<?> origin;
    public final long clock;
    public boolean dirty;

    public OriginLog(TValue value, Bean<?> origin, long clock) {
        this.value = value;
        this.origin = origin;
        this.clock = clock;
        this.dirty = false;
    }
}
