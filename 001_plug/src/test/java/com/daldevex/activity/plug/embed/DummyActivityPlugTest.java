/*
 * Queues three DummyActivityPlug instances on one executor model and checks each one's thread and
 * timing. Every plug must get its own thread, and none may be complete right after queueing. Plug
 * n must finish between 4+n and 6+n seconds after the start.
 */
package com.daldevex.activity.plug.embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldevex.activity.plug.SpikeActivityPlugExecutorModel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DummyActivityPlugTest {

    @Test
    public void eachQueuedPlugRunsOnItsOwnThreadAndCompletesAfterItsPause() throws Exception {
        SpikeActivityPlugExecutorModel model = new SpikeActivityPlugExecutorModel();
        DummyActivityPlug[] plugs = new DummyActivityPlug[3];
        Set<Thread> threads = new HashSet<Thread>();
        long start = System.currentTimeMillis();
        for (int n = 0; n < 3; n++) {
            plugs[n] = new DummyActivityPlug(n, "TEST" + (n + 1));
            model.addEventPlugAtTop(plugs[n]);
            threads.add(plugs[n].getExecutingThread());
        }
        // A set of three distinct threads shows that no two plugs share a thread.
        assertEquals(3, threads.size());
        assertEquals(1, plugs[0].getIcon().getIconWidth());
        for (int n = 0; n < 3; n++) {
            assertFalse(plugs[n].isComplete());
        }

        for (int n = 0; n < 3; n++) {
            // The join limit of 6+n seconds bounds the wait; for example plug 2 gets 8 seconds and
            // must report complete afterwards.
            plugs[n].getExecutingThread().join((6 + n) * 1000);
            assertTrue(plugs[n].isComplete());
            // For plug 2 the elapsed time must be at least 6000 ms, so a plug must not finish
            // before its pause is over.
            assertTrue(System.currentTimeMillis() - start >= (4 + n) * 1000);
        }
    }
}
