/*
 * Exercises AbstractSpikeActivityPlug through QuickPlug, with a fresh executor model for each test
 * method. The tests cover plug ids, repeated rounds, completion listeners, the progress flag,
 * killPlugSignal and delayed removal from the queue. They also cover the related-action list, unit
 * counting and the empty report table. Most tests queue the plug so that computeUpdate runs on its
 * thread, then wait on the plug's semaphore instead of sleeping.
 */
package com.daldevex.activity.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.daldevex.desktop.tables.ContextTableModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

import org.junit.Test;

public class AbstractSpikeActivityPlugTest {

    private final SpikeActivityPlugExecutorModel model = new SpikeActivityPlugExecutorModel();

    @Test
    public void multiplePlugsKeepTheirOwnIdsAndOthersShareOnePerClass() {
        // Multiple plugs get a fresh id for each instance, so two new ones never match.
        assertNotEquals(new QuickPlug(true).getPlugId(), new QuickPlug(true).getPlugId());

        QuickPlug first = new QuickPlug(false);
        // Plugs that are not multiple share one id per class until clearPlugsId drops it, and the
        // next instance then gets a new id.
        assertEquals(first.getPlugId(), new QuickPlug(false).getPlugId());
        first.clearPlugsId();
        assertNotEquals(first.getPlugId(), new QuickPlug(false).getPlugId());
    }

    @Test
    public void refreshAndRepeatForRequeuesThePlugUntilItsRoundsAreDone() throws Exception {
        QuickPlug plug = new QuickPlug("repeated");
        // Each run calls refreshAndRepeatFor(3), which puts the plug back in line for another
        // round until three rounds have run.
        plug.repeat = 3;
        model.addEventPlugAtTop(plug);
        assertTrue(plug.ran.tryAcquire(3, 10, TimeUnit.SECONDS));
        // The loop polls for up to 5 seconds, at 50 steps of 100 ms, because the round count can
        // settle after the third permit is released.
        for (int i = 0; i < 50 && !plug.isRoundsComplete(); i++) {
            Thread.sleep(100);
        }
        assertTrue(plug.isRoundsComplete());
        assertEquals(3, plug.getRepeatRound());
        // No fourth run may follow within a second, and the plug is still listed once in the
        // queue.
        assertFalse(plug.ran.tryAcquire(1, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(plug), model.getUpdatePlugs());
    }

    @Test
    public void completionListenersHearOnlyCompletion() {
        final CountDownLatch heard = new CountDownLatch(1);
        QuickPlug plug = new QuickPlug("heard");
        plug.addProcessCompletionListener(new SpikeActivityPlug.ProcessCompletionListener() {
            @Override
            public void onProcessComplete(Date date) {
                heard.countDown();
            }
        });
        // Completion listeners fire only when the flag is set to true, so setting it to false
        // leaves the latch at 1.
        plug.setComplete(false);
        assertEquals(1, heard.getCount());
        plug.setComplete(true);
        assertEquals(0, heard.getCount());
    }

    @Test
    public void indicatesProgressOnlyWhileIncompleteAndShortOfTheTotal() {
        QuickPlug plug = new QuickPlug("progress");
        // A new plug has no totals and shows no progress. With total 10 and current 5 it does; at
        // 10 of 10 it stops. Once complete, it shows none even at 5 of 10.
        assertFalse(plug.shouldIndicatedProgress());
        plug.setProcessTotalIndex(10);
        plug.setProcessCurrentIndex(5);
        assertTrue(plug.shouldIndicatedProgress());
        plug.setProcessCurrentIndex(10);
        assertFalse(plug.shouldIndicatedProgress());
        plug.setProcessCurrentIndex(5);
        plug.setComplete(true);
        assertFalse(plug.shouldIndicatedProgress());
    }

    @Test(timeout = 10000)
    public void killPlugSignalCutsThisAndEveryLaterPauseShort() throws Exception {
        QuickPlug plug = new QuickPlug("paused") {
            @Override
            public void computeUpdate(SpikeActivityPlugExecutorModel eventTableModel, int row, int col) throws Exception {
                super.computeUpdate(eventTableModel, row, col);
                removeFromEventView(60);
                addNewEventView(60, this);
                pausePlugSignal(60);
            }
        };
        // The base computeUpdate releases a permit and then pauses 60 seconds. The override chains
        // three more 60-second waits, and all of them must end early after the kill.
        plug.pauseSeconds = 60;
        model.addEventPlugAtTop(plug);
        // The permit is released before the pause begins, so the kill may come first, and the
        // later pauses must still return at once.
        assertTrue(plug.ran.tryAcquire(5, TimeUnit.SECONDS));
        plug.killPlugSignal();
        assertFalse(plug.getExecutingThread().isAlive());
    }

    @Test
    public void removeFromEventViewRemovesTheCompletePlugAfterTheDelay() throws Exception {
        QuickPlug plug = new QuickPlug("removed");
        model.addEventPlugAtTop(plug);
        assertTrue(plug.ran.tryAcquire(5, TimeUnit.SECONDS));
        plug.setComplete(true);
        long start = System.currentTimeMillis();
        // The argument is in seconds, so the call blocks for at least 1000 ms before it takes the
        // complete plug out of the queue.
        plug.removeFromEventView(1);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(model.getUpdatePlugs().isEmpty());
    }

    @Test
    public void relatedActionsHoldTheAboutActionWhenSet() {
        QuickPlug plug = new QuickPlug("about");
        // With no about action the list is empty; once one is set, it is the list's only entry.
        assertTrue(plug.getRelatedActions().isEmpty());
        SpikeActivityPlugEventAction about = new SpikeActivityPlugEventAction() {
            @Override
            public String getActionName() {
                return "About";
            }

            @Override
            public Runnable getActionProcess() {
                return new EmptyRunnable();
            }

            @Override
            public ImageIcon getActionIcon() {
                return null;
            }

            @Override
            public String getEventDescripton() {
                return "About this plug";
            }
        };
        plug.setAboutAction(about);
        assertEquals(Collections.singletonList(about), plug.getRelatedActions());
    }

    @Test
    public void computeTotalUnitsCountsStartedSegmentsPerRecipient() {
        QuickPlug plug = new QuickPlug("units");
        char[] text = new char[161];
        Arrays.fill(text, 'x');
        // Text is split into 160-character segments, with a part segment counted as a whole one,
        // and the segments are multiplied by the recipient count. "" gives 0, 160 characters give
        // 1×3 = 3, and 161 characters give 2×3 = 6.
        assertEquals(0, plug.computeTotalUnits("", 3));
        assertEquals(3, plug.computeTotalUnits(new String(text, 0, 160), 3));
        assertEquals(6, plug.computeTotalUnits(new String(text), 3));
    }

    @Test
    public void eventReportIsAnEmptyStringTable() {
        // The report is a one-column table with no rows.
        ContextTableModel report = new QuickPlug("report").getEventReportModel();
        assertEquals(0, report.getRowCount());
        assertEquals(1, report.getColumnCount());
    }
}
