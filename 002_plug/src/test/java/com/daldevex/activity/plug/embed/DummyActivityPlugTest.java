/*
 * A long-running test: DummyActivityPlug takes at least two minutes to complete and notifies its
 * completion listeners when it does. It then starts again on a new thread and stays in the model's
 * queue. Waits are bounded, with four minutes for completion and about five seconds for the
 * restart.
 */
package com.daldevex.activity.plug.embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.daldevex.activity.plug.SpikeActivityPlug;
import com.daldevex.activity.plug.SpikeActivityPlugExecutorModel;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DummyActivityPlugTest {

    @Test
    public void theShopPlugIsRequeuedAfterTheShopCloses() throws Exception {
        SpikeActivityPlugExecutorModel model = new SpikeActivityPlugExecutorModel();
        DummyActivityPlug plug = new DummyActivityPlug(0, "TEST1");
        assertEquals(1, plug.getIcon().getIconWidth());
        final CountDownLatch refreshed = new CountDownLatch(1);
        // The listener counts down when the first round completes, and that marks the moment the
        // test checks for the restart.
        plug.addProcessCompletionListener(new SpikeActivityPlug.ProcessCompletionListener() {
            @Override
            public void onProcessComplete(Date date) {
                refreshed.countDown();
            }
        });
        long start = System.currentTimeMillis();
        model.addEventPlugAtTop(plug);
        Thread firstRound = plug.getExecutingThread();

        assertTrue(refreshed.await(4, TimeUnit.MINUTES));
        // At least 120000 ms must pass between queueing and completion.
        assertTrue(System.currentTimeMillis() - start >= 2 * 60 * 1000);
        // The first round's thread is given 5 seconds to end before the test polls for the new
        // round.
        firstRound.join(5000);
        // The test polls for up to 5 seconds, at 50 steps of 100 ms, for the plug to start again.
        for (int i = 0; i < 50 && !plug.isStarted(); i++) {
            Thread.sleep(100);
        }
        assertTrue(plug.isStarted());
        // The new round must run on a different, live thread, with the plug still queued.
        assertNotSame(firstRound, plug.getExecutingThread());
        assertTrue(plug.getExecutingThread().isAlive());
        assertTrue(model.getUpdatePlugs().contains(plug));
    }
}
