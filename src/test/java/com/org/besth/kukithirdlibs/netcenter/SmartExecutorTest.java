/*
 * Checks both SmartExecutor copies, each built with a single running slot, for two behaviours.
 * Tasks waiting for the slot must start in the order the schedule policy dictates. A task that
 * throws must still release the slot. runOrder and nextRunsAfterThrow take a plain Executor, so
 * the same helper drives the executors of both packages.
 */
package com.org.besth.kukithirdlibs.netcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Both packages carry their own SmartExecutor with the same scheduling rules; each runs the same
 * checks.
 */
public class SmartExecutorTest {

    /**
     * A core size of 1 lets only one task run at a time, so every later task waits in the queue,
     * where the policy decides its turn.
     */
    private static com.org.besth.kukithirdlibs.netcenter.netrequest.executor.SmartExecutor request(boolean fifo) {
        com.org.besth.kukithirdlibs.netcenter.netrequest.executor.SmartExecutor executor =
                com.org.besth.kukithirdlibs.netcenter.netrequest.executor.SmartExecutor.createWithCoreSize(1);
        executor.setSchedulePolicy(fifo
                ? com.org.besth.kukithirdlibs.netcenter.netrequest.executor.SchedulePolicy.FirstInFirstRun
                : com.org.besth.kukithirdlibs.netcenter.netrequest.executor.SchedulePolicy.LastInFirstRun);
        return executor;
    }

    private static com.org.besth.kukithirdlibs.netcenter.netloader.executor.SmartExecutor loader(boolean fifo) {
        com.org.besth.kukithirdlibs.netcenter.netloader.executor.SmartExecutor executor =
                com.org.besth.kukithirdlibs.netcenter.netloader.executor.SmartExecutor.createWithCoreSize(1);
        executor.setSchedulePolicy(fifo
                ? com.org.besth.kukithirdlibs.netcenter.netloader.executor.SchedulePolicy.FirstInFirstRun
                : com.org.besth.kukithirdlibs.netcenter.netloader.executor.SchedulePolicy.LastInFirstRun);
        return executor;
    }

    /**
     * Holds the only slot with a blocker, queues a, b and c, then frees the slot.
     */
    private static List<String> runOrder(Executor executor) throws InterruptedException {
        // release keeps the blocker holding the slot until all three tasks are queued; done is
        // counted down once by each of the three tasks.
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(3);
        // The list is synchronized because tasks add to it from the executor's thread while the
        // test thread reads it afterwards.
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the flag so the pool thread can still see that it was interrupted.
                Thread.currentThread().interrupt();
            }
        });
        for (final String name : new String[] {"a", "b", "c"}) {
            executor.execute(() -> {
                order.add(name);
                done.countDown();
            });
        }
        release.countDown();
        // Fails the test if the three tasks have not all run within 5 s, for example when the slot
        // never frees.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return order;
    }

    /**
     * With only one slot, a throwing task that never released it would leave ran unreleased, and
     * await would return false after 5 s.
     */
    private static boolean nextRunsAfterThrow(Executor executor) throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        executor.execute(() -> {
            throw new IllegalStateException("task fails on purpose");
        });
        executor.execute(ran::countDown);
        return ran.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void waitingTasksStartInPolicyOrder() throws Exception {
        assertEquals(Arrays.asList("a", "b", "c"), runOrder(request(true)));
        assertEquals(Arrays.asList("c", "b", "a"), runOrder(request(false)));
        assertEquals(Arrays.asList("a", "b", "c"), runOrder(loader(true)));
        assertEquals(Arrays.asList("c", "b", "a"), runOrder(loader(false)));
    }

    @Test
    public void throwingTaskFreesItsSlot() throws Exception {
        assertTrue(nextRunsAfterThrow(request(true)));
        assertTrue(nextRunsAfterThrow(loader(true)));
    }
}
