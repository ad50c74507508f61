package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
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
    public static String offsetName = "OFFSET";
    public static String azimuthName = "AZIMUTH";
    public static String cmpXName = "CMP_X";
    public static String cmpYName = "CMP_Y";
    public static String inlineName = "INLINE";
    public static String crosslineName = "CROSSLINE";
    public static String noiseName = "NOISE_LEVEL";
    /** boolean column marking killed traces (any table) */
    public static String killName = "KILL";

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
            int shotX = dictionary.getEntryIndex_ReturnInvalid(shotTableName, xName);
            int shotY = dictionary.getEntryIndex_ReturnInvalid(shotTableName, yName);
            int receiverX = dictionary.getEntryIndex_ReturnInvalid(receiverTableName, xName);
            int receiverY = dictionary.getEntryIndex_ReturnInvalid(receiverTableName, yName);
            if (shotX < 0 || shotY < 0 || receiverX < 0 || receiverY < 0)
                return false;

            int offsetIndex = dictionary.addEntry(traceTableName, offsetName, DataType.Double);
            int azimuthIndex = dictionary.addEntry(traceTableName, azimuthName, DataType.Double);

            for (int k = 0; k < ensemble.traceCount(); k++) {
                Column_Abstract header = ensemble.trace(k).header();
                double dx = header.getDouble(receiverX) - header.getDouble(shotX);
                double dy = header.getDouble(receiverY) - header.getDouble(shotY);
                double azimuth = Math.toDegrees(Math.atan2(dx, dy));
                if (azimuth < 0.0)
                    azimuth += 360.0;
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
                    x = 0.5 * (x + header.getDouble(shotX));
                    y = 0.5 * (y + header.getDouble(shotY));
                }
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
            int index = ensemble.dictionary().addEntry(table, column, DataType.Int);
            int value = startValue;
            for (int k = Math.max(0, firstTrace); k < ensemble.traceCount(); k++) {
                ensemble.trace(k).header().putInt(index, value);
                value += increment;
            }
        } catch (Exception e) {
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
            Ensemble child = new Ensemble(parent.dictionary().createExactCopy());
            int index = parent.dictionary().getEntryIndex_ReturnInvalid(table, column);
            if (index < 0)
                return child;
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
            float[] buffer = new float[0];
            double fraction = Math.min(1.0, Math.max(0.001, windowPercent / 100.0));

            for (int k = 0; k < count; k++) {
                FloatArrayWrapper data = ensemble.trace(k).data();
                int length = data.length();
                noise[k] = -1.0;
                if (length < 1)
                    continue;
                if (buffer.length < length)
                    buffer = new float[length];
                data.copyToArray(buffer);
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
                median = (measuredCount % 2 == 1) ? sorted[measuredCount / 2]
                        : 0.5 * (sorted[measuredCount / 2 - 1] + sorted[measuredCount / 2]);
            }

            int noiseIndex = writeHeader ? ensemble.dictionary().addEntry(traceTableName, noiseName, DataType.Float) : -1;
            double limit = 100.0 + ceilingPercent;
            int noisy = 0;
            boolean[] isNoisy = new boolean[count];

            for (int k = 0; k < count; k++) {
                if (noise[k] < 0.0)
                    continue;
                double level = (median > 0.0) ? 100.0 * noise[k] / median : 0.0;
                if (noiseIndex >= 0)
                    ensemble.trace(k).header().putFloat(noiseIndex, (float) level);
                isNoisy[k] = level > limit;
                if (isNoisy[k]) {
                    noisy++;
                    if (flagTraces) {
                        ensemble.trace(k).noiseFlagged = true;
                        ensemble.trace(k).killed = true;
                    }
                } else if (flagTraces) {
                    ensemble.trace(k).noiseFlagged = false;
                }
            }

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
