/*
 * Tracks active plugs in a list and starts each newly added one on the shared executor, the plug's
 * own executor, or a new daemon thread. Unlike the desktop model, it has no table model, passes
 * null as the model to computeUpdate, and never attaches itself to the plug. Duplicates are found
 * with equals, and removal drops only plugs marked complete.
 */
package com.daldevex.activity.plug;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class SpikeActivityServerPlugExecutorModel {

    private final static SpikeActivityServerPlugExecutorModel EVENTS_MODEL = new SpikeActivityServerPlugExecutorModel();
    private LinkedList<SpikeActivityPlug> updatePlugs = new LinkedList<SpikeActivityPlug>();
    private ExecutorService systemThreadService;

    public SpikeActivityServerPlugExecutorModel() {
    }

    public static SpikeActivityServerPlugExecutorModel getInstance() {
        return EVENTS_MODEL;
    }

    /**
     * A plug that is already listed is reported and not started again. A new one is appended to
     * the end of the list.
     */
    public final void addEventPlugAtTop(SpikeActivityPlug plug) {
        if (updatePlugs.contains(plug)) {
            System.out.println("Already Running " + plug.getClass());
        } else {
            updatePlugs.addLast(plug);
            startPlug(plug, 0);
        }
    }

    /**
     * A new plug goes to the front of the list. An already listed one is silently ignored.
     */
    public final void addEventPlugAtBottom(SpikeActivityPlug plug) {
        if (updatePlugs.contains(plug)) {
        } else {
            updatePlugs.addFirst(plug);
            startPlug(plug, 0);
        }
    }

    public void setSystemThreadService(ExecutorService systemThreadService) {
        this.systemThreadService = systemThreadService;
    }

    /**
     * Same scheme as the desktop model: isStarted is checked before scheduling and again under the
     * plug's monitor inside the task.
     */
    public void startPlug(final SpikeActivityPlug plug, final int row) {
        if (!plug.isStarted()) {
            Runnable runPlugs = new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (plug) {//CRITICAL
                            if (!plug.isStarted()) {
                                // The plug gets no model, so any view work it does must handle
                                // null.
                                plug.computeUpdate(null, row, 0);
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
            if (systemThreadService != null) {
                Future f = systemThreadService.submit(runPlugs);
                // A future handle is kept only when the shared executor is used.
                plug.setFutureHandle(f);
            } else {
                if (plug.getExecutorService() != null) {
                    plug.getExecutorService().submit(runPlugs);
                } else {
                    // The only branch that records an executing thread, which killPlugSignal can
                    // interrupt.
                    Thread thread = new Thread(runPlugs, plug.getPlugId());
                    plug.setExecutingThread(thread);
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }
    }

    public synchronized LinkedList<SpikeActivityPlug> getUpdatePlugs() {
        return new LinkedList<SpikeActivityPlug>(updatePlugs);
    }

    public synchronized void removeEventPlug(SpikeActivityPlug plug) {
        if (updatePlugs.contains(plug)) {
            if (plug.isComplete()) {
                updatePlugs.remove(plug);
            } else {
                System.out.println("Plug Still Running");
            }
        }
    }

    /**
     * With no view to keep, this behaves the same as removeEventPlug.
     */
    public synchronized void removeEventPlugIgnoreView(SpikeActivityPlug plug) {
        if (updatePlugs.contains(plug)) {
            if (plug.isComplete()) {
                updatePlugs.remove(plug);
            } else {
                System.out.println("Plug Still Running");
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
     * Clears the complete and started flags of finished plugs so a later add or startPlug can run
     * them again.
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
