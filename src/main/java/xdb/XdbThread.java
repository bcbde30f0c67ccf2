/*
 * Thread that keeps its current transaction and after-transaction flag in plain fields, which
 * Transaction reads instead of its thread-locals.
 */
package xdb;

final public class XdbThread extends Thread
{
	private Transaction txn;
	private boolean afterTxn;

	public XdbThread(Runnable target, String name)
	{
		super(target, name);
	}

	public Transaction getTxn()
	{
		return txn;
	}

	public void setTxn(Transaction txn)
	{
		this.txn = txn;
	}

	public boolean isAfterTxn()
	{
		return afterTxn;
	}

	public XdbThread setAfterTxn(boolean afterTxn)
	{
		this.afterTxn = afterTxn;
		return this;
	}
}
