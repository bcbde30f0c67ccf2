/*
 * Tests event dispatch, the task queue and directory creation. EventMgr's registry is static, so
 * each test fires event classes of its own, and listeners left by one test never reach another's
 * counts.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.event.Event;
import common.event.EventMgr;
import common.event.Listener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonTest {
    static class Hit extends Event {
    }

    static class Miss extends Event {
    }

    static class Burst extends Event {
    }

    /**
     * Registered whole through registerModule; the test expects onHit to receive each Hit and
     * notAHandler, whose parameter is not an event, never to be called, so got holds only "hit"
     * entries.
     */
    static class Module {
        final List<String> got = new ArrayList<>();

        void onHit(Hit e) {
            got.add("hit");
        }

        void notAHandler(String s) {
            got.add(s);
        }
    }

    @Test
    void eventsReachTheirListenersUntilUnregistered() {
        List<String> got = new ArrayList<>();
        Listener<Hit> l = new Listener<Hit>() {
            @Override
            public void trigger(Hit evt) {
                got.add("listener");
            }
        };
        EventMgr.register(Hit.class, l);
        Module m = new Module();
        EventMgr.registerModule(m);

        // Miss has no listener or module handler, so triggering it must add nothing to either
        // list.
        new Hit().trigger();
        new Miss().trigger();
        assertEquals(List.of("listener"), got);
        assertEquals(List.of("hit"), m.got);

        // Unregistering stops only that listener: the module's onHit still fires, so m.got grows
        // to two entries while got stays at one.
        EventMgr.unregister(Hit.class, l);
        new Hit().trigger();
        assertEquals(List.of("listener"), got);
        assertEquals(List.of("hit", "hit"), m.got);
    }

    @Test
    void unregisteringWhileAnotherThreadRegistersLosesNoListener() throws Exception {
        // With n = 2000, each listener from the other thread adds 1 and passing, if still
        // registered, adds n: a lost registration gives 1999, a surviving passing gives 4000, and
        // only a correct registry gives exactly 2000.
        AtomicInteger calls = new AtomicInteger();
        int n = 2000;
        Thread registering = new Thread(() -> {
            for (int i = 0; i < n; i++) {
                EventMgr.register(Burst.class, new Listener<Burst>() {
                    @Override
                    public void trigger(Burst evt) {
                        calls.incrementAndGet();
                    }
                });
            }
        });
        Listener<Burst> passing = new Listener<Burst>() {
            @Override
            public void trigger(Burst evt) {
                calls.addAndGet(n);
            }
        };
        registering.start();
        for (int i = 0; i < n; i++) {
            EventMgr.register(Burst.class, passing);
            EventMgr.unregister(Burst.class, passing);
        }
        registering.join();
        new Burst().trigger();
        assertEquals(n, calls.get());
    }

    @Test
    void taskQueueRunsTasksOneAtATimeInOrder() throws Exception {
        // Four pool threads could run tasks at once, so any count in overlaps would show the queue
        // letting two tasks run together.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        TaskQueue q = new TaskQueue(pool);
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(200);
        for (int i = 0; i < 200; i++) {
            int n = i;
            q.add(() -> {
                if (running.incrementAndGet() > 1) {
                    overlaps.incrementAndGet();
                }
                order.add(n);
                running.decrementAndGet();
                // The latch counts down before task 3 throws, so the wait ends only if every later
                // task still runs after the failure.
                done.countDown();
                if (n == 3) {
                    throw new IllegalStateException("a failing task does not stop the queue");
                }
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        pool.shutdown();
        assertEquals(0, overlaps.get());
        assertEquals(200, order.size());
        // Strictly rising values mean the 200 tasks ran in the order they were added.
        for (int i = 1; i < order.size(); i++) {
            assertTrue(order.get(i - 1) < order.get(i));
        }
    }

    @Test
    void makeDirectoriesCreatesAndRefusesAFile(@TempDir Path dir) throws Exception {
        String nested = dir.resolve("a/b").toString();
        IOUtils.makeDirectories(nested);
        // A second call on a directory that already exists must not throw.
        IOUtils.makeDirectories(nested);
        assertTrue(new File(nested).isDirectory());
        Path file = Files.createFile(dir.resolve("f"));
        // A path that names a plain file is refused with XError.
        assertThrows(XError.class, () -> IOUtils.makeDirectories(file.toString()));
    }
}
