/*
 * Opens the project's embedded database exactly as SqlTableSource does, adding nothing of its own.
 */
package com.BrasaLin.JDBC;

/**
 * The embedded database of a project opened for the program's own table access:
 * the same H2 file as {@link SqlTableSource}.
 */
public class DefaultTableSource extends SqlTableSource {

    public DefaultTableSource(String path) throws Exception {
        super(path);
    }
}
