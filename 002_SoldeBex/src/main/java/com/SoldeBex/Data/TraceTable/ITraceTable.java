/*
 * Defines how a trace table is read and written and how it fills ensembles. Cells are read and
 * written one at a time through typed get and put calls, addressed by a long row and an int column
 * index. Changes are kept until saveCurrentSection writes them to disk. The populateEnsemble
 * variants pick rows and add one trace per row; fillEnsembleHeaders then copies every column of
 * those rows into the trace headers, and mergeHeaderValue carries an edited header column back to
 * the rows.
 */
package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;

import java.util.ArrayList;
import java.util.List;

/**
 * A table with one row per trace, stored in a project folder. Rows are addressed with long indices.
 * The ensembles filled from it get one trace per selected row; its columns become dictionary entries
 * (table name, column name).
 */
public interface ITraceTable {

    /** folder holding the table files */
    String path();

    /** name of the table, also the table name of its ensemble dictionary entries */
    String name();

    /**
     * The row count is a long, so rows are addressed past the int range, while column counts and
     * indices stay int.
     */
    long rowCount();

    int column_count();

    boolean column_exists(String name) throws Exception;

    /** index of a column, throws when the table has no such column */
    int column_indexOfColumn(String name) throws Exception;

    String column_name(int column) throws Exception;

    /**
     * The returned type decides which get and put pair fits the column; fillEnsembleHeaders picks
     * its header put from it.
     */
    DataType column_type(int column) throws Exception;

    /**
     * Adds a column; every row holds 0 (false, empty text) in it. When a column of that name exists its index is
     * returned and nothing is added.
     *
     * @return the index of the column
     */
    int column_append(String name, DataType type) throws Exception;

    /** sets the value of every row of a column and writes the column to disk */
    void setColumnValue(int column, float value) throws Exception;

    /** true when the memory the table holds for a column of this type is more than the memory still free */
    boolean needToExpandTableMemory(DataType type);

    /**
     * Appends rows firstRow .. firstRow + maxRows - 1 (as far as they exist) to a table, adding the columns the
     * table lacks.
     *
     * @return the number of rows appended
     */
    int populateTable(Table_Abstract table, long firstRow, int maxRows) throws Exception;

    /** all column names */
    ArrayList<String> columns() throws Exception;

    /** the column names that start with prefix (case ignored) */
    ArrayList<String> columns(String prefix) throws Exception;

    int getInt(long row, int column) throws Exception;

    long getLong(long row, int column) throws Exception;

    float getFloat(long row, int column) throws Exception;

    double getDouble(long row, int column) throws Exception;

    boolean getBool(long row, int column) throws Exception;

    String getString(long row, int column) throws Exception;

    void putInt(long row, int column, int value) throws Exception;

    void putLong(long row, int column, long value) throws Exception;

    void putFloat(long row, int column, float value) throws Exception;

    void putDouble(long row, int column, double value) throws Exception;

    void putBool(long row, int column, boolean value) throws Exception;

    /** writes the changed values to disk */
    void saveCurrentSection() throws Exception;

    /** adds a trace for each of the first count rows listed in rows */
    void populateEnsemble(Ensemble ensemble, Column_Long rows, int count) throws Exception;

    /** adds a trace for each row whose integer value in column lies in [low, high] */
    void populateEnsemble(Ensemble ensemble, String column, int low, int high) throws Exception;

    /** adds a trace for each row whose values lie in [low, high] in column and in [low2, high2] in column2 */
    void populateEnsemble(Ensemble ensemble, String column, int low, int high, String column2, int low2, int high2) throws Exception;

    /** adds a trace for each row whose integer value in column is one of keys */
    void populateEnsemble(Ensemble ensemble, String column, List<Integer> keys) throws Exception;

    /** writes the ensemble's header values of a column back to the rows its traces came from */
    void mergeHeaderValue(Ensemble ensemble, String column) throws Exception;


    /**
     * Writes the table's values of each trace's row ({@code EnsembleTrace.traceTableRow}) into the ensemble's
     * trace headers, one header entry per column (table name, column name; added to the dictionary when missing).
     * Traces without a row of this table are left as they are.
     */
    default void fillEnsembleHeaders(com.SoldeBex.Ensemble.Ensemble ensemble) throws Exception {
        // The row count is read once, and every trace's row is checked against it before any cell
        // is read, so a trace pointing past the end is skipped rather than read.
        long rows = rowCount();
        for (int c = 0; c < column_count(); c++) {
            DataType type = column_type(c);
            // The entry is looked up or added once per column, before the trace loop. The
            // dictionary therefore gains every column even when no trace has a row here, and all
            // traces write the same entry index.
            int entry = ensemble.dictionary().addEntry(name(), column_name(c), type);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                com.SoldeBex.Ensemble.EnsembleTrace trace = ensemble.trace(k);
                long row = trace.traceTableRow;
                // A negative row, or one at or past the end, is skipped: with 500 rows, rows -1
                // and 500 are passed over while 0 and 499 are filled.
                if (row < 0 || row >= rows)
                    continue;
                switch (type) {
                case Text:
                    trace.header().putString(entry, getString(row, c));
                    break;
                case Bool:
                    trace.header().putBool(entry, getBool(row, c));
                    break;
                case Long:
                    trace.header().putLong(entry, getLong(row, c));
                    break;
                // Short columns share the int path, so their values reach the header as ints.
                case Short:
                case Int:
                    trace.header().putInt(entry, getInt(row, c));
                    break;
                // Every remaining type is read and stored as a double.
                default:
                    trace.header().putDouble(entry, getDouble(row, c));
                    break;
                }
            }
        }
    }
}
