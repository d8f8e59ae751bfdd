package com.daldevex.activity.plug;

import com.daldevex.desktop.tables.ContextTableModel;

import java.util.LinkedList;

import javax.swing.SwingUtilities;

/**
 * Single-column table of plugs. The list is guarded by this object's monitor, and table events are
 * posted to the event thread.
 */
public final class ActivityPlugMessageFeedbackTableModel extends ContextTableModel {

    private LinkedList<SpikeActivityPlug> updatePlugs = new LinkedList<>();

    /**
     * A plug equal to one already listed is ignored. The insert event names row 0 even though the
     * plug is appended at the end.
     */
    public synchronized void addEventPlugAtBottom(final SpikeActivityPlug plug) {
        if (updatePlugs.contains(plug)) {
            return;
        }

        updatePlugs.addLast(plug);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                fireTableRowsInserted(0, 0);
            }
        });

    }

    public synchronized void addEventPlugAtTop(final SpikeActivityPlug plug) {
        if (updatePlugs.contains(plug)) {
            return;
        }

        updatePlugs.addFirst(plug);

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                fireTableRowsInserted(0, 0);
            }
        });

    }

    /**
     * Removes only complete plugs. The row is captured before removal so the delete event names
     * the old index.
     */
    public synchronized void removeEventPlugAtTop(final SpikeActivityPlug plug) {
        if (updatePlugs.contains(plug) && plug.isComplete()) {
            final int row = updatePlugs.indexOf(plug);
            plug.setComplete(true);
            updatePlugs.remove(plug);

            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    fireTableRowsDeleted(row, row);
                }
            });

        }

    }

    @Override
    public synchronized int getRowCount() {
        return updatePlugs.size();
    }

    @Override
    public synchronized String loadContextHeadingFor(final int rowIndex, final int columnIndex) {
        SpikeActivityPlug plug = updatePlugs.get(rowIndex);
        return "Process ID: " + plug.getEventName();
    }

    @Override
    public synchronized String loadToolTipMessage(final int rowIndex, final int columnIndex) {
        SpikeActivityPlug plug = updatePlugs.get(rowIndex);
        return plug.getMessage();
    }

    @Override
    public synchronized Object loadValueAt(final int rowIndex, final int columnIndex) {
        return updatePlugs.get(rowIndex);
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    /**
     * A row past the end returns the first plug, which throws on an empty list. Each read records
     * the row into the plug so later cell refreshes target it.
     */
    @Override
    public synchronized Object getValueAt(final int rowIndex, final int columnIndex) {
        if (rowIndex >= updatePlugs.size()) {
            return updatePlugs.getFirst();
        }

        SpikeActivityPlug plug = updatePlugs.get(rowIndex);
        if (plug.isComplete()) {
            plug.setPlugRow(rowIndex);
            return plug;
        }

        plug.setPlugRow(rowIndex);
        return plug;
    }

    @Override
    public Class getColumnClass(final int columnIndex) {
        return SpikeActivityPlug.class;
    }

    @Override
    public String getColumnName(int column) {
        return "";
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        return false;
    }

}
