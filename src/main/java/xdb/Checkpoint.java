/*
 * Background thread that calls checkpoint and then shrink on the Xdb instance once per configured
 * period in seconds, polling once a second, and once more on exit.
 */
package xdb;

public class Checkpoint extends Thread {
	private volatile boolean closed = false;

	@Override
	public void run() {
		Xdb db = Xdb.getInstance();
		final long checkpointInterval = db.getConf().getCheckpointPeriod() * 1000L;
		long nextCheckpointTime = System.currentTimeMillis() + checkpointInterval;
		while (!closed) {
			if (System.currentTimeMillis() >= nextCheckpointTime) {
				db.checkpoint();
				db.shrink();
				nextCheckpointTime = System.currentTimeMillis() + checkpointInterval;
			}
			try {
				// The one-second sleep bounds how long close waits for the loop to notice the
				// flag.
				sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		db.checkpoint();
		db.shrink();
	}

	public void close() {
		closed = true;
		// Retries join until it succeeds, so close returns only after the final checkpoint and
		// shrink have run.
		while (true) {
			try {
				join();
				break;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
