/*
 * Contract for a background activity shown as a table row. The executor model attaches itself,
 * runs computeUpdate on a worker, then reads progress, messages, flags and actions to display the
 * plug. ProcessCompletionListener receives a date when a plug completes.
 */
package com.daldevex.activity.plug;

import com.daldevex.desktop.tables.ContextTableModel;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.ImageIcon;
import javax.swing.JMenu;

public interface SpikeActivityPlug {
    
    public interface ProcessCompletionListener{
        
        public void onProcessComplete(Date date);
        
    }

    /**
     * The model calls this on a worker thread while holding the plug's monitor, only when
     * isStarted is false, and always passes col 0.
     */
    public void computeUpdate(final SpikeActivityPlugExecutorModel eventTableModel, final int row, final int col) throws Exception;

    public String getMessage();

    public String getWaitingMessage();
    
    public Runnable getDoubleClickAction();

    public void setPlugRow(int row);

    public long getTotalMetric();

    public boolean shouldIndicatedProgress();

    public long getPresentActionValue();

    public ImageIcon getIcon();
    
    public boolean shouldShow();

    public boolean isStarted();

    public boolean isComplete();

    public void setComplete(boolean complete);

    public void setStarted(boolean started);

    public Date getEventDate();

    public void setExecutingThread(final Thread t);

    public void setFutureHandle(final Future f);

    public ExecutorService getExecutorService();

    public String getPlugId();

    public String getEventName();

    public void releaseResource();

    public List<SpikeActivityPlugEventAction> getRelatedActions();

    public JMenu getCustomContextMenu();

    public ContextTableModel getEventReportModel();

    public void setEventThreadingModel(final SpikeActivityPlugExecutorModel eventThreadingModel);

    public void addProcessCompletionListener(final ProcessCompletionListener plistener);
    
}
