/*
 * Base class for background activities, called plugs, that an executor model runs on worker
 * threads and shows as rows in a feedback table. The constructors fix the plug id. Non-multiple
 * plugs share one id per concrete class through the static plugIdMap, and because equals and
 * hashCode compare only the class and that id, the executor models treat a second such instance as
 * already listed. While running, a plug reports progress through the process index fields and
 * through setMessage, which asks its attached model to repaint the plug's row. setComplete
 * notifies the completion listeners, and refreshEventPlug re-queues the plug for another round
 * until repeatMax is reached.
 */
package com.daldevex.activity.plug;

import com.daldevex.data.utils.CommonRandomNoUtils;
import com.daldevex.desktop.tables.ContextTableModel;
import com.daldevex.desktop.tables.models.DefaultStringDisplayLayoutModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.JMenu;

public abstract class AbstractSpikeActivityPlug implements SpikeActivityPlug {

    /**
     * Waiting text shown for the plug. The constructor gives it a default, and readWebActivity
     * appends it to its error log.
     */
    private String message;
    /**
     * Text returned by getPlugAboutInfo. releaseResource swaps in a new empty builder.
     */
    private StringBuilder builder;
    protected boolean shouldShow;
    private String plugId;

    /**
     * Maps each concrete class to the id taken by its first non-multiple instance. Because the map
     * is static, the entry outlives that instance until clearPlugsId removes it.
     */
    protected static final transient Map<Class<? extends AbstractSpikeActivityPlug>, String> plugIdMap
            = new HashMap<Class<? extends AbstractSpikeActivityPlug>, String>();

    protected static final transient Map<String, AbstractSpikeActivityPlug> ACTIVE_PLUG_MAP =
            new HashMap<String, AbstractSpikeActivityPlug>();

    private boolean multiple;
    /**
     * Table row passed to fireTableCellUpdated by setMessage, updateView and setComplete.
     */
    private int plugRow;
    /**
     * Attached by SpikeActivityPlugExecutorModel.startPlug. Every use is null-checked, so until a
     * model starts the plug, setMessage, removeFromEventView and the re-queue steps do not reach
     * any model.
     */
    private SpikeActivityPlugExecutorModel eventThreadingModel;
    private ExecutorService executorService;
    private Thread executingThread;
    private final Date eventDate;
    protected boolean complete;
    protected boolean started;
    private SpikeActivityPlugEventAction aboutAction;

    /**
     * Non-multiple plug keyed by CommonRandomNoUtils.generateKey(5). The key is kept only if the
     * class has no id yet.
     */
    public AbstractSpikeActivityPlug() {
        this(false);
    }

    public AbstractSpikeActivityPlug(String name) {
        this(false);
    }

    public AbstractSpikeActivityPlug(boolean multiple) {
        this(multiple, CommonRandomNoUtils.generateKey(5));
    }

    /**
     * Always multiple, so pid is used exactly as given.
     */
    public AbstractSpikeActivityPlug(String pid, String name) {
        this(true, pid);
    }

    public int getPlugRow() {
        return plugRow;
    }

    @Override
    public String toString() {
        return "" + getClass().getName() + "{" + "plugId=" + plugId + ", multiple=" + multiple + ", processStartIndex=" + processStartIndex + ", processTotalIndex=" + processTotalIndex + ", processCurrentIndex=" + processCurrentIndex + '}';
    }

    public void setPlugRow(int plugRow) {
        this.plugRow = plugRow;
    }

    /**
     * Called in registration order each time setComplete(true) runs. addProcessCompletionListener
     * never stores null.
     */
    private List<ProcessCompletionListener> plistenerList = new ArrayList<ProcessCompletionListener>();
    private String eventName;

    public void addProcessCompletionListener(ProcessCompletionListener plistener) {
        if (plistener != null) {
            plistenerList.add(plistener);
        }
    }

    public AbstractSpikeActivityPlug(boolean multiple, String pid) {
        message = "Please Wait While This Background Activity Initiatizes...";
        shouldShow = false;
        complete = false;
        builder = new StringBuilder();
        this.multiple = multiple;
        eventDate = new Date();
        // Must run after multiple is assigned, because setPlugId decides from that flag whether to
        // share the per-class id.
        setPlugId(pid);
    }

    public void setEventThreadingModel(SpikeActivityPlugExecutorModel eventThreadingModel) {
        this.eventThreadingModel = eventThreadingModel;
    }

