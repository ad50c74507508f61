/*
 * Fetches the rows of one well or pick table that have x, y and time set, as a table. The first
 * method takes the project database and turns any exception into a logged null; the second checks
 * names, the table and each column, and builds a query whose WHERE clause requires all three
 * columns to be non-null.
 */
package com.BrasaLin.Well;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.SqlTableSource;
import com.BrasaLin.Volume.VolumeManager;

/**
 * Reads well (or pick) data sets of the open volume project: a data set is a table of its database
 * ({@link VolumeManager#getDatabase()}) with a location (x, y columns) and a time per row.
 */
public class WellDataLoader {

    /**
     * the rows of a data set that have a location and a time: every column of the table, only the rows whose x, y
     * and time columns hold a value; null when no volume database is open, a name is empty, or the data set or one
     * of its columns does not exist
     */
    public static Table_Abstract loadTable(String dataSet, String xColumn, String yColumn, String timeColumn) {
        try {
            // Any failure while getting the database or querying is logged with ExceptionMonitor,
            // and the caller only sees null.
            return loadTable(VolumeManager.getInstance().getDatabase(), dataSet, xColumn, yColumn, timeColumn);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /** as {@link #loadTable(String, String, String, String)}, from the given database */
    public static Table_Abstract loadTable(DatabaseConnection database, String dataSet, String xColumn,
            String yColumn, String timeColumn) throws Exception {
        if (database == null || isEmpty(dataSet) || isEmpty(xColumn) || isEmpty(yColumn) || isEmpty(timeColumn))
            return null;
        // Checking the table and columns first makes a missing name return null instead of a
        // failing query.
        if (!database.hasTable(dataSet))
            return null;
        String[] columns = { xColumn, yColumn, timeColumn };
        StringBuilder where = new StringBuilder();
        for (String column : columns) {
            // A single missing column returns null even when the WHERE clause is half built; each
            // column name goes through SqlTableSource.quote.
            if (!database.hasColumn(dataSet, column))
                return null;
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(SqlTableSource.quote(column))
                    .append(" IS NOT NULL");
        }
        // The table name is quoted like the columns; every column of the table is selected.
        return database.queryTable(dataSet, "SELECT * FROM " + SqlTableSource.quote(dataSet) + where, 0);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
