/*
 * Base for transactional units of work: process() runs inside this thread's single reused
 * Transaction. With no current transaction, a call becomes a top-level run that begins the
 * transaction, retries process on conflicts or errors, commits or rolls back, and then ends it. A
 * call made inside a running transaction becomes a nested step on that same transaction, with no
 * retry. Static counters track top-level runs and total attempts.
 */
package xdb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Procedure implements Runnable {
	private static final AtomicLong taskNum = new AtomicLong();
	private static final AtomicLong doNum = new AtomicLong();
	/**
	 * One Transaction object per thread, reused by every procedure run there.
	 */
	private static final ThreadLocal<Transaction> txns = ThreadLocal.withInitial(Transaction::new);
	private Transaction txn;

	public static long getTaskNum() {
		return taskNum.get();
	}

	public static long getDoNum() {
		return doNum.get();
	}

	protected abstract boolean process();

	public final boolean call() {
		Transaction transaction = Transaction.get();
		// Refuses to nest into a transaction that has committed but not yet ended.
		if (transaction != null && transaction.isCommitted()) {
			throw new RuntimeException("transaction committed but not end!!!");
		}
		txn = txns.get();
		// A current transaction means a procedure is already running on this thread, so this one
		// joins it instead of starting a new one.
		return transaction != null ? subCall(txn) : topCall(txn);
	}

	public void execute() {
		execute(XdbExecutor.getInstance());
	}

	public void execute(ExecutorService executor) {
		executor.execute(this);
	}

	public Transaction getTxn() {
		return txn;
	}

	public void runSucc(Runnable task) {
		txn.addSuccTask(task);
	}

	public void runFail(Runnable task) {
		txn.addFailTask(task);
	}

	@Override
	public final void run() {
		call();
	}

	public static void run(Runnable task) {
		new Procedure() {
			@Override
			protected boolean process() {
				task.run();
				return true;
			}
		}.run();
	}

	private boolean topCall(Transaction txn) {
		if (Transaction.isAfterTxn()) {
			throw new IllegalStateException("当前正在执行事务后置任务，不能新开事务");
		}
		taskNum.incrementAndGet();
		Transaction.set(txn);
		txn.begin();
		int count = 0;
		int txnResult = 0;
		try {
			while (true) {
				try {
					txnResult = 0;
					count++;
					txn.prepare();
					if (process()) {
						// Commits only if the check passes; otherwise execution falls through to
						// the rollback below and the loop calls process again.
						if (txn.lockAndCheckNotConflict(true)) {
							txnResult = 1;
							txn.commit();
							Trace.debug("Procedure:{}. run:{} succ", getClass().getName(), count);
							return true;
						}
					} else {
						// A false result is checked too, so a failure reported on conflicting data
						// is retried instead of returned.
						if (txn.lockAndCheckNotConflict(false)) {
							txnResult = 2;
							txn.rollback(false);
							Trace.info("Procedure:{}. run:{} return fail", getClass().getName(), count);
							return false;
						}
					}
					Trace.info("Procedure:{}. lockAndCheckNoConflict fail, run:{}", getClass().getName(), count);
					// Reached only when the check failed; the loop then starts a new attempt.
					txn.rollback(true);
				} catch (Throwable t) {
					Trace.error("Procedure:" + getClass().getName() + " error. run:{}", count, t);
					t.printStackTrace();
					// An exception is treated like a false result: it ends the run only if the
					// check passes, and otherwise the attempt is retried.
					if (txn.lockAndCheckNotConflict(false)) {
						txnResult = 2;
						txn.rollback(false);
						return false;
					}
					txn.rollback(true);
				}
			}
		} finally {
			// txnResult tells end how the run finished: 1 committed, 2 rolled back as a failure, 0
			// if an exception escaped the loop.
			txn.end(txnResult);
			// count includes retries, so doNum divided by taskNum gives attempts per top-level
			// run.
			doNum.addAndGet(count);
		}
	}

	/**
	 * Nested step: there is no retry or conflict check here, and exceptions are swallowed and
	 * turned into false after a rollback.
	 */
	private boolean subCall(Transaction txn) {
		try {
			txn.prepare();
			if (process()) {
				txn.commit();
				return true;
			}
			txn.rollback(false);
			return false;
		} catch (Throwable t) {
			Trace.error("Procedure:" + getClass().getName() + ". exception:", t);
			txn.rollback(false);
			return false;
		}
	}

    public String getName(){
        return getClass().getName();
    }

	@FunctionalInterface
	public interface MetricsProxy {
        void metric(String name, long cost, long times);
	}
}
