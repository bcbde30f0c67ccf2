package xdb;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The executor that procedures run on. Its threads are XdbThreads, which keep their transaction in
 * a field.
 */
public final class XdbExecutor extends ScheduledThreadPoolExecutor {
	private static final AtomicInteger threadCount = new AtomicInteger();
	/**
	 * One core thread per processor, made when the class loads.
	 */
	private static final XdbExecutor instance = new XdbExecutor(Runtime.getRuntime().availableProcessors());

	private XdbExecutor(int threadNum) {
		// Threads are numbered from 1 in creation order: xdb-1, xdb-2 and so on.
		super(threadNum, r -> new XdbThread(r, "xdb-" + threadCount.incrementAndGet()));
	}

	public static XdbExecutor getInstance() {
		return instance;
	}

	public void start() {
		prestartAllCoreThreads();
		Trace.info("XdbExecutor start. threads:{}", getCorePoolSize());
	}

	/**
	 * Lets the queued work finish, then ends the threads; returns once they have ended.
	 */
	public void stop() {
		shutdown();
		try {
			while (!awaitTermination(1, TimeUnit.SECONDS)) {
				Trace.info("XdbExecutor stop. waiting for {} tasks", getQueue().size());
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees it; stop then returns without
			// waiting any longer.
			Thread.currentThread().interrupt();
		}
		Trace.info("XdbExecutor stop.");
	}
}
