/*
 * Log entry tied to a bean field; it reports itself as a field log and reads the bean's root
 * directly.
 */
package xdb;

public abstract class FieldLog<T extends Bean> extends AbstractLog {
	protected final T bean;

	protected FieldLog(T bean) {
		this.bean = bean;
	}

	@Override
	public final long getRootDirectly()
	{
		return Bean.Helper.getRootDirectly(bean);
	}

	@Override
	public boolean isFieldLog() {
		return true;
	}

	@Override
	public abstract void commit();
}
