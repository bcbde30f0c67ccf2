/*
 * Log entry carrying a key's staged new value, or null for a removal.
 */
package xdb;

public abstract class DataLog extends AbstractLog {
    public final Bean<?> data;

    public DataLog(Bean<?> data) {
        this.data = data;
    }
}
