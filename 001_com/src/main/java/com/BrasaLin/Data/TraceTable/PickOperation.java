/*
 * Clears picks in one float column of the trace table by overwriting them with missingValue. Picks
 * are chosen either by a min/max test on the pick value or by range filters on other columns. The
 * caller sets the public fields and adds filters, then calls run. run resolves filter column
 * indices once, walks every row, counts removals in removed and saves the section at the end.
 * Picks already equal to missingValue are skipped and never counted.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

/**
 * Removes picks of one pick column of the trace table (sets them to the missing value).
 * <p>
 * Quick mode removes the picks outside minimum .. maximum. Otherwise the rows are chosen by the filters: a row is
 * chosen when, for every filter, its value in the filter's trace-table column lies in the filter's range (filters
 * on columns that the trace table lacks choose nothing); with {@link #optionEnabled} the choice is inverted (the
 * picks of the chosen rows stay, all others are removed).
 */
public class PickOperation {

    /** a range condition on a column; type names the table the column came from */
    public static class Filter {
        public final String type, column;
        public final double lower, upper;

        public Filter(String type, String column, double lower, double upper) {
            this.type = type;
            this.column = column;
            // Bounds given in the wrong order are swapped, so lower 50 with upper 10 keeps 10 to
            // 50; run treats both ends as inclusive.
            this.lower = Math.min(lower, upper);
            this.upper = Math.max(lower, upper);
        }
    }

    public float missingValue = -9999.0f;
    /** the pick column */
    public int columnIndex = -1;
    public boolean quickMode;
    public double minimum, maximum;
    /** options of the polygon filter of the dialog (shots, receivers, midpoints inside); kept for the caller */
    public boolean firstOption, secondOption, thirdOption;
    /** invert the choice of the filters */
    public boolean optionEnabled;
    protected final ArrayList<Filter> filters = new ArrayList<>();
    /** number of picks removed by the last run */
    public long removed;

    public void addFilter(String type, String column, double lower, double upper) {
        filters.add(new Filter(type, column, lower, upper));
    }

    /** runs over every row of the table; the table's section is saved at the end */
    public void run(ITraceTable table, ITraceTableScannerMonitor monitor) throws Exception {
        try {
            removed = 0;
            if (columnIndex < 0)
                throw new IllegalArgumentException("no pick column chosen");
            int[] filterColumns = new int[filters.size()];
            for (int f = 0; f < filterColumns.length; f++) {
                String name = filters.get(f).column;
                // A null or unknown column name becomes -1, which leaves every row unchosen.
                filterColumns[f] = name != null && table.column_exists(name) ? table.column_indexOfColumn(name) : -1;
            }
            long rows = table.rowCount();
            for (long row = 0; row < rows; row++) {
                float pick = table.getFloat(row, columnIndex);
                // The comparison is an exact float match, so only values stored as exactly
                // missingValue count as empty.
                if (pick == missingValue)
                    continue;
                boolean remove;
                if (quickMode) {
                    // Both bounds are inclusive, so a pick equal to minimum or maximum stays.
                    remove = pick < minimum || pick > maximum;
                } else {
                    // With no filters every row counts as chosen, so every pick is removed unless
                    // optionEnabled is set, in which case none is.
                    boolean chosen = true;
                    for (int f = 0; f < filterColumns.length && chosen; f++) {
                        if (filterColumns[f] < 0) {
                            chosen = false;
                            break;
                        }
                        double v = table.getDouble(row, filterColumns[f]);
                        chosen = v >= filters.get(f).lower && v <= filters.get(f).upper;
                    }
                    // remove holds when exactly one of optionEnabled and chosen is true. Example:
                    // chosen with optionEnabled false is removed; unchosen with optionEnabled true
                    // is also removed.
                    remove = optionEnabled != chosen;
                }
                if (remove) {
                    table.putFloat(row, columnIndex, missingValue);
                    removed++;
                }
                // Progress is reported every 1000 rows; the rows > 0 test guards the division.
                if (monitor != null && rows > 0 && row % 1000 == 0)
                    monitor.setPercentDone(100.0 * row / rows);
            }
            table.saveCurrentSection();
            if (monitor != null)
                monitor.setPercentDone(100.0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // The error is logged and rethrown so the caller still sees it; the section is not
            // saved on this path.
            throw e;
        }
    }
}
