/*
 * Reuses the text table source's loading, saving and in-memory database unchanged, setting only
 * the folder, a comma as separator and the ".csv" extension.
 */
package com.BrasaLin.JDBC;

/**
 * Project tables kept as comma separated files (".csv", one a table, in the folder "spreadsheets" of the
 * project) that spreadsheet programs open; the first line names the columns with their types as the text source
 * does.
 */
public class ExcelTableSource extends TextTableSource {

    public static final String SPREADSHEET_FOLDER = "spreadsheets";

    public ExcelTableSource(boolean is_sql, String path) throws Exception {
        super(is_sql, path, SPREADSHEET_FOLDER, ",", ".csv");
    }
}
