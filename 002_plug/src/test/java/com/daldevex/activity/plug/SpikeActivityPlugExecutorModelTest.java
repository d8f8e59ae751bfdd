/*
 * Tests SpikeActivityPlugExecutorModel and the feedback table it owns. The first group covers
 * queue order and duplicate ids, and that the table rows follow the queue. Another group covers
 * removal of complete plugs only, and locking on the model and the table. The last group covers
 * which thread starts a plug, lookup by class name, and refresh. Threads with fixed names let a
 * test see from QuickPlug.threadName which executor ran a plug.
 */
package com.daldevex.activity.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SpikeActivityPlugExecutorModelTest {

    private final SpikeActivityPlugExecutorModel model = new SpikeActivityPlugExecutorModel();

    /**
     * The thread factory names the executor's only thread, so the name recorded by a plug shows
     * which executor ran it.
     */
    private static ExecutorService namedExecutor(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, name);
            }
        });
    }

    @Test
    public void queuesEachPlugOnceAndTheFeedbackRowsFollowTheQueue() throws Exception {
        QuickPlug a = new QuickPlug("a");
        QuickPlug b = new QuickPlug("b");
        QuickPlug c = new QuickPlug("c");
        model.addEventPlugAtTop(a);
        model.addEventPlugAtTop(b);
        model.addEventPlugAtBottom(c);
        model.addEventPlugAtTop(new QuickPlug("a"));
        model.addEventPlugAtBottom(new QuickPlug("b"));
        // Tracing the calls gives [a], then [a, b] after the top add, then [c, a, b] after the
        // bottom add. So top appends at the end, bottom inserts at index 0, and plugs whose id is
        // already queued are dropped.
        assertEquals(Arrays.asList(c, a, b), model.getUpdatePlugs());
        assertTrue(a.ran.tryAcquire(5, TimeUnit.SECONDS));

        // An id already queued returns the queued plug; a new id adds the given plug and starts
        // it.
        assertSame(a, model.addEventPlugAtTopOrGetExisting(new QuickPlug("a")));
        QuickPlug d = new QuickPlug("d");
        assertSame(d, model.addEventPlugAtTopOrGetExisting(d));
        assertTrue(d.ran.tryAcquire(5, TimeUnit.SECONDS));

        QuickPlug e = new QuickPlug("e");
        // The batch add appends e and skips the duplicate c, but it does not start e, which stays
        // unstarted after a second.
        model.addAllEventPlugAtTopNumb(Arrays.<SpikeActivityPlug>asList(e, new QuickPlug("c")));
        assertEquals(Arrays.asList(c, a, b, d, e), model.getUpdatePlugs());
        assertFalse(e.ran.tryAcquire(1, TimeUnit.SECONDS));
        assertFalse(e.isStarted());

        ActivityPlugMessageFeedbackTableModel feedback = model.getPlugEventFeedbackModel();
        // Each row holds the plug at the same queue index, and the plug's own row number matches
        // it.
        assertEquals(5, feedback.getRowCount());
        for (int row = 0; row < 5; row++) {
            SpikeActivityPlug plug = model.getUpdatePlugs().get(row);
            assertSame(plug, feedback.getValueAt(row, 0));
            assertEquals(row, ((QuickPlug) plug).getPlugRow());
            assertSame(plug, feedback.loadValueAt(row, 0));
        }
        b.setMessage("half way");
        // Row 2 is b, so its tool tip is b's message. The heading uses the simple class name and
        // not the pid.
        assertEquals("half way", feedback.loadToolTipMessage(2, 0));
        assertEquals("Process ID: QuickPlug", feedback.loadContextHeadingFor(2, 0));
    }

    @Test
    public void removesOnlyACompletePlugFromQueueAndView() throws Exception {
        QuickPlug a = new QuickPlug("a");
        QuickPlug b = new QuickPlug("b");
        model.addEventPlugAtTop(a);
        model.addEventPlugAtTop(b);
        assertTrue(a.ran.tryAcquire(5, TimeUnit.SECONDS));

        // Removing a plug that is not complete changes neither the queue nor the table.
        model.removeEventPlug(a);
        assertEquals(Arrays.asList(a, b), model.getUpdatePlugs());
        assertEquals(2, model.getPlugEventFeedbackModel().getRowCount());

        a.setComplete(true);
        model.removeEventPlug(a);
        assertEquals(Arrays.asList(b), model.getUpdatePlugs());
        assertEquals(1, model.getPlugEventFeedbackModel().getRowCount());
        // After a is removed, b moves up to row 0.
        assertSame(b, model.getPlugEventFeedbackModel().getValueAt(0, 0));
    }

    // the change runs on another thread while this one holds the lock, as the table's readers do
    private static void assertWaitsFor(Object lock, Runnable change) throws Exception {
        Thread thread = new Thread(change);
        synchronized (lock) {
            thread.start();
            // While this thread holds the lock for 500 ms the change must still be blocked, which
            // shows the change synchronizes on that same object.
            thread.join(500);
            assertTrue(thread.isAlive());
        }
        // After the lock is released, the change must finish within 5 seconds.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void plugsAreAddedAndRemovedOnlyWhileNoReaderHoldsTheQueue() throws Exception {
        final QuickPlug a = new QuickPlug("a");
        final QuickPlug b = new QuickPlug("b");
        final ActivityPlugMessageFeedbackTableModel feedback = model.getPlugEventFeedbackModel();
        assertWaitsFor(model, new Runnable() {
            @Override
            public void run() {
                model.addEventPlugAtBottom(a);
            }
        });
        assertWaitsFor(feedback, new Runnable() {
            @Override
            public void run() {
                feedback.addEventPlugAtBottom(b);
            }
        });
        assertWaitsFor(feedback, new Runnable() {
            @Override
            public void run() {
                feedback.loadContextHeadingFor(1, 0);
            }
        });
        // Only a complete plug is taken off the table, so b is marked complete before
        // removeEventPlugAtTop.
        b.setComplete(true);
        assertWaitsFor(feedback, new Runnable() {
            @Override
            public void run() {
                feedback.removeEventPlugAtTop(b);
            }
        });
        assertWaitsFor(feedback, new Runnable() {
            @Override
            public void run() {
                feedback.addEventPlugAtTop(b);
            }
        });
        // The table's own add and remove calls leave the queue alone, which still holds only a.
        // The table has two rows, with b, re-added at the top, at row 0.
        assertEquals(Arrays.asList(a), model.getUpdatePlugs());
        assertEquals(2, feedback.getRowCount());
        assertSame(b, feedback.getValueAt(0, 0));
    }

    @Test
    public void startsAPlugOnceOnTheSystemExecutorThePlugsExecutorOrItsOwnDaemonThread() throws Exception {
        QuickPlug own = new QuickPlug("own");
        model.addEventPlugAtTop(own);
        assertTrue(own.ran.tryAcquire(5, TimeUnit.SECONDS));
        // With no executor set, the plug runs on its own daemon thread, named after its pid.
        assertEquals("own", own.threadName);
        assertTrue(own.getExecutingThread().isDaemon());

        QuickPlug withExecutor = new QuickPlug("withExecutor");
        withExecutor.setExecutorService(namedExecutor("plug-executor"));
        model.addEventPlugAtTop(withExecutor);
        assertTrue(withExecutor.ran.tryAcquire(5, TimeUnit.SECONDS));
        // A plug's own executor is used when the model has no system executor.
        assertEquals("plug-executor", withExecutor.threadName);

        ExecutorService system = namedExecutor("system-executor");
        model.setSystemThreadService(system);
        QuickPlug onSystem = new QuickPlug("onSystem");
        onSystem.setExecutorService(namedExecutor("plug-executor"));
        model.addEventPlugAtTop(onSystem);
        assertTrue(onSystem.ran.tryAcquire(5, TimeUnit.SECONDS));
        // A system executor set on the model takes precedence over the plug's executor.
        assertEquals("system-executor", onSystem.threadName);

        // Starting a plug that has already started does not run it again.
        model.startPlug(onSystem, 0);
        assertFalse(onSystem.ran.tryAcquire(1, TimeUnit.SECONDS));

        // After the system executor is shut down, a new plug is expected not to run at all, with
        // no fall back to the plug's own thread.
        system.shutdown();
        QuickPlug late = new QuickPlug("late");
        model.addEventPlugAtTop(late);
        assertFalse(late.ran.tryAcquire(1, TimeUnit.SECONDS));
    }

    @Test
    public void findsALikePlugBySimpleClassName() {
        QuickPlug a = new QuickPlug("a");
        model.addAllEventPlugAtTopNumb(Arrays.<SpikeActivityPlug>asList(a));
        // Lookup compares the simple class name without regard to case, finds plugs added by the
        // batch add, and returns null when nothing matches.
        assertSame(a, model.findLikePlug("quickplug"));
        assertNull(model.findLikePlug("DummyActivityPlug"));
    }

    @Test
    public void refreshLetsCompletePlugsRunAgain() throws Exception {
        QuickPlug a = new QuickPlug("a");
        QuickPlug b = new QuickPlug("b");
        QuickPlug running = new QuickPlug("running");
        model.addEventPlugAtTop(a);
        model.addEventPlugAtTop(b);
        model.addEventPlugAtTop(running);
        assertTrue(running.ran.tryAcquire(5, TimeUnit.SECONDS));
        assertTrue(a.ran.tryAcquire(5, TimeUnit.SECONDS));
        assertTrue(b.ran.tryAcquire(5, TimeUnit.SECONDS));

        a.setComplete(true);
        // refreshEvent and refreshEvents clear the complete and started flags of complete plugs,
        // while the plug still running stays started. startPlug then runs each cleared plug again.
        model.refreshEvent(a);
        b.setComplete(true);
        model.refreshEvents();
        assertTrue(running.isStarted());
        for (QuickPlug plug : new QuickPlug[]{a, b}) {
            assertFalse(plug.isComplete());
            assertFalse(plug.isStarted());
            model.startPlug(plug, 0);
            assertTrue(plug.ran.tryAcquire(5, TimeUnit.SECONDS));
        }
    }
}
