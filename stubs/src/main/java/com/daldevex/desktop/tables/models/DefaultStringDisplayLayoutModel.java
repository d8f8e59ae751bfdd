// Stand-in for the maker's com.daldevex desktop tables library, which no registry serves:
// holds only what this project calls.
package com.daldevex.desktop.tables.models;

import com.daldevex.desktop.tables.ContextTableModel;

import java.util.ArrayList;
import java.util.List;

// a one-column table of string lines
public class DefaultStringDisplayLayoutModel extends ContextTableModel {

    private final List<String> lines = new ArrayList<String>();

    // the flag the callers pass; this stand-in does not use it
    public DefaultStringDisplayLayoutModel(boolean flag) {
    }

    @Override
    public int getRowCount() {
        return lines.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return lines.get(rowIndex);
    }

    @Override
    public String loadContextHeadingFor(int rowIndex, int columnIndex) {
        return lines.get(rowIndex);
    }

    @Override
    public String loadToolTipMessage(int rowIndex, int columnIndex) {
        return lines.get(rowIndex);
    }

    @Override
    public Object loadValueAt(int rowIndex, int columnIndex) {
        return lines.get(rowIndex);
    }
}
