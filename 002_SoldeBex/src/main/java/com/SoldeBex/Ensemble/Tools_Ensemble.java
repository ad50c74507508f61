/*
 * Runs whole-ensemble operations on header values and samples. Each method finds header entries
 * through the ensemble dictionary by the table and column names held in the public static fields,
 * creates entries with addEntry where it writes, and then loops over the traces, reading or
 * writing each header by entry index. Geometry values (offset, azimuth, midpoint bins) feed
 * offsets(), which the moveout methods use to shift or resample the samples. Other groups set bulk
 * header values, build child ensembles from copied traces, mark killed, dead, flagged,
 * bias-flagged or noisy traces, and build tables from the dictionary. Errors are logged to
 * ExceptionMonitor and then either rethrown or turned into a false, 0 or -1 result, depending on
 * the method.
 */
package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Operations on whole ensembles: geometry headers (offset, azimuth, inline/crossline), bulk header values,
 * child ensembles and trace noise levels.
 * <p>
 * The header entries these tools read and write are named by the public fields below (table and column names of
 * the ensemble dictionary). They can be changed to match the names a project uses.
 */
public class Tools_Ensemble {

    //===============================================================================================================
    //  Header names used by the tools

    /** table holding the per-trace values (offset, azimuth, bins, noise, kill) */
    public static String traceTableName = "TRACE";
    /** table holding the source position values */
    public static String shotTableName = "SHOT";
    /** table holding the receiver position values */
    public static String receiverTableName = "RECEIVER";
    /** easting column of the shot and receiver tables */
    public static String xName = "X";
    /** northing column of the shot and receiver tables */
    public static String yName = "Y";
    /**
     * Trace table columns written by computeAzimuthAndOffset (offset, azimuth),
     * computeInlineCrossline (midpoint and bins) and computeNoiseLevel (noise level).
     */
    public static String offsetName = "OFFSET";
    public static String azimuthName = "AZIMUTH";
    public static String cmpXName = "CMP_X";
    public static String cmpYName = "CMP_Y";
    public static String inlineName = "INLINE";
    public static String crosslineName = "CROSSLINE";
    public static String noiseName = "NOISE_LEVEL";
    /** boolean column marking killed traces (any table) */
    public static String killName = "KILL";
    /** key column of the shot and of the receiver table (the station number) */
    public static String stationName = "STATION";
    /** DC bias of a trace (trace table) */
    public static String dcBiasName = "DC_BIAS";
    /** index of the first non zero sample of a trace (trace table) */
    public static String firstValidSampleName = "FIRST_VALID_SAMPLE";

    /** a trace is bias flagged when its DC bias exceeds this fraction of its RMS amplitude */
    public static double dcBiasFlagRatio = 0.1;

    /**
     * An instance is needed only for computeDCBias and computeNoiseLevel; all other tools are
     * static.
     */
    public Tools_Ensemble() {
    }

    //===============================================================================================================
    //  Geometry

