/*
 * Runs tasks one after another on a shared Executor, in the order they were added. add schedules
 * this queue only when no drain is in progress, so at most one run() is active per queue.
 */
package common;

import common.collection.ObjectList;

import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskQueue implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(TaskQueue.class);
    private final Executor executor;
    private ObjectList<Runnable> tasks = new ObjectList<>();
    private boolean isRunning;
    private ReentrantLock lock = new ReentrantLock();
    private ObjectList<Runnable> spareTasks = new ObjectList<>();

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    public void add(Runnable task) {
        lock.lock();
        try {
            tasks.add(task);
            if (!isRunning) {
                isRunning = true;
                this.executor.execute(this);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        for (; ; ) {
            ObjectList<Runnable> toRunTasks;
            this.lock.lock();
            toRunTasks = this.tasks;
            try {
                // isRunning is cleared under the same lock that add uses. A task added after this
                // check therefore starts a new drain instead of being left waiting.
                if (toRunTasks.isEmpty()) {
                    this.isRunning = false;
                    return;
                }

                assert this.spareTasks.isEmpty();
                // Swapping the lists lets add keep appending to the empty spare while this batch
                // runs outside the lock.
                this.tasks = this.spareTasks;
                this.spareTasks = toRunTasks;
            } finally {
                this.lock.unlock();
            }

            for (Runnable r : toRunTasks) {
                try {
                    r.run();
                } catch (Exception e) {
                    // A task that throws an Exception is logged, and the rest of the batch still
                    // runs.
                    logger.error("TaskQueue", e);
                }
            }

            // Emptying the batch lets it act as the spare on the next swap, which the assert
            // relies on.
            toRunTasks.clear();
        }
    }
}