    /**
     * Blocks the calling thread for the given seconds, then asks the model to remove this plug.
     * The model only drops plugs already marked complete. An interrupt restores the interrupt flag
     * and skips the removal.
     */
    public synchronized void removeFromEventView(int seconds) {
        try {
            Thread.sleep(seconds * 1000);
            if (eventThreadingModel != null) {
                eventThreadingModel.removeEventPlug(this);
            }
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Writes data as the request body, then reads the whole response line by line, ending each
     * line with "\n". Any exception is logged and the literal "ERROR" is returned, so callers must
     * check for that string rather than for an exception.
     */
    public final String readWebActivity(String appUrl, String data) {
        URL url = null;
        try {
            url = new URL(appUrl);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write(data);
            wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String response = "";
            StringBuilder buf = new StringBuilder();

            while ((response = rd.readLine()) != null) {
                buf.append(response).append("\n");
            }
            return buf.toString();
        } catch (Exception e) {
            Global.log(e, getClass() + "Faulty URL: " + appUrl + " : " + message);
        }
        return "ERROR";
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }



    /**
     * Set by the executor model only when it submits through its shared systemThreadService.
     */
    private Future future;

    public void setFutureHandle(Future future) {
        this.future = future;
    }

    @Override
    public void releaseResource() {
        // Called by the executor model after a run that left the plug complete. This empties the
        // about info.
        builder = new StringBuilder();
    }

    /**
     * Sleeps delay seconds on the calling thread, then lists the plug through the singleton model
     * rather than the attached one. That call puts the plug at the front of the list and starts
     * it.
     */
    public void addNewEventView(int delay, SpikeActivityPlug plug) {
        try {
            Thread.sleep(delay * 1000);
            SpikeActivityPlugExecutorModel.getInstance().addEventPlugAtBottom(plug);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    public void addNewEventView(SpikeActivityPlug plug) {
        if (eventThreadingModel != null) {
            eventThreadingModel.addEventPlugAtBottom(plug);
        }
    }

    /**
     * Round counter and limit used by refreshEventPlug. A repeatMax of 0 means no limit.
     */
    private int repeatRound;
    private int repeatMax;

    /**
     * The limit is taken only while repeatRound is 0, so a later call with a different count does
     * not change a cycle already under way.
     */
    public void refreshAndRepeatFor(int repeatMax) {
        if (repeatRound > 0) {
            refreshEventPlug();
        } else {
            this.repeatRound = 0;
            this.repeatMax = repeatMax;
            refreshEventPlug();
        }
    }

    public int getRepeatRound() {
        return repeatRound;
    }

    /**
     * Counts one round and decides whether to run again. Example with a limit of 3: the first two
     * calls raise repeatRound to 1 and 2 and re-queue the plug. The third raises it to 3, marks
     * the plug complete and stops. With repeatMax 0, repeatRound stays 0 and the plug is re-queued
     * on every call.
     */
    public void refreshEventPlug() {
        if (repeatMax == 0) {
            repeatRound = 0;

        } else {
            repeatRound++;
        }
        if (repeatMax != 0 && repeatRound >= repeatMax) {
            repeatRound = repeatMax;
            setComplete(true);

        } else {
            // Complete must be true so removeEventPlugIgnoreView will drop the plug, and started
            // must be false so the model's startPlug will run it again. The listeners also fire
            // here on every round.
            setComplete(true);
            setStarted(false);
            if (eventThreadingModel != null) {
                eventThreadingModel.removeEventPlugIgnoreView(this);
            }
            // Re-adds the plug through the attached model, which lists it again and starts a new
            // run.
            addNewEventView(this);
        }
    }

    /**
     * False whenever no limit was set, even after many rounds.
     */
    public boolean isRoundsComplete() {
        return repeatMax > 0 && repeatMax == repeatRound;
    }

    public void addNewEventViewFromTop(SpikeActivityPlug plug) {
        if (eventThreadingModel != null) {
            eventThreadingModel.addEventPlugAtTop(plug);
        }
    }

    public String getWaitingMessage() {
        return getMessage();
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setMessage(String message) {
        this.message = message;
        if (eventThreadingModel != null) {
            eventThreadingModel.fireTableCellUpdated(getPlugRow(), 0);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setShouldShow(boolean shouldShow) {
        this.shouldShow = shouldShow;
    }

    public String getEventName() {
        return eventName == null ? getClass().getSimpleName() : eventName;
    }

    // number of started 160-character segments, multiplied by the recipient count
    public int computeTotalUnits(String message, int mobileCount) {
        int chaCount = message.length();
        // Ceiling division. For example, 161 characters to 3 recipients gives 1 full segment plus
        // 1 partial, so 2 segments, for 6 units. 320 characters gives exactly 2 segments, and an
        // empty message gives 0.
        int newfactor = (chaCount / 160) + ((chaCount % 160) > 0 ? 1 : 0);
        return mobileCount * newfactor;
    }

    /**
     * Returns a runnable that does nothing. Subclasses may override this.
     */
    public Runnable getDoubleClickAction() {
        return new Runnable() {
            @Override
            public void run() {
            }
        };
    }

    /**
     * Two plugs are equal when they have the same concrete class and equal plug ids. The executor
     * models' contains and indexOf calls rely on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractSpikeActivityPlug other = (AbstractSpikeActivityPlug) obj;
        return getPlugId() == null ? other.getPlugId() == null : getPlugId().equals(other.getPlugId());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Built from the plug id alone, so it stays consistent with equals.
        hash = 67 * hash + (getPlugId() != null ? getPlugId().hashCode() : 0);
        return hash;
    }

    @Override
    public final String getPlugId() {
        return plugId;
    }

    // non-multiple plugs reuse one id per class
    private void setPlugId(String plugId) {
        // Example: the first non-multiple instance of a class keeps its key K and stores it in the
        // map. A later instance created with key L gets K instead, so it equals the first one.
        if (multiple) {
            this.plugId = plugId;
        } else if (plugIdMap.containsKey(getClass())) {
            String availableId = plugIdMap.get(getClass());
            this.plugId = availableId;
        } else {
            this.plugId = plugId;
            plugIdMap.put(getClass(), plugId);
        }
    }

    /**
     * After this, the next non-multiple instance of the class keeps its own key and records it as
     * the new shared id.
     */
    public void clearPlugsId() {
        plugIdMap.remove(getClass());
    }

    @Override
    public void setExecutingThread(Thread executingThread) {
        this.executingThread = executingThread;
    }

    public Thread getExecutingThread() {
        return executingThread;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public boolean shouldShow() {
        return shouldShow;
    }

    private long processStartIndex;
    private long processTotalIndex;
    private long processCurrentIndex;

    public long getPresentActionValue() {
        return processCurrentIndex;
    }

    public long getTotalMetric() {
        return processTotalIndex;
    }

    /**
     * With a total of 100, a current value of 40 gives true and 100 gives false. The result is
     * always false once the plug is complete or when no total is set.
     */
    public boolean shouldIndicatedProgress() {
        if (isComplete()) {
            return false;
        }
        return processTotalIndex > 0 && processCurrentIndex < processTotalIndex;
    }

    public boolean isComplete() {
        return complete;
    }

    public void updateView() {
        SpikeActivityPlugExecutorModel.getInstance().fireTableCellUpdated(getPlugRow(), 0);
    }

    /**
     * Repaints through the singleton model rather than the attached one. Each call with true
     * notifies every listener again with the current time. A call with false only stores the flag.
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
        if (this.complete) {
            SpikeActivityPlugExecutorModel.getInstance().fireTableCellUpdated(getPlugRow(), 0);
            for (ProcessCompletionListener processCompletionListener : plistenerList) {
                processCompletionListener.onProcessComplete(new Date());
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    public List<SpikeActivityPlugEventAction> getRelatedActions() {
        List<SpikeActivityPlugEventAction> actions = new ArrayList<>();
        if (aboutAction != null) {
            actions.add(aboutAction);
        }
        return actions;
    }

    @Override
    public JMenu getCustomContextMenu() {
        return null;
    }

    public String getPlugAboutInfo() {
        return builder.toString();
    }

    @Override
    public ContextTableModel getEventReportModel() {
        return new DefaultStringDisplayLayoutModel(false);
    }

    public void putMessageInfo(String title, String message) {
    }

    public SpikeActivityPlugEventAction getAboutAction() {
        return aboutAction;
    }

    public void setAboutAction(SpikeActivityPlugEventAction aboutAction) {
        this.aboutAction = aboutAction;
    }

    public String getPlugName() {
        return getClass().getSimpleName();
    }

    /**
     * A time already in the past prints a notice and returns at once. Otherwise the plug sleeps
     * for the remaining whole seconds, truncated, so 90.7 seconds ahead sleeps 90.
     */
    public void pauseTill(Date time) {
        if (time.before(new Date())) {
            System.out.println("Has Passed");
        } else {
            Calendar c = Calendar.getInstance();
            long start = c.getTimeInMillis();
            c.setTime(time);
            long end = c.getTimeInMillis();
            pausePlugSignal((end - start) / 1000);
        }
    }

    /**
     * Sleeps the calling thread. An interrupt ends the pause early and sets the interrupt flag
     * again.
     */
    public void pausePlugSignal(long seconds) {
        try {
            Thread t = getExecutingThread();
            if (t != null) {
                Thread.sleep(seconds * 1000);
            } else {
                Thread.sleep(seconds * 1000);
            }
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    public long getProcessCurrentIndex() {
        return processCurrentIndex;
    }

    public void setProcessCurrentIndex(long processCurrentIndex) {
        this.processCurrentIndex = processCurrentIndex;
    }

    public long getProcessTotalIndex() {
        return processTotalIndex;
    }

    public void setProcessTotalIndex(long processTotalIndex) {
        this.processTotalIndex = processTotalIndex;
    }

    public long getProcessStartIndex() {
        return processStartIndex;
    }

    public void setProcessStartIndex(long processStartIndex) {
        this.processStartIndex = processStartIndex;
    }

    /**
     * The executor models set executingThread only when they start a dedicated thread. This method
     * interrupts that thread and then waits for it to finish.
     */
    public void killPlugSignal() {
        Thread t = getExecutingThread();
        if (t != null) {
            try {
                t.interrupt();
                t.join();
            } catch (InterruptedException ignore) {
            }
        }
    }
}