    /**
     * Computes the source-receiver offset and the source to receiver azimuth (degrees clockwise from north, 0..360)
     * of every trace and stores them as trace table entries.
     *
     * @return false when the ensemble lacks the shot or receiver coordinates
     */
    public static boolean computeAzimuthAndOffset(Ensemble ensemble) {
        try {
            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            // getEntryIndex_ReturnInvalid gives a negative index for a missing entry, which the
            // test below relies on.
            int shotX = dictionary.getEntryIndex_ReturnInvalid(shotTableName, xName);
            int shotY = dictionary.getEntryIndex_ReturnInvalid(shotTableName, yName);
            int receiverX = dictionary.getEntryIndex_ReturnInvalid(receiverTableName, xName);
            int receiverY = dictionary.getEntryIndex_ReturnInvalid(receiverTableName, yName);
            if (shotX < 0 || shotY < 0 || receiverX < 0 || receiverY < 0)
                return false;

            // Both trace table entries are added before the loop, so every trace gets its values
            // at the same indices.
            int offsetIndex = dictionary.addEntry(traceTableName, offsetName, DataType.Double);
            int azimuthIndex = dictionary.addEntry(traceTableName, azimuthName, DataType.Double);

            for (int k = 0; k < ensemble.traceCount(); k++) {
                Column_Abstract header = ensemble.trace(k).header();
                double dx = header.getDouble(receiverX) - header.getDouble(shotX);
                double dy = header.getDouble(receiverY) - header.getDouble(shotY);
                // Passing (dx, dy) to atan2 in this order measures from north toward east:
                // receiver due east (dx 100, dy 0) gives 90, due south gives 180, and due west
                // gives -90, which becomes 270.
                double azimuth = Math.toDegrees(Math.atan2(dx, dy));
                if (azimuth < 0.0)
                    azimuth += 360.0;
                // The offset is the horizontal distance and is never negative; for example dx 300
                // and dy 400 give 500.
                header.putDouble(offsetIndex, Math.sqrt(dx * dx + dy * dy));
                header.putDouble(azimuthIndex, azimuth);
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Bins the midpoint of every trace (the receiver position when there is no shot position) with the grid
     * conversion, which also widens its inline/crossline range, and stores the midpoint and its inline and
     * crossline numbers as trace table entries.
     *
     * @return false when the ensemble lacks receiver coordinates
     */
    public static boolean computeInlineCrossline(Ensemble ensemble, Grid3D_Conversion conversion) {
        try {
            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            int shotX = dictionary.getEntryIndex_ReturnInvalid(shotTableName, xName);
            int shotY = dictionary.getEntryIndex_ReturnInvalid(shotTableName, yName);
            int receiverX = dictionary.getEntryIndex_ReturnInvalid(receiverTableName, xName);
            int receiverY = dictionary.getEntryIndex_ReturnInvalid(receiverTableName, yName);
            if (receiverX < 0 || receiverY < 0)
                return false;
            // Without shot coordinates, the receiver position is binned unchanged instead of the
            // midpoint.
            boolean useShot = shotX >= 0 && shotY >= 0;

            int cmpXIndex = dictionary.addEntry(traceTableName, cmpXName, DataType.Double);
            int cmpYIndex = dictionary.addEntry(traceTableName, cmpYName, DataType.Double);
            int inlineIndex = dictionary.addEntry(traceTableName, inlineName, DataType.Int);
            int crosslineIndex = dictionary.addEntry(traceTableName, crosslineName, DataType.Int);

            for (int k = 0; k < ensemble.traceCount(); k++) {
                Column_Abstract header = ensemble.trace(k).header();
                double x = header.getDouble(receiverX);
                double y = header.getDouble(receiverY);
                if (useShot) {
                    // Midpoint example: receiver (100, 200) and shot (300, 0) give (200, 100).
                    x = 0.5 * (x + header.getDouble(shotX));
                    y = 0.5 * (y + header.getDouble(shotY));
                }
                // inlineNumber and crosslineNumber are read from the conversion right after this
                // call for the same point; the conversion is shared by all traces, and its range
                // grows with each one.
                conversion.addToRangeFinder(x, y);
                header.putDouble(cmpXIndex, x);
                header.putDouble(cmpYIndex, y);
                header.putInt(inlineIndex, conversion.inlineNumber);
                header.putInt(crosslineIndex, conversion.crosslineNumber);
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    //===============================================================================================================
    //  Header values

    /**
     * Sets an integer header entry (created when missing) on the traces from firstTrace on: the first of them gets
     * startValue, each following one increment more.
     */
    public static void setHeaderValue(Ensemble ensemble, String table, String column, int firstTrace, int startValue, int increment) throws Exception {
        try {
            // The entry is created as Int when missing; traces before firstTrace keep whatever
            // values they held.
            int index = ensemble.dictionary().addEntry(table, column, DataType.Int);
            int value = startValue;
            // A negative firstTrace starts the loop at trace 0, which then gets startValue;
            // startValue 101 with increment 2 gives 101, 103, 105 and so on.
            for (int k = Math.max(0, firstTrace); k < ensemble.traceCount(); k++) {
                ensemble.trace(k).header().putInt(index, value);
                value += increment;
            }
        } catch (Exception e) {
            // The error is logged and then rethrown, so the caller sees it too.
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * As {@link #setHeaderValue} for a long header entry.
     */
    public static void setHeaderLong(Ensemble ensemble, String table, String column, int firstTrace, long startValue, long increment) throws Exception {
        try {
            int index = ensemble.dictionary().addEntry(table, column, DataType.Long);
            long value = startValue;
            for (int k = Math.max(0, firstTrace); k < ensemble.traceCount(); k++) {
                ensemble.trace(k).header().putLong(index, value);
                value += increment;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * The distinct integer values of a header entry, ascending. Empty when the entry does not exist.
     */
    public static ArrayList<Integer> getUniqueHeaderArray(Ensemble ensemble, String table, String column) throws Exception {
        try {
            // A TreeSet drops duplicates and keeps ascending order: header values 5, 3, 5, 1 give
            // [1, 3, 5].
            TreeSet<Integer> values = new TreeSet<>();
            int index = ensemble.dictionary().getEntryIndex_ReturnInvalid(table, column);
            if (index >= 0) {
                for (int k = 0; k < ensemble.traceCount(); k++)
                    values.add(ensemble.trace(k).header().getInt(index));
            }
            return new ArrayList<>(values);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //===============================================================================================================
    //  Child ensembles: copies of a part of the parent's traces, with a copy of its dictionary

    /**
     * The traces whose integer header (table, column) equals key.
     */
    public static Ensemble createChildEnsemble(Ensemble parent, String table, String column, int key) throws Exception {
        try {
            // The child gets its own dictionary copy, so entries later added to the child do not
            // appear in the parent.
            Ensemble child = new Ensemble(parent.dictionary().createExactCopy());
            int index = parent.dictionary().getEntryIndex_ReturnInvalid(table, column);
            // A missing entry gives an empty child rather than an error.
            if (index < 0)
                return child;
            // Matching traces are copied with createExactCopy in parent order, so changes to the
            // child's traces never reach the parent.
            for (int k = 0; k < parent.traceCount(); k++) {
                EnsembleTrace trace = parent.trace(k);
                if (trace.header().getInt(index) == key)
                    child.traces.add(trace.createExactCopy());
            }
            return child;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * The traces firstTrace .. firstTrace+count-1 (as far as they exist).
     */
    public static Ensemble createChildEnsemble(Ensemble parent, int firstTrace, int count) throws Exception {
        try {
            Ensemble child = new Ensemble(parent.dictionary().createExactCopy());
            // The range is clamped at both ends: firstTrace -2 with count 5 gives traces 0 to 2;
            // firstTrace 8 with count 5 in a 10-trace ensemble gives traces 8 and 9; a negative
            // count gives none.
            int last = Math.min(parent.traceCount(), firstTrace + Math.max(0, count));
            for (int k = Math.max(0, firstTrace); k < last; k++)
                child.traces.add(parent.trace(k).createExactCopy());
            return child;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //===============================================================================================================
    //  Ensemble domain

    /**
     * The shot of a shot ensemble: the station number (shot table, {@link #stationName}) all traces share.
     *
     * @return the station number, -1 when the traces have different shots, there are no traces or no such entry
     */
    public static int isShotEnsemble(Ensemble ensemble) {
        return commonStation(ensemble, shotTableName);
    }

    /**
     * The receiver of a receiver ensemble, as {@link #isShotEnsemble} with the receiver table.
     */
    public static int isReceiverEnsemble(Ensemble ensemble) {
        return commonStation(ensemble, receiverTableName);
    }

    protected static int commonStation(Ensemble ensemble, String table) {
        try {
            // A null or empty ensemble returns -1 before the dictionary is touched.
            if (ensemble == null || ensemble.traceCount() < 1)
                return -1;
            int index = ensemble.dictionary().getEntryIndex_ReturnInvalid(table, stationName);
            if (index < 0)
                return -1;
            // The first trace's station is the reference; the first trace that differs ends the
            // scan with -1.
            int station = ensemble.trace(0).header().getInt(index);
            for (int k = 1; k < ensemble.traceCount(); k++)
                if (ensemble.trace(k).header().getInt(index) != station)
                    return -1;
            return station;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return -1;
        }
    }

    //===============================================================================================================
    //  Offsets and moveout (times in ms, distances and velocities in the project's length unit per second)

    /**
     * The source-receiver offset of every trace: computed from the coordinates when the ensemble has them,
     * otherwise the existing offset entry of the trace table.
     *
     * @return the offsets, null when the ensemble has neither
     */
    protected static double[] offsets(Ensemble ensemble) throws Exception {
        // Called for its side effect: when coordinates exist, the offset entry is recomputed and
        // written into every header; when they do not, the call returns false and any existing
        // offset entry is read as it is.
        computeAzimuthAndOffset(ensemble);
        int index = ensemble.dictionary().getEntryIndex_ReturnInvalid(traceTableName, offsetName);
        if (index < 0)
            return null;
        // One value per trace in trace order, so index k in the callers matches ensemble.trace(k).
        double[] offsets = new double[ensemble.traceCount()];
        for (int k = 0; k < offsets.length; k++)
            offsets[k] = ensemble.trace(k).header().getDouble(index);
        return offsets;
    }

    /**
     * The largest source-receiver offset of the ensemble, 0 when it has no offsets.
     */
    public static double maximumOffset(Ensemble ensemble) {
        try {
            double[] offsets = offsets(ensemble);
            double maximum = 0.0;
            if (offsets != null)
                for (double offset : offsets)
                    maximum = Math.max(maximum, Math.abs(offset));
            return maximum;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0.0;
        }
    }

    /**
     * Moves the samples of a trace by shift (ms, positive = later) inside its time window, interpolating linearly;
     * samples moved in from outside the window are 0. The time axis stays as it is.
     */
    protected static void shiftSamples(FloatArrayWrapper data, double shift) {
        int n = data.length();
        if (n < 1)
            return;
        // Reading from a copy means every output sample is built from unshifted input values.
        float[] input = data.cloneData();
        float[] output = new float[n];
        // The shift in samples: 6 ms at 4 ms sampling is 1.5 samples, so output[i] reads input
        // position i - 1.5.
        double offsetSamples = shift / data.getSampleInterval();
        for (int i = 0; i < n; i++) {
            double position = i - offsetSamples;
            int below = (int) Math.floor(position);
            double fraction = position - below;
            // Positions before sample 0 or past the last sample leave the output at 0; position
            // exactly n-1 (fraction 0) takes the last sample as it is. With a shift of 1.5
            // samples, output[0] and output[1] read -1.5 and -0.5 and stay 0, while output[2]
            // reads 0.5, the mean of input[0] and input[1].
            if (below < 0 || below > n - 1 || (below == n - 1 && fraction > 1e-9))
                continue;
            output[i] = (below == n - 1) ? input[below]
                    : (float) ((1.0 - fraction) * input[below] + fraction * input[below + 1]);
        }
        // Written back into the same wrapper, so the time axis and its shifts are unchanged.
        data.insertArray(output, n);
    }

    /**
     * Shifts a trace by shift ms: with a fixed datum the samples move inside the unchanged time window, otherwise
     * the trace's time axis moves.
     */
    protected static void shiftTrace(EnsembleTrace trace, double shift, boolean datumIsFixed) {
        // Traces without samples are left alone, time axis included.
        if (!trace.hasData())
            return;
        // With a fixed datum the sample values move; otherwise only the first-sample coordinate
        // shifts and the values stay put.
        if (datumIsFixed)
            shiftSamples(trace.data(), shift);
        else
            trace.data().addShiftToFirstSampleCoord((float) shift);
    }

    /**
     * Moves the time axis rather than the samples (datum not fixed).
     */
    public static boolean applyLinearMoveout(Ensemble ensemble, double velocity) {
        return applyLinearMoveout(ensemble, velocity, false);
    }

    /**
     * Linear moveout: every trace is shifted by -1000 |offset| / velocity ms, so arrivals travelling at the given
     * velocity line up at time 0.
     *
     * @param datumIsFixed move the samples inside the time window instead of moving the time axis
     * @return false when the ensemble has no offsets or the velocity is 0
     */
    public static boolean applyLinearMoveout(Ensemble ensemble, double velocity, boolean datumIsFixed) {
        return linearMoveout(ensemble, velocity, datumIsFixed, false);
    }

    /**
     * As {@link #applyLinearMoveout(Ensemble, double, boolean)}, less the mean shift of the traces, so the shifts
     * average 0 and the ensemble stays at its time.
     */
    public static boolean applyLinearMoveout_ZeroMean(Ensemble ensemble, double velocity, boolean datumIsFixed) {
        return linearMoveout(ensemble, velocity, datumIsFixed, true);
    }

    protected static boolean linearMoveout(Ensemble ensemble, double velocity, boolean datumIsFixed, boolean zeroMean) {
        try {
            // Zero velocity is refused before the division below.
            if (velocity == 0.0)
                return false;
            double[] offsets = offsets(ensemble);
            if (offsets == null)
                return false;
            double[] shifts = new double[offsets.length];
            double mean = 0.0;
            for (int k = 0; k < offsets.length; k++) {
                // Offset 1500 at velocity 3000 gives -500 ms; the factor 1000 turns seconds into
                // ms.
                shifts[k] = -1000.0 * Math.abs(offsets[k]) / velocity;
                mean += shifts[k];
            }
            // Zero-mean example: shifts -100 and -300 average -200, so the traces move by +100 and
            // -100. Without zeroMean, or with no traces, the mean is set to 0 and the raw shifts
            // are applied.
            if (zeroMean && shifts.length > 0)
                mean /= shifts.length;
            else
                mean = 0.0;
            // Traces and offsets share the same index, both in trace order.
            for (int k = 0; k < shifts.length; k++)
                shiftTrace(ensemble.trace(k), shifts[k] - mean, datumIsFixed);
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Hyperbolic (normal) moveout to a reference offset: an event that lies on t(x)^2 = t0^2 + (1000 x / v)^2 is
     * moved from its time at the trace's offset x to its time at the reference offset (0 gives the usual
     * zero-offset correction). Samples are resampled on the trace's own time axis; output times before the
     * reference hyperbola's apex are 0.
     *
     * @return false when the ensemble has no offsets or the velocity is 0
     */
    public static boolean applyNormalMoveout(Ensemble ensemble, double velocity, double referenceOffset) {
        try {
            if (velocity == 0.0)
                return false;
            double[] offsets = offsets(ensemble);
            if (offsets == null)
                return false;
            // The reference time at the reference offset, squared once for all traces.
            double reference = 1000.0 * referenceOffset / velocity;
            double referenceSquared = reference * reference;
            for (int k = 0; k < offsets.length; k++) {
                EnsembleTrace trace = ensemble.trace(k);
                // Traces without samples, and traces whose offset already equals the reference
                // offset in size (within 1e-9), are left unchanged.
                if (!trace.hasData() || Math.abs(Math.abs(offsets[k]) - Math.abs(referenceOffset)) < 1e-9)
                    continue;
                FloatArrayWrapper data = trace.data();
                int n = data.length();
                // Reading from a copy keeps the resampling from reading values it has already
                // written.
                float[] input = data.cloneData();
                float[] output = new float[n];
                // Times use the shifted first-sample coordinate, so a trace whose time axis was
                // moved earlier is corrected on its current times.
                double first = data.getFirstSampleCoord_WithShifts();
                double dt = data.getSampleInterval();
                // Squared, so the sign of the offset does not matter.
                double moveout = 1000.0 * offsets[k] / velocity;
                double moveoutSquared = moveout * moveout;
                for (int i = 0; i < n; i++) {
                    double time = first + i * dt;
                    // Each output time is treated as the event's time at the reference offset;
                    // subtracting the reference term gives t0 squared. Example: reference offset
                    // 0, velocity 2000, offset 1000 and 4 ms sampling from 0 give a moveout of 500
                    // ms. The output at 400 ms then reads input time sqrt(400² + 500²) ≈ 640.3 ms,
                    // which is position 160.08, a blend of samples 160 and 161.
                    double zeroOffsetSquared = time * time - referenceSquared;
                    // Times at or below 0, and times before the reference apex (t0 squared
                    // negative), stay 0.
                    if (time <= 0.0 || zeroOffsetSquared < 0.0)
                        continue;
                    double position = (Math.sqrt(zeroOffsetSquared + moveoutSquared) - first) / dt;
                    int below = (int) Math.floor(position);
                    double fraction = position - below;
                    // Input positions outside 0..n-2 leave the output at 0; the last sample is
                    // never used as the lower neighbour.
                    if (below < 0 || below >= n - 1)
                        continue;
                    output[i] = (float) ((1.0 - fraction) * input[below] + fraction * input[below + 1]);
                }
                // The output replaces the samples in the same wrapper; the time axis is not
                // changed.
                data.insertArray(output, n);
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    //===============================================================================================================
    //  Trace flags

    /**
     * Clears the {@link EnsembleTrace#flagged} mark of every trace.
     */
    public static void clearFlagTracesForInputEnsemble(Ensemble ensemble) {
        // Only flagged is cleared; the other marks stay.
        for (int k = 0; k < ensemble.traceCount(); k++)
            ensemble.trace(k).flagged = false;
    }

    /**
     * Marks ({@link EnsembleTrace#flagged}) the traces whose header value meets a condition; marks set before are
     * kept, so several calls combine with "or".
     *
     * @param header    the entry: "TABLE.COLUMN", or a column name looked up in the trace table and then in any
     *                  table
     * @param operation "between" (min &lt;= value &lt;= max), "outside" (value &lt; min or value &gt; max), or a comparison
     *                  of the value with min: "&lt;", "&lt;=", "&gt;", "&gt;=", "=", "!=" (case and blanks ignored)
     * @return the number of traces meeting the condition
     * @throws Exception for an unknown operation or header
     */
    public static int flagTracesForInputEnsemble(Ensemble ensemble, String header, String operation, double min, double max) throws Exception {
        try {
            // The header name is resolved through findEntry; when it is not found, an exception
            // naming the header text is thrown.
            int index = findEntry(ensemble.dictionary(), header);
            if (index < 0)
                throw new Exception("No header entry " + header);
            // Trimming and lower-casing make " Between " match "between".
            String op = operation.trim().toLowerCase();
            int count = 0;
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                // Every entry type is read as a double and compared with min; max is used only by
                // between and outside. By Java's comparison rules, a NaN value meets only != and
                // <>.
                double value = trace.header().getDouble(index);
                boolean meets;
                switch (op) {
                    case "between": meets = value >= min && value <= max; break;
                    case "outside": meets = value < min || value > max; break;
                    case "<": meets = value < min; break;
                    case "<=": meets = value <= min; break;
                    case ">": meets = value > min; break;
                    case ">=": meets = value >= min; break;
                    case "=": case "==": meets = value == min; break;
                    case "!=": case "<>": meets = value != min; break;
                    // The operation is checked inside the trace loop, so with no traces any
                    // operation returns 0 without an exception.
                    default: throw new Exception("Unknown comparison " + operation);
                }
                // Marks are only ever set here, so the count is of traces meeting this call's
                // condition, not of all flagged traces.
                if (meets) {
                    trace.flagged = true;
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /** index of "TABLE.COLUMN" or of a column (trace table first, then any table), -1 when missing */
    protected static int findEntry(EnsembleHeaderDictionary dictionary, String header) throws Exception {
        String name = header.trim();
        int dot = name.indexOf('.');
        // A dot after the first character splits table and column: "SHOT.X" looks up column X of
        // table SHOT. A leading dot does not split, so ".X" is searched as a column name, dot
        // included.
        if (dot > 0)
            return dictionary.getEntryIndex_ReturnInvalid(name.substring(0, dot), name.substring(dot + 1));
        int index = dictionary.getEntryIndex_ReturnInvalid(traceTableName, name);
        // The fallback scans the dictionary in its order, takes the first entry in any table whose
        // column name matches ignoring case, and stops once an index is found.
        for (int i = 0; index < 0 && i < dictionary.size(); i++) {
            EnsembleHeaderDictionary.Entry entry = dictionary.getEntry(i);
            if (entry.value.equalsIgnoreCase(name))
                index = entry.index;
        }
        return index;
    }

    /**
     * Whether an integer header value has any of the bits of mask set. Negative values (entries never written)
     * count as not set.
     */
    public static boolean getFlag(EnsembleTrace trace, int entry, int mask) throws Exception {
        int value = trace.header().getInt(entry);
        // Example: value 5 (binary 101) is true with mask 4 and false with mask 2; -1 is false for
        // any mask.
        return value >= 0 && (value & mask) != 0;
    }

    /**
     * Marks the unusable traces: {@link EnsembleTrace#killed} for those holding true in a boolean kill entry
     * ({@link #killName}, any table), {@link EnsembleTrace#dead} for those without samples or with only zero
     * samples. Marks are only set, never cleared.
     *
     * @return the number of traces that are killed or dead
     */
    public static int killTraces(Ensemble ensemble) {
        int unusable = 0;
        try {
            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            ArrayList<Integer> killEntries = new ArrayList<>();
            // Kill entries are collected once: every Bool entry named killName, ignoring case, in
            // whatever table it sits.
            for (int i = 0; i < dictionary.size(); i++) {
                EnsembleHeaderDictionary.Entry entry = dictionary.getEntry(i);
                if (entry.type == DataType.Bool && entry.value.equalsIgnoreCase(killName))
                    killEntries.add(entry.index);
            }
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                for (int index : killEntries)
                    if (trace.header().getDouble(index) > 0.1) // entries never written read as a large negative
                        trace.killed = true;
                // Dead covers both traces with no samples and traces whose largest absolute sample
                // is 0.
                if (!trace.hasData() || trace.data().absoluteMax() == 0.0f)
                    trace.dead = true;
                // Counts the traces unusable after this call, including those marked by earlier
                // calls.
                if (!trace.traceOkay())
                    unusable++;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return unusable;
    }

    //===============================================================================================================
    //  Per-trace values stored in the trace table entries

    /**
     * Sets a float header entry (created when missing) to value on every trace.
     */
    public static void setHeaderFloat(Ensemble ensemble, String table, String column, float value) throws Exception {
        try {
            // The Float entry is created when missing, and every trace gets the same value.
            int index = ensemble.dictionary().addEntry(table, column, DataType.Float);
            for (int k = 0; k < ensemble.traceCount(); k++)
                ensemble.trace(k).header().putFloat(index, value);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Stores the largest absolute sample of every trace in the trace table entry column (0 without samples).
     */
    public static void computeMaximumAmplitude(Ensemble ensemble, String column) throws Exception {
        try {
            int index = ensemble.dictionary().addEntry(traceTableName, column, DataType.Float);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                // The largest absolute sample, as absoluteMax returns it, is stored as the float
                // value.
                trace.header().putFloat(index, trace.data().absoluteMax());
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Stores the mean absolute sample of every trace in the trace table entry column (0 without samples).
     */
    public static void computeAverageAmplitude(Ensemble ensemble, String column) throws Exception {
        try {
            int index = ensemble.dictionary().addEntry(traceTableName, column, DataType.Float);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                FloatArrayWrapper data = trace.data();
                double sum = 0.0;
                // The sum is kept in double; an empty trace stores 0 instead of dividing by zero.
                for (int i = 0; i < data.length(); i++)
                    sum += Math.abs(data.get(i));
                trace.header().putFloat(index, (data.length() > 0) ? (float) (sum / data.length()) : 0.0f);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Stores the energy of the strongest part of every trace in the trace table entry column: the largest sum of
     * squared samples over a window of windowLength ms (the whole trace when it is shorter).
     */
    public static void computeEnergy(Ensemble ensemble, String column, float windowLength) throws Exception {
        try {
            int index = ensemble.dictionary().addEntry(traceTableName, column, DataType.Double);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                FloatArrayWrapper data = trace.data();
                int n = data.length();
                // Window length in samples, rounded and clamped to 1..n: 20 ms at 4 ms sampling
                // gives 5 samples, and 100 ms on a 10-sample trace gives 10. A trace without
                // samples gets a window of 1 and stores 0.
                int window = Math.max(1, Math.min(n, (int) Math.round(windowLength / data.getSampleInterval())));
                double sum = 0.0;
                double best = 0.0;
                for (int i = 0; i < n; i++) {
                    double v = data.get(i);
                    sum += v * v;
                    // Running sum: once the window is full, the sample leaving it is subtracted,
                    // so sum covers samples i-window+1 to i.
                    if (i >= window) {
                        double old = data.get(i - window);
                        sum -= old * old;
                    }
                    // Only full windows are compared, starting at i = window - 1.
                    if (i >= window - 1)
                        best = Math.max(best, sum);
                }
                trace.header().putDouble(index, best);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Stores the index of the first non zero sample of every trace in the trace table entry
     * {@link #firstValidSampleName}; -1 for traces without one.
     */
    public static void findFirstValidSample(Ensemble ensemble) throws Exception {
        try {
            int index = ensemble.dictionary().addEntry(traceTableName, firstValidSampleName, DataType.Int);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                FloatArrayWrapper data = trace.data();
                int first = -1;
                // The loop stops at the first non-zero sample; all-zero and empty traces keep -1.
                for (int i = 0; i < data.length() && first < 0; i++)
                    if (data.get(i) != 0.0f)
                        first = i;
                trace.header().putInt(index, first);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Measures the DC bias of every trace: the mean of its samples in the first windowLength ms (the part before
     * the arrivals, where the signal itself averages out). The bias is stored in the trace table entry
     * {@link #dcBiasName}; {@link EnsembleTrace#biasFlagged} is set when the bias exceeds {@link #dcBiasFlagRatio}
     * times the RMS amplitude of the bias-free trace, cleared otherwise.
     *
     * @param removeBias subtract the bias from the samples
     * @return the number of flagged traces
     */
    public int computeDCBias(Ensemble ensemble, boolean removeBias, double windowLength) throws Exception {
        try {
            int index = ensemble.dictionary().addEntry(traceTableName, dcBiasName, DataType.Float);
            int flagged = 0;
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                FloatArrayWrapper data = trace.data();
                int n = data.length();
                // Traces without samples are unflagged and get no header value.
                if (n < 1) {
                    trace.biasFlagged = false;
                    continue;
                }
                // The window is worked out as in computeEnergy: 100 ms at 2 ms sampling gives 50
                // samples, clamped to 1..n.
                int window = Math.max(1, Math.min(n, (int) Math.round(windowLength / data.getSampleInterval())));
                double sum = 0.0;
                for (int i = 0; i < window; i++)
                    sum += data.get(i);
                // The bias is the mean over the window; the RMS below is taken over the whole
                // trace after subtracting it.
                double bias = sum / window;
                double squares = 0.0;
                for (int i = 0; i < n; i++) {
                    double v = data.get(i) - bias;
                    squares += v * v;
                }
                double rms = Math.sqrt(squares / n);
                // Example with ratio 0.1: bias 0.5 and RMS 4 flag the trace (0.5 > 0.4), while
                // bias 0.3 does not. A constant trace equal to its bias has RMS 0, so any non-zero
                // bias flags it.
                trace.biasFlagged = Math.abs(bias) > dcBiasFlagRatio * rms;
                if (trace.biasFlagged)
                    flagged++;
                // The bias is stored before any removal, so the header keeps the measured value
                // even when the samples are corrected.
                trace.header().putFloat(index, (float) bias);
                if (removeBias)
                    for (int i = 0; i < n; i++)
                        data.put(i, (float) (data.get(i) - bias));
            }
            return flagged;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //===============================================================================================================
    //  Tables from ensembles

    /**
     * A table named tableName whose columns are the ensemble's dictionary entries of that table (same names and
     * types, in dictionary order), without rows.
     */
    public static Table_Abstract createEmptyTable(Ensemble ensemble, String tableName) throws Exception {
        try {
            Table_Memory table = new Table_Memory(tableName);
            // Columns are taken from the dictionary's list for tableName; a repeated column name
            // is added only once, with the first type.
            for (EnsembleHeaderDictionary.Entry entry : ensemble.dictionary().getListOfColumns(tableName)) {
                if (table.column_exists(entry.value))
                    continue;
                // FloatIBM entries become Float columns.
                table.column_append(entry.value, (entry.type == DataType.FloatIBM) ? DataType.Float : entry.type);
            }
            return table;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * As {@link #createEmptyTable}, with one row per trace holding the trace's values.
     */
    public static Table_Abstract createPopulatedTable(Ensemble ensemble, String tableName) throws Exception {
        Table_Abstract table = createEmptyTable(ensemble, tableName);
        // The rows are filled by the table's populateFromEnsemble.
        table.populateFromEnsemble(ensemble);
        return table;
    }

    //===============================================================================================================
    //  Noise

    /**
     * Measures the noise level of every trace and flags the noisy ones.
     * <p>
     * The noise of a trace is the RMS amplitude of its first windowPercent percent of samples (the part before the
     * arrivals). The level is given in percent of the median noise of the ensemble's traces that have samples; a
     * trace is noisy when its level exceeds 100 + ceilingPercent (more than ceilingPercent above the median).
     *
     * @param ensemble       the ensemble
     * @param writeHeader    store the level (percent) in the trace table entry {@link #noiseName}
     * @param flagTraces     set noiseFlagged and killed on the noisy traces
     * @param ceilingPercent how far above the median noise a trace may be
     * @param windowPercent  length of the measuring window in percent of the trace length
     * @param removeNoisy    remove the noisy traces from the ensemble
     * @return the number of noisy traces
     */
    public int computeNoiseLevel(Ensemble ensemble, boolean writeHeader, boolean flagTraces, float ceilingPercent,
                                 float windowPercent, boolean removeNoisy) throws Exception {
        try {
            int count = ensemble.traceCount();
            double[] noise = new double[count];
            double[] measured = new double[count];
            int measuredCount = 0;
            // One buffer is reused across traces and grown when a longer trace comes; only the
            // first window values are read, so leftovers from longer traces are never used.
            float[] buffer = new float[0];
            // The window fraction is clamped to 0.001..1: windowPercent 20 gives 0.2, 0 or a
            // negative value gives 0.001, and anything above 100 gives 1.
            double fraction = Math.min(1.0, Math.max(0.001, windowPercent / 100.0));

            for (int k = 0; k < count; k++) {
                FloatArrayWrapper data = ensemble.trace(k).data();
                int length = data.length();
                // -1 marks a trace without samples; such traces are left out of the median and get
                // neither a header value nor a flag change.
                noise[k] = -1.0;
                if (length < 1)
                    continue;
                if (buffer.length < length)
                    buffer = new float[length];
                data.copyToArray(buffer);
                // Example: 20 percent of 500 samples is a 100-sample window; at least one sample
                // is always used.
                int window = Math.max(1, (int) Math.round(fraction * length));
                double sum = 0.0;
                for (int i = 0; i < window; i++)
                    sum += (double) buffer[i] * buffer[i];
                noise[k] = Math.sqrt(sum / window);
                measured[measuredCount++] = noise[k];
            }

            double median = 0.0;
            if (measuredCount > 0) {
                double[] sorted = Arrays.copyOf(measured, measuredCount);
                Arrays.sort(sorted);
                // Median of the measured traces only: 2, 4, 6, 8 give 5, and 2, 4, 6 give 4.
                median = (measuredCount % 2 == 1) ? sorted[measuredCount / 2]
                        : 0.5 * (sorted[measuredCount / 2 - 1] + sorted[measuredCount / 2]);
            }

            // An index of -1 means no header value is written.
            int noiseIndex = writeHeader ? ensemble.dictionary().addEntry(traceTableName, noiseName, DataType.Float) : -1;
            double limit = 100.0 + ceilingPercent;
            int noisy = 0;
            boolean[] isNoisy = new boolean[count];

            for (int k = 0; k < count; k++) {
                if (noise[k] < 0.0)
                    continue;
                // Level in percent of the median: noise 8 with median 5 gives 160, and with
                // ceilingPercent 50 the limit is 150, so the trace is noisy. A median of 0 sets
                // every level to 0.
                double level = (median > 0.0) ? 100.0 * noise[k] / median : 0.0;
                if (noiseIndex >= 0)
                    ensemble.trace(k).header().putFloat(noiseIndex, (float) level);
                isNoisy[k] = level > limit;
                if (isNoisy[k]) {
                    noisy++;
                    if (flagTraces) {
                        ensemble.trace(k).noiseFlagged = true;
                        // Noisy traces are also killed, so their traceOkay becomes false; quiet
                        // traces have only noiseFlagged cleared, and any earlier killed mark
                        // stays.
                        ensemble.trace(k).killed = true;
                    }
                } else if (flagTraces) {
                    ensemble.trace(k).noiseFlagged = false;
                }
            }

            // The kept trace objects themselves, not copies, replace the ensemble's list in their
            // old order; noisy traces are dropped even when flagTraces is false.
            if (removeNoisy && noisy > 0) {
                ArrayList<EnsembleTrace> kept = new ArrayList<>(count - noisy);
                for (int k = 0; k < count; k++)
                    if (!isNoisy[k])
                        kept.add(ensemble.trace(k));
                ensemble.traces.clear();
                ensemble.traces.addAll(kept);
            }
            return noisy;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
}
