/*
 * Tests Procedure semantics on a shared xdb instance with temporary storage. Commit publishes
 * changes and runs success tasks, while returning false or throwing rolls back and runs fail
 * tasks. Nested procedures roll back only their own changes, and concurrent updates to one record
 * lose nothing. A commit waits for a record lock despite an interrupt, and LockPool loads in a
 * plain JVM.
 */
package xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xdb.Proc.call;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xbean.Item;
import xbean.Role;

class ProcedureTest {
    @TempDir
    static Path dbHome;

    private static final xtable.Role roles = xtable.Role.getTable();
    private static final xtable.Item items = xtable.Item.getTable();

    @BeforeAll
    static void start() throws Exception {
        TestXdb.start(TestXdb.conf(TestXdb.bdb(dbHome)));
    }

    @AfterAll
    static void stop() {
        Xdb.getInstance().stop();
    }

    private static Role role(String name) {
        Role r = new Role();
        r.setName(name);
        return r;
    }

    @Test
    void committedProcedurePutsGetsAndRemovesOnBothTablesAndRunsSuccessTasks() {
        AtomicInteger succ = new AtomicInteger();
        AtomicInteger fail = new AtomicInteger();
        assertTrue(call(() -> {
            roles.insert(1, role("a"));
            Item item = new Item();
            item.setCount(3);
            items.insert("a", item);
            // Success tasks run only after commit and fail tasks only after rollback, so exactly
            // one counter reaches 1.
            Transaction.get().addSuccTask(succ::incrementAndGet);
            Transaction.get().addFailTask(fail::incrementAndGet);
            return true;
        }));
        assertEquals(1, succ.get());
        assertEquals(0, fail.get());
        assertTrue(call(() -> {
            assertEquals("a", roles.get(1).getName());
            assertEquals(3, items.get("a").getCount());
            roles.delete(1);
            items.delete("a");
            return true;
        }));
        assertTrue(call(() -> {
            assertNull(roles.get(1));
            assertNull(items.get("a"));
            return true;
        }));
    }

    @Test
    void procedureReturningFalseOrThrowingChangesNothingAndRunsFailTasks() {
        assertTrue(call(() -> {
            roles.insert(2, role("before"));
            return true;
        }));
        // Covers both rollback causes, returning false and throwing. Each must undo the in-place
        // rename and both inserts, and run only the fail task.
        for (boolean raise : new boolean[] {false, true}) {
            AtomicInteger succ = new AtomicInteger();
            AtomicInteger fail = new AtomicInteger();
            assertFalse(call(() -> {
                roles.get(2).setName("after");
                roles.insert(3, role("new"));
                items.insert("b", new Item());
                Transaction.get().addSuccTask(succ::incrementAndGet);
                Transaction.get().addFailTask(fail::incrementAndGet);
                if (raise)
                    throw new IllegalStateException("raised by the test");
                return false;
            }));
            assertEquals(0, succ.get());
            assertEquals(1, fail.get());
            assertTrue(call(() -> {
                assertEquals("before", roles.get(2).getName());
                assertNull(roles.get(3));
                assertNull(items.get("b"));
                return true;
            }));
        }
    }

    @Test
    void nestedRollbackKeepsOuterChanges() {
        assertTrue(call(() -> {
            Role r = role("outer");
            roles.insert(4, r);
            // A nested call that succeeds keeps its change within the outer transaction, so score
            // 1 survives.
            assertTrue(call(() -> r.getScores().add(1)));
            // The failing nested call undoes only its own rename and score 2; the outer
            // transaction still sees "outer" and [1].
            assertFalse(call(() -> {
                r.setName("inner");
                r.getScores().add(2);
                return false;
            }));
            assertEquals("outer", r.getName());
            assertEquals(List.of(1), List.copyOf(r.getScores()));
            return true;
        }));
        assertTrue(call(() -> {
            assertEquals("outer", roles.get(4).getName());
            assertEquals(List.of(1), List.copyOf(roles.get(4).getScores()));
            return true;
        }));
    }

    @Test
    void concurrentAddsToOneRecordLoseNoUpdate() throws Exception {
        assertTrue(call(() -> {
            items.insert("c", new Item());
            return true;
        }));
        // Two workers each add 1 to the same count 500 times, so the final count must be exactly
        // 1000 if no update is lost.
        int n = 500;
        Runnable adds = () -> {
            for (int i = 0; i < n; i++) {
                call(() -> {
                    Item item = items.get("c");
                    item.setCount(item.getCount() + 1);
                    return true;
                });
            }
        };
        // Both workers run concurrently on XdbExecutor; get bounds the wait to 30 seconds.
        CompletableFuture.allOf(CompletableFuture.runAsync(adds, XdbExecutor.getInstance()),
                CompletableFuture.runAsync(adds, XdbExecutor.getInstance())).get(30, TimeUnit.SECONDS);
        assertTrue(call(() -> {
            assertEquals(2 * n, items.get("c").getCount());
            return true;
        }));
    }

    @Test
    void anInterruptedCommitStillWaitsForTheRecordLock() throws Exception {
        // cached first, so the interrupted thread does no storage I/O
        assertTrue(call(() -> roles.get(6) == null));
        // Holds the write lock that committing key 6 needs, found by the same uid-to-lock-id
        // mapping the table uses.
        Lock lock = LockPool.getLockById(LockPool.getWriteLockId(((Table<?>) roles).calcUid(6)));
        lock.lock();
        FutureTask<Boolean> commit = new FutureTask<>(() -> call(() -> {
            roles.put(6, role("locked"));
            return true;
        }) && Thread.currentThread().isInterrupted());
        Thread t = new Thread(commit);
        try {
            t.start();
            t.interrupt();
            // After half a second the commit must still be blocked on the held lock even though
            // its thread was interrupted.
            Thread.sleep(500);
            assertFalse(commit.isDone());
        } finally {
            // Releasing the lock lets the blocked commit finish, and get then checks its result.
            lock.unlock();
        }
        assertTrue(commit.get(10, TimeUnit.SECONDS));
    }

    /** Loads the lock pool in a JVM that does not open java.util.concurrent.locks. */
    public static class LockPoolWithoutOpens {
        public static void main(String[] args) throws Exception {
            // Loading the class runs its static initialisation; an exception there would make the
            // child exit with a nonzero code.
            Class.forName("xdb.LockPool");
        }
    }

    @Test
    void lockPoolLoadsWithoutTheLockPackageOpened() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child JVM uses the same classpath but none of this JVM's extra options; inheritIO
        // shows its output in the test log.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                LockPoolWithoutOpens.class.getName()).inheritIO().start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
