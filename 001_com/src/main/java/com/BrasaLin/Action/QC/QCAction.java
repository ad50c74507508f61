/*
 * Flags outlying first-break picks of the session's trace table and stores the flags in an integer
 * column. execute reads the offset and pick time of every row. flagPicks bins the picks by
 * absolute offset and compares each pick with its bin's median, using the MAD and the fixed limit.
 * execute then writes 1 or 0 per row and saves the table section. flagPicks is static and does not
 * modify its input arrays, so it works on arrays alone.
 */
package com.BrasaLin.Action.QC;

import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Quality control of the first-break picks of the open project. The picks are grouped into absolute-offset bins of
 * the bin width; in each bin the median pick time and the median absolute deviation (MAD) are taken. A pick is
 * flagged (1 in the trace-table column {@link #QC_COLUMN}, else 0) when the robust test is on and it lies more than
 * the robust factor times the MAD from its bin's median, or when the limit test ({@link #optionEnabled}) is on and it
 * lies more than {@link #optionValue} ms from the median. Traces without a pick (time &le; 0) are not flagged.
 */
public class QCAction extends BaseAction {

    public static final String QC_COLUMN = "PICK_QC";
    public static final String KEY_BIN_WIDTH = "qc.bin_width";
    public static final String KEY_FACTOR = "qc.robust_factor";
    public static final String KEY_ROBUST = "qc.robust_test";

    /** the limit test: flag picks more than {@link #optionValue} ms from the median of their bin */
    public boolean optionEnabled = false;
    /**
     * A limit in the units of the pick times, used only when optionEnabled is set.
     */
    public double optionValue = 150;

    /** number of picks flagged in the last run */
    public long flagged;

    public QCAction() {
        modified = true;
        actionName = "Pick quality control";
        complete = false;
        bufferSize = 512;
    }

    /** median of the first count values (the array is sorted in that range) */
    static double median(double[] values, int count) {
        // Sorts the first count entries in place, so the caller's array is reordered; the callers
        // here pass fresh arrays.
        Arrays.sort(values, 0, count);
        // An empty range gives 0.
        if (count == 0)
            return 0;
        // An odd count takes the middle value and an even count the mean of the two middle ones;
        // e.g. 10, 20, 40, 70 gives 30.
        return (count % 2 == 1) ? values[count / 2] : 0.5 * (values[count / 2 - 1] + values[count / 2]);
    }

    /**
     * Flags the picks; offsets and times are given per trace, the result per trace: true = flagged.
     */
    public static boolean[] flagPicks(double[] offsets, double[] times, double binWidth, boolean robust, double factor,
                                      boolean limit, double limitMs) {
        int n = offsets.length;
        boolean[] result = new boolean[n];
        int[] bin = new int[n];
        HashMap<Integer, java.util.ArrayList<Double>> groups = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // The bin comes from the absolute offset, so both sides of a shot share bins; e.g.
            // offsets -250 and 250 with width 100 both fall in bin 2.
            bin[i] = (int) Math.floor(Math.abs(offsets[i]) / binWidth);
            // Only picks above zero enter the statistics, so missing picks do not pull the median.
            if (times[i] > 0)
                groups.computeIfAbsent(bin[i], k -> new java.util.ArrayList<>()).add(times[i]);
        }
        // per bin: median and median absolute deviation of the picks
        HashMap<Integer, double[]> stats = new HashMap<>();
        for (java.util.Map.Entry<Integer, java.util.ArrayList<Double>> e : groups.entrySet()) {
            double[] values = e.getValue().stream().mapToDouble(Double::doubleValue).toArray();
            double med = median(values, values.length);
            double[] deviations = new double[values.length];
            for (int i = 0; i < values.length; i++)
                deviations[i] = Math.abs(values[i] - med);
            // s[0] is the median and s[1] the MAD. E.g. picks 100, 102, 104, 200 give median 103,
            // deviations 3, 1, 1, 97 and MAD 2.
            stats.put(e.getKey(), new double[] { med, median(deviations, deviations.length) });
        }
        for (int i = 0; i < n; i++) {
            if (times[i] <= 0)
                continue;
            // Every positive pick put its bin into stats above, so s is never null here.
            double[] s = stats.get(bin[i]);
            double deviation = Math.abs(times[i] - s[0]);
            // A zero MAD turns the robust test off for that bin, since any deviation would then
            // exceed it. With the example above and factor 5, the pick at 200 deviates by 97,
            // which is more than 10, so it is flagged.
            boolean bad = robust && s[1] > 0 && deviation > factor * s[1];
            // The limit test is OR-ed in, so a pick is flagged when either test flags it.
            bad |= limit && deviation > limitMs;
            result[i] = bad;
        }
        return result;
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            ITraceTable table = session.getTraceData().traceTable();
            DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
            int offsetColumn = table.column_indexOfColumn(settings.getOffsetColumn());
            int pickColumn = table.column_indexOfColumn(settings.getPickColumn());
            if (offsetColumn < 0 || pickColumn < 0) {
                failureReason = "The trace table has no offset or pick column";
                failed = true;
                return false;
            }
            int rows = (int) table.rowCount();
            double[] offsets = new double[rows];
            double[] times = new double[rows];
            for (int row = 0; row < rows; row++) {
                offsets[row] = table.getDouble(row, offsetColumn);
                times[row] = table.getDouble(row, pickColumn);
            }
            // A width of at least 1 keeps the division by binWidth away from zero and negative
            // values.
            double binWidth = Math.max(1, parameters.double_get(KEY_BIN_WIDTH, 100));
            double factor = parameters.double_get(KEY_FACTOR, 5);
            boolean robust = parameters.bool_get(KEY_ROBUST, true);
            boolean[] bad = flagPicks(offsets, times, binWidth, robust, factor, optionEnabled, optionValue);
            // The flags go into the column whose index column_append returns.
            int qcColumn = table.column_append(QC_COLUMN, DataType.Int);
            flagged = 0;
            for (int row = 0; row < rows; row++) {
                table.putInt(row, qcColumn, bad[row] ? 1 : 0);
                if (bad[row])
                    flagged++;
                // Progress is reported only every 100000 rows, so large tables make few monitor
                // calls.
                if (progressMonitor != null && row % 100000 == 0)
                    progressMonitor.setPercentDone(100.0 * row / Math.max(1, rows));
            }
            // Saved once, after every row has its flag.
            table.saveCurrentSection();
            finishMessage = flagged + " picks flagged";
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            failureReason = e.getMessage();
            failed = true;
            return false;
        }
    }
}
