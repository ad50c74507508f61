/*
 * Holds a gather of traces and the dictionary that maps (table, column) pairs to header entry
 * indices shared by all of its traces. Traces are added, copied, filtered, killed and sorted in
 * place: each filter or sort builds a new list and refills the same final list. Display and
 * geometry state rides along with the traces: station marks, estimated origin, predicted
 * coordinates and pick plot data, the last two created on first use. prepDelayTimeAnalysisIndices
 * must run before the velocity index arrays or the traces' refractor choices are read. Most
 * methods report exceptions to ExceptionMonitor instead of throwing them.
 */
package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * A gather of traces. Every trace has a header record and sample data; the header record is indexed by the entry
 * index that the ensemble's {@link EnsembleHeaderDictionary} hands out for a (table, column) pair.
 */
public class Ensemble implements Cloneable {

    //===============================================================================================================
    //  Flow flags: the normal path needs the primary flag to be zero and the secondary flag to be non zero

    private static int primaryFlowFlag = 0;
    /**
     * Both flags are static, so every ensemble shares them; the shown code only reads them through
     * the getters below.
     */
    private static int secondaryFlowFlag = 1;

    public static int getPrimaryFlowFlag() {
        return primaryFlowFlag;
    }

    public static int getSecondaryFlowFlag() {
        return secondaryFlowFlag;
    }

    //===============================================================================================================

    protected EnsembleHeaderDictionary headerDictionary;
    /**
     * A final list: methods that reorder or drop traces clear and refill it instead of assigning a
     * new one.
     */
    protected final ArrayList<EnsembleTrace> traces = new ArrayList<>();
    /**
     * Null until pickPlotData or predictedCoordinates creates them on first request.
     */
    protected EnsembleFirstBreakPickPlotData plotData = null;
    protected PredictedCoordinates predicted = null;

    //===============================================================================================================
    //  Station display: how the station (shot or receiver) of a shot or receiver ensemble is marked

    /** mark the ensemble's station */
    public boolean highlightStation = false;
    /** colour of the marks */
    public Color highlightColor = new Color(255, 255, 210);
    /** text naming the kind of station (shot or receiver), null when the ensemble is neither */
    public String stationLabel = null;

    //===============================================================================================================
    //  Position of the ensemble's station as estimated by a geometry optimisation

    /** the origin values below hold an estimate */
    public boolean originComputed = false;
    /** estimated position */
    public double originX = 0.0;
    public double originY = 0.0;
    /** distance from the recorded to the estimated position */
    public double originOffset = 0.0;
    /** direction from the recorded to the estimated position (radians, counter clockwise from the x axis) */
    public double originAzimuth = 0.0;

    //===============================================================================================================
    //  Delay time analysis: dictionary indices of the layer velocities at the source and at the receiver, per layer
    //  (index 0 is the weathering layer); -1 where the ensemble has no such entry. See prepDelayTimeAnalysisIndices.

    public final int[] sourceVelocityIndices = new int[EnsembleTrace.GeometryError.layerCount];
    public final int[] receiverVelocityIndices = new int[EnsembleTrace.GeometryError.layerCount];

    /**
     * Result of a delay time analysis of a shot or receiver ensemble: the recorded position of its station and
     * the correction the analysis suggests.
     */
    public static class PredictedCoordinates {
        /** the analysis produced a correction */
        public boolean valid = false;
        /** the station's key, see {@link Tools_Ensemble#isShotEnsemble} */
        public int stationId = -1;
        /** recorded position */
        public double originalX = 0.0;
        public double originalY = 0.0;
        /** suggested correction: the predicted position is original + delta */
        public double deltaX = 0.0;
        public double deltaY = 0.0;

        /**
         * Copies field by field, so the two objects stay independent after a clone.
         */
        protected void copyFrom(PredictedCoordinates other) {
            this.valid = other.valid;
            this.stationId = other.stationId;
            this.originalX = other.originalX;
            this.originalY = other.originalY;
            this.deltaX = other.deltaX;
            this.deltaY = other.deltaY;
        }
    }

    public Ensemble() {
        this.headerDictionary = new EnsembleHeaderDictionary();
    }

    public Ensemble(EnsembleHeaderDictionary dictionary) {
        // A given dictionary is used as it is, not copied, so ensembles built on the same
        // dictionary share its entries; null gets a fresh empty one.
        this.headerDictionary = (dictionary != null) ? dictionary : new EnsembleHeaderDictionary();
    }

    public EnsembleHeaderDictionary dictionary() {
        return this.headerDictionary;
    }

    public int traceCount() {
        return this.traces.size();
    }

    public EnsembleTrace trace(int index) {
        // The index follows the current order, which sorting and filtering change; ArrayList.get
        // throws for an index outside 0 .. traceCount() - 1.
        return this.traces.get(index);
    }

    /**
     * Appends a new empty trace (empty header, no samples) and returns it.
     */
    public EnsembleTrace addTrace() {
        // The returned trace is the one now last in the list, so the caller fills its header and
        // data in place.
        EnsembleTrace trace = new EnsembleTrace();
        this.traces.add(trace);
        return trace;
    }

