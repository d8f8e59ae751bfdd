/*
 * Keeps the list of active plugs for the desktop view, mirrors it in an
 * ActivityPlugMessageFeedbackTableModel, and starts each newly added plug. The add methods lock on
 * mutex, which is this object, so they also exclude the synchronized methods. Duplicates are found
 * with equals, which for AbstractSpikeActivityPlug compares class and plug id. startPlug runs
 * computeUpdate under the plug's own monitor, preferring the shared executor, then the plug's
 * executor, then a new daemon thread. Removal drops only plugs marked complete, and refreshEvents
 * clears finished plugs' flags so they can be started again.
 */
package com.daldevex.activity.plug;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

public final class SpikeActivityPlugExecutorModel {

    /**
     * Shared instance that AbstractSpikeActivityPlug uses for repaints. The constructor is public,
     * so other instances can also exist.
     */
    private final static SpikeActivityPlugExecutorModel EVENTS_MODEL = new SpikeActivityPlugExecutorModel();
    private final LinkedList<SpikeActivityPlug> updatePlugs = new LinkedList<SpikeActivityPlug>();
    private final ActivityPlugMessageFeedbackTableModel plugEventFeedbackModel;
    /**
     * Being this object, it is the same monitor that the synchronized methods take.
     */
    final Object mutex = this;
    private ExecutorService systemThreadService;

    public SpikeActivityPlugExecutorModel() {
        plugEventFeedbackModel = new ActivityPlugMessageFeedbackTableModel();
    }

    public static SpikeActivityPlugExecutorModel getInstance() {
        return EVENTS_MODEL;
    }

    /**
     * Hands the update to the Swing event thread, so plug worker threads can call this method.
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
     * Returns the equal instance already in the list rather than the argument. For example, a
     * second non-multiple plug of the same class gets back the first one.
     */
    public final SpikeActivityPlug addEventPlugAtTopOrGetExisting(SpikeActivityPlug plug) {
        synchronized (mutex) {
            if (updatePlugs.contains(plug)) {
                int index = updatePlugs.indexOf(plug);
                return updatePlugs.get(index);
            } else {
                updatePlugs.addLast(plug);
                startPlug(plug, 0);
                plugEventFeedbackModel.addEventPlugAtBottom(plug);
                return plug;
            }
        }
    }

    /**
     * A plug that is already listed is ignored. A new one is appended to the end of the list and
     * to the bottom of the table, then started.
     */
    public final void addEventPlugAtTop(SpikeActivityPlug plug) {
        synchronized (mutex) {
            if (updatePlugs.contains(plug)) {

            } else {
                updatePlugs.addLast(plug);
                startPlug(plug, 0);
                plugEventFeedbackModel.addEventPlugAtBottom(plug);
            }
        }
    }

    /**
     * Lists and shows the plugs but does not start them.
     */
    public final void addAllEventPlugAtTopNumb(List<SpikeActivityPlug> plugs) {
        synchronized (mutex) {
            for (SpikeActivityPlug plug : plugs) {
                if (updatePlugs.contains(plug)) {
                } else {
                    updatePlugs.addLast(plug);
                    plugEventFeedbackModel.addEventPlugAtBottom(plug);
                }
            }
        }
    }

    /**
     * Puts a new plug at the front of the list and the top of the table. refreshEventPlug uses
     * this path to re-queue a plug.
     */
    public final void addEventPlugAtBottom(SpikeActivityPlug plug) {
        synchronized (mutex) {
            if (updatePlugs.contains(plug)) {
            } else {
                updatePlugs.addFirst(plug);
                startPlug(plug, 0);
                plugEventFeedbackModel.addEventPlugAtTop(plug);
            }
        }
    }

    public void setSystemThreadService(ExecutorService systemThreadService) {
        this.systemThreadService = systemThreadService;
    }

    /**
     * isStarted is checked here and again inside the task, because another run of the same plug
     * may start in between.
     */
    public void startPlug(final SpikeActivityPlug plug, final int row) {
        if (!plug.isStarted()) {
            Runnable runPlugs = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Locking on the plug keeps two runs of the same plug from overlapping.
                        synchronized (plug) {//CRITICAL
                            if (!plug.isStarted()) {
                                plug.computeUpdate(SpikeActivityPlugExecutorModel.this, row, 0);
                            }
                            if (plug.isComplete()) {
                                plug.releaseResource();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // Attached before the run so the plug's setMessage and refreshEventPlug calls reach
            // this model.
            plug.setEventThreadingModel(this);
            if (systemThreadService != null) {
                // When the shared executor is shut down, the plug is not run, but callers have
                // already listed it.
                if (systemThreadService.isShutdown()) {
                    System.out.println("Sorry..." + plug.getEventName() + " Shutting Down...");
                    return;
                }
                Future f = systemThreadService.submit(runPlugs);
                plug.setFutureHandle(f);
            } else {
                if (plug.getExecutorService() != null) {
                    System.out.println("Starting with Executor...");
                    plug.getExecutorService().submit(runPlugs);
                } else {
                    System.out.println("Starting with self thread:" + plug.getClass().getSimpleName());
                    // The thread is named after the plug id and made a daemon so it does not keep
                    // the JVM running. It is also the only branch that records an executing
                    // thread.
                    Thread thread = new Thread(runPlugs, plug.getPlugId());
                    plug.setExecutingThread(thread);
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        } else {
            System.out.println("Could Not Start: " + plug.getClass().getName());
        }
    }

    /**
     * Returns a copy, so callers can iterate over it while the list changes.
     */
    public synchronized LinkedList<SpikeActivityPlug> getUpdatePlugs() {
        return new LinkedList<SpikeActivityPlug>(updatePlugs);
    }

    public ActivityPlugMessageFeedbackTableModel getPlugEventFeedbackModel() {
        return plugEventFeedbackModel;
    }

    /**
     * A plug that is still running stays in the list and its table row.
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
     * Drops the plug from the list but leaves its table row, so a re-add can reuse the view.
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
     * Returns the first plug whose simple class name matches, ignoring case, or null if none does.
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
     * Only resets the flags; no plug is restarted here. The table is then told that all of its
     * data changed.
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

    public void refreshEvent(SpikeActivityPlug shopUpdatePlug) {
        // Throws ClassCastException for plugs that are not an AbstractSpikeActivityPlug.
        AbstractSpikeActivityPlug mplug = (AbstractSpikeActivityPlug) shopUpdatePlug;
        if (mplug.isComplete()) {
            mplug.setComplete(false);
            mplug.setStarted(false);
        }
    }
}
