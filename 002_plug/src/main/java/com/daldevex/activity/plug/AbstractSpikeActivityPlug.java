/*
 * Base class for background activity plugs that an executor model runs and shows as table rows. It
 * keeps progress counters, start and completion flags, a waiting message and repeat-round
 * counters. Its setters ask the attached model to refresh a cell, and setComplete(true) also
 * notifies completion listeners. Identity is the runtime class plus the plug id, and non-multiple
 * plugs of one class share a single id through a static map, so the model's duplicate checks treat
 * them as the same plug. refreshEventPlug re-queues the plug with the model until the configured
 * round count is reached.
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
     * Initial waiting text, shown until setMessage replaces it; getWaitingMessage returns this
     * same value.
     */
    private String message = "Please wait while process initializes...";
    /**
     * Holds the text returned by getPlugAboutInfo; releaseResource replaces it with an empty
     * builder.
     */
    private StringBuilder builder;
    protected boolean shouldShow = false;
    private String plugId;
    /**
     * Shared by all instances: for each non-multiple runtime class it holds the first id
     * registered, which later instances of that class reuse until clearPlugsId removes the entry.
     */
    protected static final transient Map<Class<? extends AbstractSpikeActivityPlug>, String> plugIdMap = new HashMap<>();
    protected static final transient Map<String, AbstractSpikeActivityPlug> ACTIVE_PLUG_MAP = new HashMap<>();
    /**
     * When true, each instance keeps the id it was given; when false, setPlugId consults plugIdMap
     * instead.
     */
    private boolean multiple;
    private int plugRow;
    /**
     * Model that receives cell refreshes and add or remove requests; it is null until startPlug
     * attaches one, and while it is null those calls do nothing.
     */
    private SpikeActivityPlugExecutorModel eventThreadingModel;
    private ExecutorService executorService;
    /**
     * Recorded by the model only when it runs the plug on a thread of its own; killPlugSignal
     * interrupts this thread.
     */
    private Thread executingThread;
    private final Date eventDate;
    protected boolean complete;
    protected boolean started;
    private SpikeActivityPlugEventAction aboutAction;
    private String eventName;
    /**
     * Cell coordinates used by updateProgressView; they are separate from plugRow, which
     * setMessage and setComplete refresh at column 0.
     */
    protected int row;
    protected int col;

    /**
     * Creates a non-multiple plug with a key from generateKey(5); if another instance of the same
     * class already registered an id, that id is used instead.
     */
    public AbstractSpikeActivityPlug() {
        this(false);
    }

    /**
     * Behaves like the no-argument constructor; the name is not stored.
     */
    public AbstractSpikeActivityPlug(final String name) {
        this(false);

    }

    /**
     * Requests a repaint of the (row, col) cell; the model posts the request to the Swing event
     * thread.
     */
    public void updateProgressView() {
        if (null != eventThreadingModel) {
            eventThreadingModel.fireTableCellUpdated(row, col);
        }
    }

    public AbstractSpikeActivityPlug(final boolean multiple) {
        this(multiple, CommonRandomNoUtils.generateKey(5));
    }

    /**
     * Always creates a multiple plug, so pid is kept as given and is never shared through
     * plugIdMap; the name is not stored.
     */
    public AbstractSpikeActivityPlug(final String pid, final String name) {
        this(true, pid);

    }

    public int getPlugRow() {
        return plugRow;
    }

    @Override
    public String toString() {
        return "" + getClass().getName() + "{" + "plugId=" + plugId + ", multiple=" + multiple + ", processStartIndex=" + processStartIndex + ", processTotalIndex=" + processTotalIndex + ", processCurrentIndex=" + processCurrentIndex + '}';
    }

    /**
     * Listeners are notified on every setComplete(true) call, in registration order;
     * addProcessCompletionListener ignores null.
     */
    private List<ProcessCompletionListener> plistenerList = new ArrayList<>();
    private Future future;
    /**
     * repeatRound counts rounds run by refreshEventPlug; a repeatMax of 0 means no limit.
     */
    private int repeatRound;
    private int repeatMax;
    /**
     * Progress counters: shouldIndicatedProgress compares current with total, while the start
     * index is only stored and reported by toString.
     */
    private long processStartIndex;
    private long processTotalIndex;
    private long processCurrentIndex;

    @Override
    public void addProcessCompletionListener(final ProcessCompletionListener plistener) {
        if (null != plistener) {
            plistenerList.add(plistener);
        }

    }

    /**
     * setPlugId must run after multiple is assigned, because it reads that flag to decide whether
     * to share the id.
     */
    public AbstractSpikeActivityPlug(final boolean multiple, final String pid) {
        builder = new StringBuilder();
        this.multiple = multiple;
        eventDate = new Date();
        setPlugId(pid);
    }

    @Override
    public void setPlugRow(final int plugRow) {
        this.plugRow = plugRow;
    }

    @Override
    public void setEventThreadingModel(final SpikeActivityPlugExecutorModel eventThreadingModel) {
        this.eventThreadingModel = eventThreadingModel;
    }

    /**
     * Blocks the calling thread for the given number of seconds, then asks the model to drop this
     * plug, which it does only if the plug is complete. An interruption restores the interrupt
     * flag and skips the removal.
     */
    public synchronized void removeFromEventView(final int seconds) {
        try {
            Thread.sleep(seconds * 1000);
            if (null != eventThreadingModel) {
                eventThreadingModel.removeEventPlug(this);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

    }

    @Override
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Sends data as the request body in the platform default charset and returns each response
     * line followed by "\n". A successful result is therefore empty or ends in a newline: response
     * lines "a" and "b" give "a\nb\n". Any failure returns exactly "ERROR".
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
        } catch (Exception ex) {
            return "ERROR";
        }

    }

    public void setExecutorService(final ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public void setFutureHandle(final Future handle) {
        this.future = handle;
    }

    /**
     * The model calls this after computeUpdate whenever the plug reports complete; afterwards
     * getPlugAboutInfo returns an empty string.
     */
    @Override
    public void releaseResource() {
        builder = new StringBuilder();
    }

    /**
     * Sleeps for delay seconds, then queues the plug on the shared singleton model rather than the
     * attached one; that model starts the plug unless it is already started.
     */
    public void addNewEventView(final int delay, final SpikeActivityPlug plug) {
        try {
            Thread.sleep(delay * 1000);
            SpikeActivityPlugExecutorModel.getInstance().addEventPlugAtBottom(plug);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Uses the attached model and does nothing if none is attached; the model puts the plug at the
     * front of its list and starts it unless it is already started.
     */
    public void addNewEventView(final SpikeActivityPlug plug) {
        if (null != eventThreadingModel) {
            eventThreadingModel.addEventPlugAtBottom(plug);
        }

    }

    /**
     * repeatMax is taken only while repeatRound is still 0; once rounds are being counted, the
     * argument is ignored and one more round runs.
     */
    public void refreshAndRepeatFor(final int repeatMax) {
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
     * Each call counts one round. With repeatMax 3, the first two calls set repeatRound to 1 and 2
     * and re-queue the plug, and the third call reaches 3 and only marks it complete. With
     * repeatMax 0, the counter stays at 0 and every call re-queues the plug.
     */
    public void refreshEventPlug() {
        if (repeatMax == 0) {
            this.repeatRound = 0;
        } else {
            this.repeatRound++;
        }

        if ((repeatMax != 0) && (repeatRound >= repeatMax)) {
            this.repeatRound = repeatMax;
            setComplete(true);
        } else {
            // setComplete(true) must come first, because the model removes only complete plugs.
            // setStarted(false) lets startPlug run the plug again when it is re-added.
            setComplete(true);
            setStarted(false);
            if (null != eventThreadingModel) {
                // Drops the plug from the model's list without touching the table, so the add that
                // follows is not rejected as a duplicate.
                eventThreadingModel.removeEventPlugIgnoreView(this);
            }
            
            addNewEventView(this);
        }
    }

    /**
     * True only after a bounded run has reached its limit; always false when repeatMax is 0.
     */
    public boolean isRoundsComplete() {
        return (repeatMax > 0) && (repeatMax == repeatRound);
    }

    /**
     * The model's addEventPlugAtTop appends the plug to the end of its list and adds its table row
     * at the bottom.
     */
    public void addNewEventViewFromTop(final SpikeActivityPlug plug) {
        if (null != eventThreadingModel) {
            eventThreadingModel.addEventPlugAtTop(plug);
        }

    }

    @Override
    public String getWaitingMessage() {
        return getMessage();
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(final boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * Refreshes column 0 of plugRow through the attached model; nothing is refreshed if no model
     * is attached.
     */
    public void setMessage(final String message) {
        this.message = message;
        if (null != eventThreadingModel) {
            eventThreadingModel.fireTableCellUpdated(getPlugRow(), 0);
        }

    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setShouldShow(final boolean shouldShow) {
        this.shouldShow = shouldShow;
    }
            
    @Override
    public String getEventName() {
        // Falls back to the runtime class's simple name while eventName is null.
        return null == eventName ? getClass().getSimpleName() : eventName;
    }

    /**
     * Units per message are the length divided by 160, rounded up, then multiplied by mobileCount.
     * For example, 161 characters give 1 + 1 = 2, so 3 recipients give 6. An empty message gives
     * 0, and a null message throws.
     */
    public int computeTotalUnits(final String message, final int mobileCount) {
        int chaCount = message.length();
        int newfactor = (chaCount / 160) + ((chaCount % 160) > 0 ? 1 : 0);
        return mobileCount * newfactor;
    }

    /**
     * Returns a new action that does nothing; subclasses override this to react to a double click.
     */
    @Override
    public Runnable getDoubleClickAction() {
        return new Runnable() {

            @Override
            @SuppressWarnings("empty-statement")
            public void run() {

            }
        };

    }

    /**
     * Two plugs are equal when their runtime classes match and their plug ids match, with two null
     * ids counting as equal. The model's contains and indexOf checks rely on this to detect
     * duplicates.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractSpikeActivityPlug other = (AbstractSpikeActivityPlug) obj;
        return (getPlugId() == null) ? (other.getPlugId() == null) : getPlugId().equals(other.getPlugId());
    }

    /**
     * Uses only the plug id, which stays consistent with equals because equal plugs always share
     * an id.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + (this.getPlugId() != null ? this.getPlugId().hashCode() : 0);
        return hash;
    }

    @Override
    public final String getPlugId() {
        return plugId;
    }

    /**
     * For a non-multiple plug, the first instance of a runtime class stores its id, and every
     * later instance of that class takes the stored id and drops the one passed in. For example,
     * two no-argument instances of the same subclass end up with one id and are equal to each
     * other.
     */
    private void setPlugId(final String plugId) {
        if (multiple) {
            this.plugId = plugId;
        } else {
            if (AbstractSpikeActivityPlug.plugIdMap.containsKey(getClass())) {
                final String availableId = AbstractSpikeActivityPlug.plugIdMap.get(getClass());
                this.plugId = availableId;
            } else {
                this.plugId = plugId;
                AbstractSpikeActivityPlug.plugIdMap.put(getClass(), plugId);
            }
        }
    }

    /**
     * Only the next non-multiple instance of this class registers a new id; existing instances
     * keep the id they already have.
     */
    public void clearPlugsId() {
        AbstractSpikeActivityPlug.plugIdMap.remove(getClass());
    }

    @Override
    public void setExecutingThread(final Thread executingThread) {
        this.executingThread = executingThread;
    }

    public Thread getExecutingThread() {
        return executingThread;
    }

    @Override
    public Date getEventDate() {
        return eventDate;
    }

    @Override
    public boolean shouldShow() {
        return shouldShow;
    }

    @Override
    public long getPresentActionValue() {
        return this.processCurrentIndex;
    }

    @Override
    public long getTotalMetric() {
        return processTotalIndex;
    }

    /**
     * For example, total 10 and current 4 give true, while current 10 gives false. A total of 0,
     * or a complete plug, always gives false.
     */
    @Override
    public boolean shouldIndicatedProgress() {
        if (isComplete()) {
            return false;
        }

        return (processTotalIndex > 0 && processCurrentIndex < processTotalIndex);
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    /**
     * Refreshes through the singleton model rather than the attached one.
     */
    public void updateView() {
        SpikeActivityPlugExecutorModel.getInstance().fireTableCellUpdated(this.getPlugRow(), 0);
    }

    /**
     * Only true triggers the refresh and the listeners, and each listener receives its own Date.
     * Calling setComplete(true) twice notifies the listeners twice.
     */
    @Override
    public void setComplete(final boolean complete) {
        this.complete = complete;
        if (complete) {
            SpikeActivityPlugExecutorModel.getInstance().fireTableCellUpdated(this.getPlugRow(), 0);
            for (ProcessCompletionListener processCompletionListener : plistenerList) {
                processCompletionListener.onProcessComplete(new Date());
            }
        }

    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void setStarted(final boolean started) {
        this.started = started;
    }

    @Override
    public List<SpikeActivityPlugEventAction> getRelatedActions() {
        // Builds a new list on each call; it is empty when no about action is set.
        List<SpikeActivityPlugEventAction> actions = new ArrayList<>();
        if (null != aboutAction) {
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
        // Creates a new report model on every call.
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
     * A time already past prints a note and returns at once. Otherwise the method sleeps whole
     * seconds, truncated, so a target 2.9 s ahead sleeps 2 s. A null time throws.
     */
    public void pauseTill(final Date time) {
        if (time.before(new Date())) {
            System.out.println("Has Passed");
            return;
        }
        Calendar c = Calendar.getInstance();
        final long start = c.getTimeInMillis();
        c.setTime(time);
        final long end = c.getTimeInMillis();
        pausePlugSignal((end - start) / 1000);

    }

    /**
     * Sleeps the calling thread, whichever thread that is; an interruption ends the sleep early
     * and restores the interrupt flag.
     */
    public void pausePlugSignal(final long seconds) {

        try {
            final Thread t = getExecutingThread();
            if (null != t) {
                Thread.sleep(seconds * 1000);
            } else {
                Thread.sleep(seconds * 1000);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

    }

    public long getProcessCurrentIndex() {
        return processCurrentIndex;
    }

    public void setProcessCurrentIndex(final long processCurrentIndex) {
        this.processCurrentIndex = processCurrentIndex;
    }

    public long getProcessTotalIndex() {
        return processTotalIndex;
    }

    public void setProcessTotalIndex(final long processTotalIndex) {
        this.processTotalIndex = processTotalIndex;
    }

    public long getProcessStartIndex() {
        return processStartIndex;
    }

    public void setProcessStartIndex(final long processStartIndex) {
        this.processStartIndex = processStartIndex;
    }

    /**
     * Interrupts the recorded executing thread and blocks until that thread ends. Does nothing
     * when no thread was recorded, as happens when the plug ran on an executor.
     */
    public void killPlugSignal() {
        final Thread t = getExecutingThread();
        if (null != t) {
            try {
                t.interrupt();
                t.join();
            } catch (InterruptedException ex) {
            }
        }

    }

}
