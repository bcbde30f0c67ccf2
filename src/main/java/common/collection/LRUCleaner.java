/*
 * Runs sweep jobs for Cleanable caches on one shared background thread. submit uses a caller-owned
 * AtomicInteger as a flag, so each flag has at most one sweep queued or running.
 */
package common.collection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class LRUCleaner {
    /**
     * With zero core threads and an unbounded queue, the pool runs at most one worker. That worker
     * exits after 60 idle seconds, and as a daemon it does not keep the JVM alive.
     */
    private final ExecutorService cleanerExecutor = new ThreadPoolExecutor(
            0,
            1,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "LRUCleanerThread");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY + 1);
                return t;
            }
    );

    private LRUCleaner() {

    }

    static void submit(AtomicInteger status, Cleanable c) {
        // only one sweep may be pending or running per status flag
        if (!status.compareAndSet(0, 1)) {
            return;
        }
        LRUCleaner.Singleton.instance.cleanerExecutor.submit(() -> {
            try {
                c.sweep();
            } finally {
                // Reset in finally so that a sweep which throws does not block later submits on
                // this flag.
                status.set(0);
            }
        });
    }

    interface Cleanable {
        void sweep();

        void sweep(int from, int to);
    }

    private static final class Singleton {
        private static final LRUCleaner instance = new LRUCleaner();
    }
}
