/*
 * Holds the list of activity plugs, starts each one on a worker, and forwards repaint requests to
 * a feedback table model on the Swing event thread. The add methods reject plugs already present
 * by equals; otherwise they record the plug, start it through startPlug and add a table row. The
 * removal methods drop only complete plugs. startPlug picks a runner in this order: the system
 * executor if set, then the plug's own executor, then a new daemon thread. refreshEvents and
 * refreshEvent reset completed plugs so that a later start runs them again.
 */
package com.daldevex.activity.plug;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

public final class SpikeActivityPlugExecutorModel {

    /**
     * Shared instance used by plugs that call getInstance; because the constructor is public,
     * other instances can exist, each with its own list and feedback model.
     */
    private static final SpikeActivityPlugExecutorModel EVENTS_MODEL = new SpikeActivityPlugExecutorModel();

    private final LinkedList<SpikeActivityPlug> updatePlugs = new LinkedList<>();
    private final ActivityPlugMessageFeedbackTableModel plugEventFeedbackModel;
    /**
     * Because mutex is this object, synchronized blocks on mutex and the synchronized methods
     * share one lock, and the nested locking in the remove methods is reentrant.
     */
    final Object mutex = this;
    /**
     * When set, every plug start goes through this executor ahead of any executor the plug itself
     * provides.
     */
    private ExecutorService systemThreadService;

    public static SpikeActivityPlugExecutorModel getInstance() {
        return EVENTS_MODEL;
    }

    public SpikeActivityPlugExecutorModel() {
        plugEventFeedbackModel = new ActivityPlugMessageFeedbackTableModel();
    }

