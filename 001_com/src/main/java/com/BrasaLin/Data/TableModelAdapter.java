/*
 * Adapts a Table_Abstract to Swing's AbstractTableModel. Row and column counts come straight from
 * the table. Every cell read, cell write and column-class lookup dispatches on the column's
 * DataType, so the JTable gets a matching boxed value and renderer. Errors are logged to
 * ExceptionMonitor and replaced by a neutral answer (the default column name, String, or null)
 * instead of reaching Swing.
 */
package com.BrasaLin.Data;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

/**
 * Shows a table of the program ({@link Table_Abstract}) in a JTable: one row a table row, one column a table
 * column, headed by the column name. Cells can be edited; the text typed is stored in the column's type.
 */
public class TableModelAdapter extends AbstractTableModel {

    /**
     * A null table gives an empty model: both counts return 0, so the JTable requests no cells.
     */
    protected final Table_Abstract table;

    public TableModelAdapter(Table_Abstract table) {
        this.table = table;
    }

    public Table_Abstract getTable() {
        return table;
    }

    @Override
    public int getRowCount() {
        return table == null ? 0 : table.row_count();
    }

    @Override
    public int getColumnCount() {
        return table == null ? 0 : table.column_count();
    }

    @Override
    public String getColumnName(int column) {
        try {
            return table.column_name(column);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return super.getColumnName(column);
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        try {
            // Short maps to Integer and FloatIBM maps to Float, matching the getters used in
            // getValueAt so the renderer class fits the value returned.
            switch (table.column_type(column)) {
                case Bool:
                    return Boolean.class;
                case Short:
                case Int:
                    return Integer.class;
                case Long:
                    return Long.class;
                case Float:
                case FloatIBM:
                    return Float.class;
                case Double:
                    return Double.class;
                default:
                    return String.class;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        try {
            // These cases must stay in step with getColumnClass; any type answered as String there
            // is read here with getString.
            switch (table.column_type(column)) {
                case Bool:
                    return table.getBool(row, column);
                case Short:
                case Int:
                    return table.getInt(row, column);
                case Long:
                    return table.getLong(row, column);
                case Float:
                case FloatIBM:
                    return table.getFloat(row, column);
                case Double:
                    return table.getDouble(row, column);
                default:
                    return table.getString(row, column);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell accepts edits; text that does not parse for the column's type is dropped in
        // setValueAt.
        return true;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        try {
            // Text is trimmed before parsing. A null value becomes an empty string, which the
            // numeric parsers reject, so the cell keeps its value.
            String text = value == null ? "" : value.toString().trim();
            DataType type = table.column_type(column);
            switch (type) {
                case Bool:
                    // parseBoolean never throws: only the text true, in any letter case, stores
                    // true, and anything else stores false.
                    table.putBool(row, column, Boolean.parseBoolean(text));
                    break;
                case Short:
                case Int:
                    // Short columns are parsed and written as int, the same way getValueAt reads
                    // them.
                    table.putInt(row, column, Integer.parseInt(text));
                    break;
                case Long:
                    table.putLong(row, column, Long.parseLong(text));
                    break;
                case Float:
                case FloatIBM:
                    table.putFloat(row, column, Float.parseFloat(text));
                    break;
                case Double:
                    table.putDouble(row, column, Double.parseDouble(text));
                    break;
                default:
                    // Text columns store the value untrimmed, unlike the parsed types.
                    table.putString(row, column, value == null ? "" : value.toString());
                    break;
            }
            // Listeners are notified only after a successful write; both catch paths skip this.
            fireTableCellUpdated(row, column);
        } catch (NumberFormatException e) {
            // not a number of the column's type: the cell keeps its value
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
