/*
 * Base for transaction log entries; each subclass applies its change through commit.
 */
package xdb;

public abstract class AbstractLog {
	public boolean isFieldLog()
	{
		return false;
	}

	public long getRootDirectly()
	{
		return 0;
	}

	public abstract void commit();

}
