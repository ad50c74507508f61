package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A gather of traces. Every trace has a header record and sample data; the header record is indexed by the entry
 * index that the ensemble's {@link EnsembleHeaderDictionary} hands out for a (table, column) pair.
 */
public class Ensemble {

    //===============================================================================================================
    //  Flow flags: the normal path needs the primary flag to be zero and the secondary flag to be non zero

    private static int primaryFlowFlag = 0;
    private static int secondaryFlowFlag = 1;

    public static int getPrimaryFlowFlag() {
        return primaryFlowFlag;
    }

    public static int getSecondaryFlowFlag() {
        return secondaryFlowFlag;
    }

    //===============================================================================================================

    protected EnsembleHeaderDictionary headerDictionary;
    protected final ArrayList<EnsembleTrace> traces = new ArrayList<>();
    protected EnsembleFirstBreakPickPlotData plotData = null;

    public Ensemble() {
        this.headerDictionary = new EnsembleHeaderDictionary();
    }

    public Ensemble(EnsembleHeaderDictionary dictionary) {
        this.headerDictionary = (dictionary != null) ? dictionary : new EnsembleHeaderDictionary();
    }

    public EnsembleHeaderDictionary dictionary() {
        return this.headerDictionary;
    }

    public int traceCount() {
        return this.traces.size();
    }

    public EnsembleTrace trace(int index) {
        return this.traces.get(index);
    }

    /**
     * Appends a new empty trace (empty header, no samples) and returns it.
     */
    public EnsembleTrace addTrace() {
        EnsembleTrace trace = new EnsembleTrace();
        this.traces.add(trace);
        return trace;
    }

    /**
     * Removes all traces; when clearDictionary is set the header dictionary is emptied as well.
     */
    public void clearTraces(boolean clearDictionary) {
        this.traces.clear();
        if (clearDictionary)
            clearDictionary();
    }

    public void clearDictionary() {
        this.headerDictionary.clear();
    }

    public void removeTrace(int index) {
        this.traces.remove(index);
    }

    /**
     * Removes the killed traces: those whose {@link EnsembleTrace#killed} flag is set and those whose header holds
     * true in a boolean kill entry (any table, column named {@link Tools_Ensemble#killName}); traces that never got
     * a value for the entry are kept.
     *
     * @return the number of traces removed
     */
    public int removeKilledTraces() {
        int removed = 0;
        try {
            ArrayList<Integer> killEntries = new ArrayList<>();
            for (int i = 0; i < this.headerDictionary.size(); i++) {
                EnsembleHeaderDictionary.Entry entry = this.headerDictionary.getEntry(i);
                if (entry.type == DataType.Bool && entry.value.equalsIgnoreCase(Tools_Ensemble.killName))
                    killEntries.add(entry.index);
            }

            ArrayList<EnsembleTrace> kept = new ArrayList<>(this.traces.size());
            for (EnsembleTrace trace : this.traces) {
                boolean killed = trace.killed;
                for (int index : killEntries) {
                    if (killed) break;
                    // true is stored as a positive value, entries never written read as a large negative
                    killed = trace.header().getDouble(index) > 0.1;
                }
                if (killed)
                    removed++;
                else
                    kept.add(trace);
            }
            this.traces.clear();
            this.traces.addAll(kept);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return removed;
    }

    /**
     * Clears the kill flag of all traces.
     */
    public void resetAllKillFlags() {
        for (EnsembleTrace trace : this.traces)
            trace.killed = false;
    }

    /**
     * Replaces the content of the target with a copy of this ensemble: same dictionary entries (same indices) and
     * copies of every trace.
     */
    public void copyToOtherEnsemble(Ensemble target) {
        try {
            if (target == null || target == this)
                return;
            target.headerDictionary = this.headerDictionary.createExactCopy();
            target.traces.clear();
            for (EnsembleTrace trace : this.traces)
                target.traces.add(trace.createExactCopy());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public EnsembleFirstBreakPickPlotData pickPlotData() {
        if (this.plotData == null)
            this.plotData = new EnsembleFirstBreakPickPlotData();
        return this.plotData;
    }

    //===============================================================================================================
    //  Sorting: direction 0 sorts ascending, anything else descending. Traces lacking a key sort last.

    public void sortInt(int direction, String table1, String column1, String table2, String column2) {
        sortByKeys(direction, table1, column1, table2, column2, false);
    }

    public void sortLong(int direction, String table1, String column1, String table2, String column2) {
        sortByKeys(direction, table1, column1, table2, column2, false);
    }

    public void sortDouble(int direction, String table, String column) {
        sortByKeys(direction, table, column, null, null, true);
    }

    protected void sortByKeys(int direction, String table1, String column1, String table2, String column2, boolean asDouble) {
        try {
            int index1 = this.headerDictionary.getEntryIndex_ReturnInvalid(table1, column1);
            if (index1 < 0)
                return;
            int index2 = -1;
            if (table2 != null && column2 != null)
                index2 = this.headerDictionary.getEntryIndex_ReturnInvalid(table2, column2);

            final int n = this.traces.size();
            final double[] key1 = new double[n];
            final double[] key2 = new double[n];
            final long[] longKey1 = new long[n];
            final long[] longKey2 = new long[n];
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                EnsembleTrace trace = this.traces.get(i);
                order[i] = i;
                if (asDouble) {
                    key1[i] = trace.header().getDouble(index1);
                    key2[i] = index2 >= 0 ? trace.header().getDouble(index2) : 0.0;
                } else {
                    longKey1[i] = trace.header().getLong(index1);
                    longKey2[i] = index2 >= 0 ? trace.header().getLong(index2) : 0L;
                }
            }

            Comparator<Integer> comparator;
            if (asDouble)
                comparator = (a, b) -> {
                    int c = Double.compare(key1[a], key1[b]);
                    return c != 0 ? c : Double.compare(key2[a], key2[b]);
                };
            else
                comparator = (a, b) -> {
                    int c = Long.compare(longKey1[a], longKey1[b]);
                    return c != 0 ? c : Long.compare(longKey2[a], longKey2[b]);
                };
            if (direction != 0)
                comparator = comparator.reversed();

            java.util.Arrays.sort(order, comparator);

            ArrayList<EnsembleTrace> sorted = new ArrayList<>(n);
            for (int i = 0; i < n; i++)
                sorted.add(this.traces.get(order[i]));
            this.traces.clear();
            this.traces.addAll(sorted);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
