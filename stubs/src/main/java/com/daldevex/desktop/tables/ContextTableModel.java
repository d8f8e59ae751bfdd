// Stand-in for the maker's com.daldevex desktop tables library, which no registry serves:
// holds only what this project calls.
package com.daldevex.desktop.tables;

import javax.swing.table.AbstractTableModel;

public abstract class ContextTableModel extends AbstractTableModel {

    public abstract String loadContextHeadingFor(int rowIndex, int columnIndex);

    public abstract String loadToolTipMessage(int rowIndex, int columnIndex);

    public abstract Object loadValueAt(int rowIndex, int columnIndex);
}