    /**
     * Removes all traces; when clearDictionary is set the header dictionary is emptied as well.
     */
    public void clearTraces(boolean clearDictionary) {
        this.traces.clear();
        // Without the flag the dictionary keeps its entries, so traces added later reuse the same
        // entry indices.
        if (clearDictionary)
            clearDictionary();
    }

    public void clearDictionary() {
        this.headerDictionary.clear();
    }

    public void removeTrace(int index) {
        // Later traces move down one index.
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
            // Kill entries are gathered once up front, so the per-trace check only reads header
            // values by index; a kill column in any table counts.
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
                    // The trace's own flag is tested first, and the loop stops at the first entry
                    // that kills.
                    if (killed) break;
                    // true is stored as a positive value, entries never written read as a large negative
                    killed = trace.header().getDouble(index) > 0.1;
                }
                if (killed)
                    removed++;
                else
                    kept.add(trace);
            }
            // The list is replaced only after every trace has been checked, so an exception during
            // the check leaves the traces as they were.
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
            // Copying into itself would clear this ensemble's own list before reading it and lose
            // every trace, so that case returns at once.
            if (target == null || target == this)
                return;
            // The target gets its own dictionary copy with identical indices, so the header
            // entries of the copied traces still line up.
            target.headerDictionary = this.headerDictionary.createExactCopy();
            target.traces.clear();
            for (EnsembleTrace trace : this.traces)
                target.traces.add(trace.createExactCopy());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public PredictedCoordinates predictedCoordinates() {
        // Created on first request, so callers always get a non-null object.
        if (this.predicted == null)
            this.predicted = new PredictedCoordinates();
        return this.predicted;
    }

    /**
     * A copy of the ensemble: same dictionary entries, copies of the traces, the same station, origin and
     * prediction values.
     */
    @Override
    public Ensemble clone() {
        Ensemble copy = new Ensemble();
        // copyToOtherEnsemble handles only the dictionary and the traces, so the display, origin
        // and prediction fields are copied below. Pick plot data is not carried over; the copy
        // builds its own on first use.
        copyToOtherEnsemble(copy);
        copy.highlightStation = this.highlightStation;
        // java.awt.Color is immutable, so both ensembles can hold the same object.
        copy.highlightColor = this.highlightColor;
        copy.stationLabel = this.stationLabel;
        copy.originComputed = this.originComputed;
        copy.originX = this.originX;
        copy.originY = this.originY;
        copy.originOffset = this.originOffset;
        copy.originAzimuth = this.originAzimuth;
        // The prediction is copied into a fresh object rather than shared, so editing one
        // ensemble's prediction leaves the other's alone.
        if (this.predicted != null)
            copy.predictedCoordinates().copyFrom(this.predicted);
        return copy;
    }

    //===============================================================================================================
    //  Trace selection

    /**
     * Removes the traces whose header value (table, column) lies outside min .. max. Nothing is removed when the
     * ensemble has no such entry.
     *
     * @return the number of traces removed
     */
    public int filter(String table, String column, double min, double max) {
        try {
            int index = this.headerDictionary.getEntryIndex_ReturnInvalid(table, column);
            if (index < 0)
                return 0;
            ArrayList<EnsembleTrace> kept = new ArrayList<>(this.traces.size());
            for (EnsembleTrace trace : this.traces) {
                double value = trace.header().getDouble(index);
                // Both bounds are inclusive: with min 100 and max 200, values 100 and 200 stay and
                // 200.5 goes. A NaN value fails both tests and is removed.
                if (value >= min && value <= max)
                    kept.add(trace);
            }
            int removed = this.traces.size() - kept.size();
            this.traces.clear();
            this.traces.addAll(kept);
            return removed;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    /**
     * Removes the traces the selector does not keep. The source-receiver azimuths are worked out from the shot and
     * receiver coordinates (see {@link Tools_Ensemble#computeAzimuthAndOffset}); without coordinates an existing
     * azimuth entry of the trace table is used, and without that nothing is removed.
     *
     * @return the number of traces removed
     */
    public int filterAzimuth(AzimuthSelector selector) {
        try {
            // Azimuth and offset are worked out first, so the entry looked up next holds fresh
            // values whenever coordinates exist.
            Tools_Ensemble.computeAzimuthAndOffset(this);
            int index = this.headerDictionary.getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName, Tools_Ensemble.azimuthName);
            if (index < 0)
                return 0;
            ArrayList<EnsembleTrace> kept = new ArrayList<>(this.traces.size());
            for (EnsembleTrace trace : this.traces) {
                // The header value is treated as degrees and converted to radians for the
                // selector, so a stored 90 reaches it as about 1.5708.
                if (selector.keeps(Math.toRadians(trace.header().getDouble(index))))
                    kept.add(trace);
            }
            int removed = this.traces.size() - kept.size();
            this.traces.clear();
            this.traces.addAll(kept);
            return removed;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    /**
     * Widens the range to the times of the first and the last sample (shifts included) of every usable trace that
     * has samples.
     */
    public void expandTimeRange(Range_Double range) {
        for (EnsembleTrace trace : this.traces) {
            if (!trace.traceOkay() || !trace.hasData())
                continue;
            FloatArrayWrapper data = trace.data();
            double first = data.getFirstSampleCoord_WithShifts();
            range.expandRange(first);
            // The last sample time is first + (length - 1) * interval: with first 10, 501 samples
            // and interval 2, the range grows to take in 10 and 1010.
            range.expandRange(first + (data.length() - 1) * (double) data.getSampleInterval());
        }
    }

    //===============================================================================================================
    //  Delay time analysis

    /**
     * Prepares the delay time analysis: looks up the layer velocity entries of the shot and receiver tables
     * (columns {@link Pecos#getColNameVel(int)}) into {@link #sourceVelocityIndices} and
     * {@link #receiverVelocityIndices}, and assigns every trace's pick to the refractor it travelled along
     * (GeometryError.sourceIndex): among the refractors 1 .. with positive velocities at both ends, the one whose
     * head wave arrives first at the trace's current offset, t = offset / average velocity + source delay +
     * receiver delay. Traces without such a refractor or without offset get 0.
     */
    public void prepDelayTimeAnalysisIndices() {
        try {
            int layers = EnsembleTrace.GeometryError.layerCount;
            for (int i = 0; i < layers; i++) {
                String column = Pecos.getColNameVel(i);
                // Math.max folds any negative invalid index into -1, so later tests only need to
                // check < 0.
                this.sourceVelocityIndices[i] = Math.max(-1, this.headerDictionary.getEntryIndex_ReturnInvalid(Tools_Ensemble.shotTableName, column));
                this.receiverVelocityIndices[i] = Math.max(-1, this.headerDictionary.getEntryIndex_ReturnInvalid(Tools_Ensemble.receiverTableName, column));
            }
            for (EnsembleTrace trace : this.traces) {
                EnsembleTrace.GeometryError error = trace.geometryErrorData();
                Column_Abstract header = trace.header();
                double dx = error.receiverX - error.sourceX;
                double dy = error.receiverY - error.sourceY;
                // The straight-line source-receiver distance comes from the geometry error data.
                // An offset of 0 or NaN skips the refractor loop and leaves the trace on refractor
                // 0.
                double offset = Math.sqrt(dx * dx + dy * dy);
                int best = 0;
                double bestTime = Double.MAX_VALUE;
                // The loop starts at 1, so the weathering layer 0 is never a candidate; it is only
                // the fallback.
                for (int i = 1; i < layers && offset > 0.0; i++) {
                    if (this.sourceVelocityIndices[i] < 0 || this.receiverVelocityIndices[i] < 0)
                        continue;
                    // The velocity is the average of the two end velocities: 1800 at the source
                    // and 2200 at the receiver give 2000. A zero, negative or NaN average is
                    // skipped by the next test.
                    double velocity = 0.5 * (header.getFloat(this.sourceVelocityIndices[i]) + header.getFloat(this.receiverVelocityIndices[i]));
                    if (!(velocity > 0.0))
                        continue;
                    // With offset 2000 and velocity 2000 the first term is 1000; adding layer
                    // statics of 12 and 15 gives 1027. The refractor with the smallest such time
                    // wins, and ties keep the lower index.
                    double time = 1000.0 * offset / velocity + error.sourceStatics[i] + error.receiverStatics[i];
                    if (time < bestTime) {
                        bestTime = time;
                        best = i;
                    }
                }
                // Written for every trace, so any earlier choice is always replaced.
                error.sourceIndex = best;
            }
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
        // sortInt and sortLong take the same path: both keys are read as long.
        sortByKeys(direction, table1, column1, table2, column2, false);
    }

    public void sortLong(int direction, String table1, String column1, String table2, String column2) {
        sortByKeys(direction, table1, column1, table2, column2, false);
    }

    public void sortDouble(int direction, String table, String column) {
        // Only one key is used; the second key stays 0 for every trace, so traces whose first keys
        // tie keep their order.
        sortByKeys(direction, table, column, null, null, true);
    }

    protected void sortByKeys(int direction, String table1, String column1, String table2, String column2, boolean asDouble) {
        try {
            int index1 = this.headerDictionary.getEntryIndex_ReturnInvalid(table1, column1);
            // A missing first key leaves the order unchanged; a missing second key sorts on the
            // first key alone.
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
            // Keys are read once into arrays, so the comparator compares plain numbers instead of
            // reading headers on every comparison.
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
                    // The second key only breaks ties: (5, 2), (5, 1), (3, 7) sort ascending to
                    // (3, 7), (5, 1), (5, 2).
                    return c != 0 ? c : Double.compare(key2[a], key2[b]);
                };
            else
                comparator = (a, b) -> {
                    int c = Long.compare(longKey1[a], longKey1[b]);
                    return c != 0 ? c : Long.compare(longKey2[a], longKey2[b]);
                };
            // Reversing flips both keys. Arrays.sort on objects is stable, so traces with equal
            // keys keep their previous order in either direction.
            if (direction != 0)
                comparator = comparator.reversed();

            // Only the index array is sorted; the trace list is then rebuilt from it and refilled
            // in place.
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
