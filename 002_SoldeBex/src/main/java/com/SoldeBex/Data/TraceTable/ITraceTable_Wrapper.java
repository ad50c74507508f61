/*
 * Pairs a trace table with shot and receiver indexers, so the rows of one shot or receiver can be
 * found by key. Ensembles are filled through the populate methods, which take the same column
 * ranges or key lists as the table's own. Column updates take two calls in order:
 * prepareIndexColumn records the selected rows, then setIntValueUsingPreparedIndices writes into
 * exactly those rows. The indexers are rebuilt on request, both together or the receiver one
 * alone.
 */
package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Ensemble.Ensemble;

import java.util.List;

/**
 * A trace table together with its shot and receiver indexers (fast lookup of the rows of a shot or a receiver).
 */
public interface ITraceTable_Wrapper {

    ITraceTable traceTable();

    /** folder of the trace table */
    String path();

    /** rebuilds the shot and the receiver index */
    void recreateIndexers();

    /** rebuilds the receiver index */
    void recreateReceiverIndex();

    /** writes the values of a column to a text file next to the table, one value a line */
    void exportColumn(String name, boolean roundValues);

    /** adds the rows whose column value lies in [low, high] to the ensemble */
    void populateEnsemble(Ensemble ensemble, String column, int low, int high) throws Exception;

    /** adds the rows whose values lie in [low, high] in column and in [low2, high2] in column2 to the ensemble */
    void populateEnsemble(Ensemble ensemble, String column, int low, int high, String column2, int low2, int high2) throws Exception;

    /** adds the rows whose column value is one of keys to the ensemble */
    void populateEnsemble(Ensemble ensemble, String column, List<Integer> keys) throws Exception;

    /** selects the rows whose column value lies in [low, high] for {@link #setIntValueUsingPreparedIndices} */
    void prepareIndexColumn(String column, int low, int high) throws Exception;

    /** sets a column to a value in the rows selected by {@link #prepareIndexColumn} */
    void setIntValueUsingPreparedIndices(String column, int value) throws Exception;
}
