/*
 * Tests the server executor model. It queues each pid once and runs each queued plug once, and it
 * marks a plug complete even when its computeUpdate throws.
 */
package com.daldevex.activity.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SpikeActivityServerPlugExecutorModelTest {

    private final SpikeActivityServerPlugExecutorModel model = new SpikeActivityServerPlugExecutorModel();

    @Test
    public void queuesAndRunsEachPlugOnce() throws Exception {
        QuickPlug a = new QuickPlug("a");
        QuickPlug b = new QuickPlug("b");
        model.addEventPlugAtTop(a);
        model.addEventPlugAtBottom(b);
        model.addEventPlugAtTop(new QuickPlug("b"));
        model.addEventPlugAtBottom(new QuickPlug("a"));
        // Tracing the calls gives [a], then [b, a] after the bottom add; the two duplicate ids are
        // dropped.
        assertEquals(Arrays.asList(b, a), model.getUpdatePlugs());
        assertTrue(a.ran.tryAcquire(5, TimeUnit.SECONDS));
        assertTrue(b.ran.tryAcquire(5, TimeUnit.SECONDS));
        // Half a second of waiting gives a second run time to appear before the run counts are
        // checked.
        Thread.sleep(500);
        assertEquals(1, a.runs.get());
        assertEquals(1, b.runs.get());
    }

    @Test
    public void marksAFailingPlugComplete() throws Exception {
        QuickPlug failing = new QuickPlug("failing");
        failing.fail = true;
        model.addEventPlugAtTop(failing);
        // Once the thread has ended, the plug must be complete although its run ended with an
        // exception.
        failing.getExecutingThread().join(5000);
        assertTrue(failing.isComplete());
    }
}
