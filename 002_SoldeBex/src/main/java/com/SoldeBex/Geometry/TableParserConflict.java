/*
 * Holds, for one key, where its first conflict sits in the table and the values of later traces
 * that disagree with the kept row, each as a ConflictColumn with the column name and that trace's
 * value. The constructor sets key, row and first column. The count and the list start empty and
 * are filled by the code that finds the conflicts.
 */
package com.SoldeBex.Geometry;

import java.util.ArrayList;

/**
 * The conflicts a {@link TableParser} found for one key (station) of its table: traces that repeat the key with
 * other values than the ones already in the key's row.
 */
public class TableParserConflict {

    /**
     * One conflicting trace value
     */
    public static class ConflictColumn {
        /** name of the table column */
        public String name;
        /** the value the trace holds (the table keeps the value of the first trace with the key) */
        public double value;

        public ConflictColumn(String name, double value) {
            this.name = name;
            this.value = value;
        }
    }

    /** the key */
    public int id;
    /** the key's row in the table */
    public int row;
    /** table column of the first conflicting value */
    public int column;
    /** number of conflicting values found for the key (also those not kept in {@link #columns}) */
    public int count = 0;
    /** the conflicting values kept, in the order they were found */
    public final ArrayList<ConflictColumn> columns = new ArrayList<>();

    public TableParserConflict(int id, int row, int column) {
        this.id = id;
        this.row = row;
        this.column = column;
    }
}
