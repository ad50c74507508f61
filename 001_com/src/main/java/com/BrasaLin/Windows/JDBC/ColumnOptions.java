/*
 * isAddToNamedTable returns false on every call; the class has no state or other members.
 */
package com.BrasaLin.Windows.JDBC;

/**
 * Option of ColumnAddDialog: whether a column added to the first of two tables is also added to the named table
 * of the dialog. Off: the named table is one of the two already.
 */
public class ColumnOptions {

    public static boolean isAddToNamedTable() {
        return false;
    }
}
