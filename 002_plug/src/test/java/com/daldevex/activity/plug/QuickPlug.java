/*
 * A test double whose computeUpdate marks the plug started, records the running thread's name and
 * counts the run. It then releases one semaphore permit and, depending on fields set before the
 * plug is queued, throws, pauses or asks to repeat. The tests read these fields from their own
 * thread to learn when, how often and where a plug ran.
 */
package com.daldevex.activity.plug;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;

// a plug that runs at once, counts its runs and names the thread it ran on
class QuickPlug extends AbstractSpikeActivityPlug {

    final AtomicInteger runs = new AtomicInteger();
    /**
     * Each run adds one permit, so a test can wait for a given number of runs with tryAcquire and
     * a time limit.
     */
    final Semaphore ran = new Semaphore(0);
    /**
     * The name is written on the plug's thread and read on the test thread, so volatile makes the
     * write visible.
     */
    volatile String threadName;
    long pauseSeconds;
    int repeat;
    boolean fail;

    QuickPlug(String pid) {
        // The pid is what the model uses to spot a duplicate; a plug with no executor also runs on
        // a thread named after it.
        super(true, pid);
    }

    QuickPlug(boolean multiple) {
        super(multiple);
    }

    @Override
    public void computeUpdate(SpikeActivityPlugExecutorModel eventTableModel, int row, int col) throws Exception {
        setStarted(true);
        threadName = Thread.currentThread().getName();
        runs.incrementAndGet();
        // The permit is released before the failure and the pause, so a waiting test wakes even
        // when the run throws or blocks.
        ran.release();
        if (fail) {
            throw new Exception("failed on purpose");
        }
        // With the default of 0 seconds, the pause returns at once.
        pausePlugSignal(pauseSeconds);
        if (repeat > 0) {
            refreshAndRepeatFor(repeat);
        }
    }

    @Override
    public ImageIcon getIcon() {
        return null;
    }
}
