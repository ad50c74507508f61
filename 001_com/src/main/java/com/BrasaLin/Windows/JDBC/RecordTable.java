/*
 * Keeps records as arrays of column values and shows them in a Swing table model in reverse list
 * order, so view row 0 is the last record. The model reads the list it was given directly, so
 * records appended by the owner appear on the next read of the table.
 */
package com.BrasaLin.Windows.JDBC;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Records (rows of values under named columns, e.g. earlier queries with their results) and the table model that
 * shows them for picking one: the newest record (the last of the list) first, as {@link RowPickerDialog} maps a
 * selected view row back to its record ({@code index = size - 1 - viewRow}).
 */
public class RecordTable {

    /** one record: its values, one a column */
    public static class Record {
        protected final Object[] values;

        public Record(Object... values) {
            // A null argument gives a record with no values; otherwise the array is cloned, so
            // later writes to the caller's array do not change the record.
            this.values = values == null ? new Object[0] : values.clone();
        }

        /** the value of a column, null where the record has none */
        public Object getValue(int column) {
            // A column outside the record is not an error: a record of 2 values asked for column 2
            // or -1 gives null.
            return column >= 0 && column < values.length ? values[column] : null;
        }
    }

    /** the records as a table, newest first */
    public static class RowTableModel extends AbstractTableModel {
        protected final String[] columnNames;
        protected final ArrayList<Record> records;

        public RowTableModel(String[] columnNames, ArrayList<Record> records) {
            this.columnNames = columnNames == null ? new String[0] : columnNames.clone();
            // The list is kept as given, not copied, and no change event is fired when it grows.
            this.records = records == null ? new ArrayList<Record>() : records;
        }

        @Override
        public int getRowCount() {
            return records.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Rows map from the end of the list: with 5 records, view row 0 reads record 4 and
            // view row 4 reads record 0.
            return records.get(records.size() - 1 - row).getValue(column);
        }
    }
}
