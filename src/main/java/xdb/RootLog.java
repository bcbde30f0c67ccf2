/*
 * Staged root change for a bean; commit writes the new root into the bean directly.
 */
package xdb;

public class RootLog extends AbstractLog {
    public final Bean<?> data;
    public final long key;

    public RootLog(Bean<?> data, long key) {
        this.data = data;
        this.key = key;
    }


    @Override
    public void commit()
    {
        Bean.Helper.setRootDirectly(data, key);
    }
}