    /**
     * Posting with invokeLater keeps worker threads from touching the table off the event thread;
     * the method returns before the repaint runs.
     */
    public final void fireTableCellUpdated(final int row, final int column) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                plugEventFeedbackModel.fireTableCellUpdated(row, column);
            }
        });

    }

    /**
     * If an equal plug is already queued, returns that queued instance instead of the argument and
     * starts nothing; otherwise appends the plug, starts it and returns the argument.
     */
    public final SpikeActivityPlug addEventPlugAtTopOrGetExisting(final SpikeActivityPlug plug) {
        synchronized (mutex) {
            if (updatePlugs.contains(plug)) {
                final int index = updatePlugs.indexOf(plug);
                return updatePlugs.get(index);
            }

            updatePlugs.addLast(plug);
            startPlug(plug, 0);
            plugEventFeedbackModel.addEventPlugAtBottom(plug);

            return plug;
        }

    }

    public final void addEventPlugAtTop(final SpikeActivityPlug plug) {
        synchronized (mutex) {
            if (updatePlugs.contains(plug)) {
                System.out.println("Already has a queued processed named: " + plug);
                return;
            }
            updatePlugs.addLast(plug);
            startPlug(plug, 0);
            plugEventFeedbackModel.addEventPlugAtBottom(plug);
        }

    }

    /**
     * Queues and shows the plugs without starting them. A repeat within the argument list is also
     * skipped, because the first copy is already in the list when contains runs.
     */
    public final void addAllEventPlugAtTopNumb(final List<SpikeActivityPlug> plugs) {
        synchronized (mutex) {
            for (SpikeActivityPlug plug : plugs) {
                if (updatePlugs.contains(plug)) {
                    continue;
                }
                updatePlugs.addLast(plug);
                plugEventFeedbackModel.addEventPlugAtBottom(plug);
            }
        }

    }

    /**
     * Inserts at the front of the list and the top of the table; refreshEventPlug uses this path
     * to re-run a plug.
     */
    public final synchronized void addEventPlugAtBottom(SpikeActivityPlug plug) {
        if (updatePlugs.contains(plug)) {
            System.out.println("Already has a queued processed named: " + plug);
            return;
        }
        updatePlugs.addFirst(plug);
        startPlug(plug, 0);
        plugEventFeedbackModel.addEventPlugAtTop(plug);
    }

    public void setSystemThreadService(ExecutorService systemThreadService) {
        this.systemThreadService = systemThreadService;
    }

    /**
     * An already started plug only produces a printed note. row is passed through to computeUpdate
     * with column 0, and every caller here passes 0.
     */
    public void startPlug(final SpikeActivityPlug plug, final int row) {   //this call manages individual process start
        if (!plug.isStarted()) {

            Runnable runPlugs = new Runnable() {

                @Override
                public void run() {
                    try {
                        // Rechecks isStarted while holding the plug's monitor, so a start recorded
                        // between submission and run skips computeUpdate.
                        synchronized (plug) {
                            if (!plug.isStarted()) {
                                plug.computeUpdate(SpikeActivityPlugExecutorModel.this, row, 0);
                            }
                            if (plug.isComplete()) {
                                plug.releaseResource();
                            }
                        }
                    } catch (Exception ex) {
                        // On an executor, the rethrown exception is held in the Future; on a plain
                        // thread, it ends the thread through the uncaught-exception handler.
                        ex.printStackTrace();
                        throw new RuntimeException(ex);
                    }
                }
            };
            // The model is attached before submission so that callbacks made from computeUpdate
            // reach this model.
            plug.setEventThreadingModel(this);

            if (null != systemThreadService) {
                // A shut-down executor starts nothing, but the caller has already added the plug
                // to the list and table.
                if (systemThreadService.isShutdown()) {
                    System.out.println("Sorry..." + plug.getEventName() + " Shutting Down...");
                    return;
                }
                final Future f = systemThreadService.submit(runPlugs);
                plug.setFutureHandle(f);
            } else {
                if (plug.getExecutorService() != null) {
                    System.out.println("Starting with Executor...");
                    plug.getExecutorService().submit(runPlugs);
                } else {
                    System.out.println("Starting with self thread:" + plug.getClass().getSimpleName());
                    // The thread is named after the plug id, is a daemon so it does not keep the
                    // JVM running, and is recorded so killPlugSignal can interrupt it.
                    final Thread thread = new Thread(runPlugs, plug.getPlugId());
                    plug.setExecutingThread(thread);
                    thread.setDaemon(true);
                    thread.start();
                }
            }

        } else {

            System.out.println("Unable to start: " + plug.getClass().getName());
        }

    }

    /**
     * The copy is taken under the lock, so callers can iterate over it while the list changes.
     */
    public synchronized LinkedList<SpikeActivityPlug> getUpdatePlugs() {
        return new LinkedList<>(updatePlugs);
    }

    public ActivityPlugMessageFeedbackTableModel getPlugEventFeedbackModel() {
        return plugEventFeedbackModel;
    }

    /**
     * Only complete plugs are removed, from both the list and the table; a running plug stays and
     * a note is printed.
     */
    public synchronized void removeEventPlug(SpikeActivityPlug plug) {
        synchronized (mutex) {
            if (updatePlugs.contains(plug)) {
                if (plug.isComplete()) {
                    updatePlugs.remove(plug);
                    plugEventFeedbackModel.removeEventPlugAtTop(plug);
                } else {
                    System.out.println("Plug Still Running");
                }
            }
        }

    }

    /**
     * Same rule as removeEventPlug, but the table is left untouched.
     */
    public synchronized void removeEventPlugIgnoreView(SpikeActivityPlug plug) {
        synchronized (mutex) {
            if (updatePlugs.contains(plug)) {
                if (plug.isComplete()) {
                    updatePlugs.remove(plug);
                } else {
                    System.out.println("Plug Still Running");
                }
            }
        }

    }

    /**
     * Returns the first plug in list order whose simple class name matches, ignoring case; returns
     * null when none matches.
     */
    public SpikeActivityPlug findLikePlug(String plugSimpleClassName) {
        for (SpikeActivityPlug spikeActivityPlug : updatePlugs) {
            if (spikeActivityPlug.getClass().getSimpleName().equalsIgnoreCase(plugSimpleClassName)) {
                return spikeActivityPlug;
            }
        }
        return null;
    }

    /**
     * Resets only completed plugs of the base type and starts none of them; the data-changed event
     * fires directly on the calling thread.
     */
    public synchronized void refreshEvents() {
        for (SpikeActivityPlug shopUpdatePlug : updatePlugs) {
            if (shopUpdatePlug instanceof AbstractSpikeActivityPlug) {
                AbstractSpikeActivityPlug mplug = (AbstractSpikeActivityPlug) shopUpdatePlug;
                if (mplug.isComplete()) {
                    mplug.setComplete(false);
                    mplug.setStarted(false);
                }
            }
        }
        plugEventFeedbackModel.fireTableDataChanged();
    }

    /**
     * Requires an AbstractSpikeActivityPlug, because the cast throws for other implementations; no
     * table refresh is made.
     */
    public void refreshEvent(SpikeActivityPlug shopUpdatePlug) {
        AbstractSpikeActivityPlug mplug = (AbstractSpikeActivityPlug) shopUpdatePlug;
        if (mplug.isComplete()) {
            mplug.setComplete(false);
            mplug.setStarted(false);
        }
    }

}
