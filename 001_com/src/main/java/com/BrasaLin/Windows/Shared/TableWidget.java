/*
 * A JTable inside a scroll pane, with automatic column resizing turned off so columns keep their
 * preferred widths and the pane scrolls sideways.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * A table in a scroll pane; subclasses set their model on {@link #table}.
 */
public class TableWidget extends JScrollPane {

    protected JTable table;

    public TableWidget() {
        table = new JTable();
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setViewportView(table);
    }

    public JTable getTable() {
        return table;
    }

    /** Sets the preferred width of a column of the current model; columns the model lacks are left alone. */
    public void setColumnWidth(int column, int width) {
        try {
            TableColumnModel columns = table.getColumnModel();
            if (column >= 0 && column < columns.getColumnCount())
                columns.getColumn(column).setPreferredWidth(width);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
