/*
 * Opens an existing trace table fully in memory and rejects it when its row count cannot be held
 * in int indices.
 */
package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;

/**
 * A trace table small enough to be held in memory: the files of a {@link TraceTable_Huge} are read completely
 * (one section per column holding every row), so rows are addressed with int indices. Changes are written back
 * with {@link #saveCurrentSection()}.
 */
public class TraceTable extends TraceTable_Huge {

    /**
     * Opens an existing trace table.
     *
     * @param path      the table folder
     * @param tableName the table name
     */
    public TraceTable(String path, String tableName) throws Exception {
        super(path, tableName, true);
        // The check runs after the parent constructor has loaded the table, so a table with
        // 2147483648 rows, one past Integer.MAX_VALUE, is rejected with an exception.
        if (rowCount() > Integer.MAX_VALUE)
            throw new Exception("Trace table " + tableName + " has more rows than int indices reach: " + rowCount());
    }
}
