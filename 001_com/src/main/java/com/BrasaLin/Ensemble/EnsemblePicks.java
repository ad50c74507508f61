/*
 * Computes, moves and filters first-break picks stored as float header entries of an ensemble's
 * traces. Writers first get their entry through pickEntry, or look up an existing one, and read
 * trace samples through FloatArrayWrapper. sampleIndex and sampleTime convert between samples and
 * times on the trace's initial first-sample coordinate. The one-trace helpers pickTrace,
 * nearestEvent, nearestEventTime and refine find threshold crossings and local extremes. The
 * public methods loop over traces, write NO_PICK where nothing is found, and report any exception
 * to ExceptionMonitor before rethrowing it; median backs the chain and neighbour filters.
 */
package com.BrasaLin.Ensemble;

import com.BrasaLin.Refraction.RefractionData;
import com.BrasaLin.Refraction.RefractionEventType;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;

import java.awt.Color;
import java.util.Arrays;

/**
 * First-break picks of an ensemble: computing them from the samples, moving them to events and limiting them.
 * <p>
 * A pick is a float entry of the trace table ({@link Tools_Ensemble#traceTableName}) in each trace's header, named
 * after the pick. Its value is the time of the pick on the trace's own time axis (the first sample coordinate as
 * set, without the shifts applied later; the plots add those); a trace without a pick holds {@link #NO_PICK}.
 */
public class EnsemblePicks {

    /** value of a trace without a pick (anything below -980 counts as none) */
    public static final float NO_PICK = -999.0f;
    /** threshold used when a picker is given none */
    public static final float DEFAULT_THRESHOLD = 0.5f;

    /**
     * Any value at or below -980 counts as no pick, so real pick times must stay above -980 to be
     * seen as picks.
     */
    public static boolean isPick(float value) {
        return value > -980.0f;
    }

    /** the header entry of the pick (created when missing, every trace without a pick) */
    public static int pickEntry(Ensemble ensemble, String pickName) throws Exception {
        // Existence is tested before addEntry so that only a newly added entry is filled with
        // NO_PICK; an existing entry keeps its values.
        boolean exists = ensemble.dictionary().containsEntry(Tools_Ensemble.traceTableName, pickName);
        int index = ensemble.dictionary().addEntry(Tools_Ensemble.traceTableName, pickName, DataType.Float);
        if (!exists)
            for (int k = 0; k < ensemble.traceCount(); k++)
                ensemble.trace(k).header().putFloat(index, NO_PICK);
        return index;
    }

    protected static double sampleTime(FloatArrayWrapper data, double sample) {
        // For example, a first coordinate of 100 and an interval of 2 put sample 5 at time 110.
        return data.getFirstSampleCoord_Initial() + sample * data.getSampleInterval();
    }

    protected static double sampleIndex(FloatArrayWrapper data, double time) {
        float dt = data.getSampleInterval();
        // A non-positive interval maps every time to sample 0 instead of dividing by zero or
        // flipping the axis.
        return dt > 0 ? (time - data.getFirstSampleCoord_Initial()) / dt : 0;
    }

    //===============================================================================================================
    //  Picking on one trace

    /**
     * The pick of one trace in the window start .. end (times): the first sample whose absolute amplitude reaches
     * threshold times the largest absolute amplitude of the window, moved to the event of the mode: the crossing
     * itself (Onset, interpolated between the two samples), or the next peak / trough (refined by a parabola through
     * the three samples around it).
     *
     * @return the pick time, or {@link #NO_PICK} when the window holds no signal
     */
    public static float pickTrace(FloatArrayWrapper data, RefractionData mode, float threshold, double start, double end) {
        int n = data.length();
        // A trace with fewer than two samples, or with no positive interval, cannot be picked.
        if (n < 2 || data.getSampleInterval() <= 0)
            return NO_PICK;
        // The window bounds are rounded inward and then clamped to the trace: with first
        // coordinate 0 and interval 4, start 10 and end 30 give samples 3 to 7.
        int first = Math.max(0, (int) Math.ceil(sampleIndex(data, start)));
        int last = Math.min(n - 1, (int) Math.floor(sampleIndex(data, end)));
        // The window must hold at least two samples.
        if (last <= first)
            return NO_PICK;
        float max = 0;
        for (int i = first; i <= last; i++)
            max = Math.max(max, Math.abs(data.get(i)));
        // An all-zero window has no signal to measure a threshold against.
        if (max <= 0)
            return NO_PICK;
        // The threshold is clamped to 0.01..0.99, so the level is always above zero and below the
        // window maximum; threshold 0.5 with a maximum of 8 gives level 4.
        float level = Math.max(0.01f, Math.min(0.99f, threshold)) * max;
        int cross = -1;
        for (int i = first; i <= last; i++)
            if (Math.abs(data.get(i)) >= level) {
                cross = i;
                break;
            }
        if (cross < 0)
            return NO_PICK;
        if (mode == null || mode == RefractionData.Onset) {
            // A crossing at the first window sample has no earlier sample to interpolate from.
            if (cross == first)
                return (float) sampleTime(data, cross);
            float a = Math.abs(data.get(cross - 1)), b = Math.abs(data.get(cross));
            // Interpolation is linear on absolute amplitudes: a=2, b=6 and level 4 give fraction
            // 0.5, placing the pick halfway between samples cross-1 and cross. The b>a test guards
            // the division.
            double fraction = b > a ? (level - a) / (b - a) : 0;
            return (float) sampleTime(data, cross - 1 + fraction);
        }
        // Peak searches for positive extremes and every other non-Onset mode for negative ones,
        // starting at the crossing and never past the window's last sample.
        int extreme = nearestEvent(data, cross, mode == RefractionData.Peak ? 1 : -1, last);
        return extreme < 0 ? NO_PICK : (float) sampleTime(data, refine(data, extreme));
    }

    /** the first local extreme of the sign (1 peak, -1 trough) at or after sample from (up to last), or -1 */
    protected static int nearestEvent(FloatArrayWrapper data, int from, int sign, int last) {
        int n = data.length();
        for (int i = Math.max(0, from); i <= Math.min(last, n - 1); i++) {
            float v = sign * data.get(i);
            // Samples of the wrong sign are skipped, so a peak must be positive and a trough
            // negative.
            if (v <= 0)
                continue;
            // The trace ends compare against negative infinity, so the first or last sample can
            // still qualify as an extreme.
            float before = i > 0 ? sign * data.get(i - 1) : Float.NEGATIVE_INFINITY;
            float after = i + 1 < n ? sign * data.get(i + 1) : Float.NEGATIVE_INFINITY;
            // The >= tests make the first sample of a flat top count as the extreme.
            if (v >= before && v >= after)
                return i;
        }
        return -1;
    }

    /** the sub-sample position of the extreme at sample i (vertex of the parabola through i-1, i, i+1) */
    protected static double refine(FloatArrayWrapper data, int i) {
        // An end sample lacks a neighbour on one side, so its integer position is kept.
        if (i <= 0 || i >= data.length() - 1)
            return i;
        double a = data.get(i - 1), b = data.get(i), c = data.get(i + 1);
        // d is the second difference; zero means the three samples lie on a line with no vertex.
        double d = a - 2 * b + c;
        if (d == 0)
            return i;
        // For example, a=2, b=4, c=3 give d=-3 and shift 0.5*(-1)/(-3), about 0.167, so the
        // extreme lies at i+0.167.
        double shift = 0.5 * (a - c) / d;
        // A shift beyond half a sample would place the vertex outside the neighbours' span, so the
        // integer position is kept instead.
        return Math.abs(shift) <= 0.5 ? i + shift : i;
    }

    /** the extreme of the event type nearest to time (searching both ways), as a time, or NO_PICK */
    protected static float nearestEventTime(FloatArrayWrapper data, double time, int sign) {
        int n = data.length();
        int centre = (int) Math.round(sampleIndex(data, time));
        // The search runs in rings of growing distance d, testing centre-d before centre+d, so the
        // earlier sample wins a tie. Running d up to n covers the whole trace even when centre
        // lies outside it.
        for (int d = 0; d < n; d++) {
            for (int i : new int[]{centre - d, centre + d}) {
                if (i < 0 || i >= n)
                    continue;
                float v = sign * data.get(i);
                if (v <= 0)
                    continue;
                float before = i > 0 ? sign * data.get(i - 1) : Float.NEGATIVE_INFINITY;
                float after = i + 1 < n ? sign * data.get(i + 1) : Float.NEGATIVE_INFINITY;
                if (v >= before && v >= after)
                    return (float) sampleTime(data, refine(data, i));
            }
        }
        return NO_PICK;
    }

    //===============================================================================================================
    //  Pickers

    /**
     * Picks every trace in the window minTime .. maxTime (see {@link #pickTrace}). With autoPick only the traces
     * that have no pick yet are picked (earlier picks, e.g. made by hand, stay). With filter only traces whose
     * absolute offset lies in traceMin .. traceMax are picked (the others get no pick); without an offset entry the
     * filter is not applied.
     */
    public static void computePicks(Ensemble ensemble, String pickName, RefractionData mode, float threshold,
                                    boolean autoPick, float minTime, float maxTime, boolean filter,
                                    double traceMin, double traceMax) throws Exception {
        try {
            // The entry is made, or found, before the loop, so traces that end up with no pick
            // still hold NO_PICK.
            int entry = pickEntry(ensemble, pickName);
            // -1 means either the filter is off or the ensemble has no offset entry; both disable
            // the range test below.
            int offsetEntry = filter ? ensemble.dictionary().getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName,
                    Tools_Ensemble.offsetName) : -1;
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                // autoPick leaves traces that already hold a pick untouched; every other trace is
                // overwritten.
                if (autoPick && isPick(trace.header().getFloat(entry)))
                    continue;
                float pick = NO_PICK;
                boolean inRange = true;
                if (offsetEntry >= 0) {
                    double offset = Math.abs(trace.header().getDouble(offsetEntry));
                    inRange = offset >= traceMin && offset <= traceMax;
                }
                // A trace out of range or without data gets NO_PICK, replacing any earlier value.
                if (inRange && trace.hasData())
                    pick = pickTrace(trace.data(), mode, threshold, minTime, maxTime);
                trace.header().putFloat(entry, pick);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /** shows the picks of pickName in the ensemble plots with a symbol that tells the mode they were made in */
    public static void addPickMarkers(Ensemble ensemble, String pickName, RefractionData mode) {
        // Peak is drawn as a plus and Trough as an X; Onset and a null mode share the hollow
        // square.
        Java2D_PointSymbol symbol = mode == RefractionData.Peak ? Java2D_PointSymbol.Plus
                : mode == RefractionData.Trough ? Java2D_PointSymbol.X : Java2D_PointSymbol.HollowSquare;
        ensemble.pickPlotData().add(pickName, Color.blue, 9, symbol);
    }

    /** removes the picks of pickName that lie outside minTime .. maxTime */
    public static void clampPicks(Ensemble ensemble, String pickName, float minTime, float maxTime) throws Exception {
        try {
            int entry = ensemble.dictionary().getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName, pickName);
            // With no such entry there is nothing to clamp, and the method returns quietly.
            if (entry < 0)
                return;
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                float pick = trace.header().getFloat(entry);
                // Both bounds are inclusive, so a pick exactly at minTime or maxTime stays.
                if (isPick(pick) && (pick < minTime || pick > maxTime))
                    trace.header().putFloat(entry, NO_PICK);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Threshold picks (onsets) of every trace in the window start .. end, given in samples when bySample, else in
     * times; fraction is the threshold as a part of the window's largest amplitude.
     */
    public static void createPick(Ensemble ensemble, String pickName, float fraction, boolean bySample, float start,
                                  float end) throws Exception {
        try {
            int entry = pickEntry(ensemble, pickName);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                float pick = NO_PICK;
                if (trace.hasData()) {
                    FloatArrayWrapper data = trace.data();
                    // Sample bounds are converted with each trace's own axis, so traces with
                    // different starts get different time windows; start 10 with first coordinate
                    // 0 and interval 2 becomes time 20.
                    double t0 = bySample ? sampleTime(data, start) : start;
                    double t1 = bySample ? sampleTime(data, end) : end;
                    // fraction goes through pickTrace's clamp to 0.01..0.99.
                    pick = pickTrace(data, RefractionData.Onset, fraction, t0, t1);
                }
                trace.header().putFloat(entry, pick);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /** puts every pick of pickName on the nearest sample, and removes the picks after sample lastSample */
    public static void applySamplePick(Ensemble ensemble, String pickName, float lastSample) throws Exception {
        try {
            int entry = ensemble.dictionary().getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName, pickName);
            if (entry < 0)
                return;
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                float pick = trace.header().getFloat(entry);
                if (!isPick(pick) || !trace.hasData())
                    continue;
                // For example, pick 13 with first coordinate 0 and interval 4 is sample 3.25,
                // which rounds to 3 and is written back as time 12.
                long sample = Math.round(sampleIndex(trace.data(), pick));
                // lastSample itself is kept; only rounded samples beyond it lose their pick.
                trace.header().putFloat(entry, sample > lastSample ? NO_PICK : (float) sampleTime(trace.data(), sample));
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Makes the pick column. Without fromChain every trace is picked over its whole length with value as the
     * threshold (see {@link #pickTrace}; 0 takes {@link #DEFAULT_THRESHOLD}). With fromChain the picks are derived
     * from an earlier pick of the chain, the pick shown as entry referenceIndex of the ensemble's pick list: each is
     * moved to the nearest event of the mode (Onset keeps it); with constantDelta every trace is moved by the same
     * time, the median of those moves, so that the picks keep their shape.
     */
    public static void addPick(Ensemble ensemble, String column, RefractionData mode, float value, boolean fromChain,
                               int referenceIndex, boolean constantDelta) throws Exception {
        try {
            if (!fromChain) {
                // A zero or negative value falls back to DEFAULT_THRESHOLD.
                float threshold = value > 0 ? value : DEFAULT_THRESHOLD;
                // The window spans the whole float range, and pickTrace clamps it to each trace's
                // samples; the offset filter is off.
                computePicks(ensemble, column, mode, threshold, false, -Float.MAX_VALUE, Float.MAX_VALUE, false, 0, 0);
                return;
            }
            EnsembleFirstBreakPickPlotData plots = ensemble.pickPlotData();
            // referenceIndex must name an existing entry of the ensemble's pick list.
            if (referenceIndex < 0 || referenceIndex >= plots.size())
                throw new IllegalArgumentException("no pick number " + referenceIndex + " in the ensemble");
            int source = ensemble.dictionary().getEntryIndex(Tools_Ensemble.traceTableName, plots.getEntry(referenceIndex).name);
            int entry = pickEntry(ensemble, column);
            int n = ensemble.traceCount();
            // Every source value is read in the first loop and written only at the end, so the
            // result stays correct even when column names the reference pick itself.
            float[] reference = new float[n], moved = new float[n];
            for (int k = 0; k < n; k++) {
                EnsembleTrace trace = ensemble.trace(k);
                reference[k] = trace.header().getFloat(source);
                moved[k] = reference[k];
                // Onset, a null mode or a trace without data keep the reference time unchanged.
                if (isPick(reference[k]) && trace.hasData() && mode != null && mode != RefractionData.Onset)
                    moved[k] = nearestEventTime(trace.data(), reference[k], mode == RefractionData.Peak ? 1 : -1);
            }
            if (constantDelta) {
                double[] deltas = new double[n];
                int count = 0;
                for (int k = 0; k < n; k++)
                    if (isPick(reference[k]) && isPick(moved[k]))
                        deltas[count++] = moved[k] - reference[k];
                // Only traces where both the reference and the moved time are picks give a move.
                // Moves of 2, 3 and 10 give a delta of 3, so one outlier does not shift the whole
                // line.
                double delta = count > 0 ? median(Arrays.copyOf(deltas, count)) : 0;
                for (int k = 0; k < n; k++)
                    moved[k] = isPick(reference[k]) ? (float) (reference[k] + delta) : NO_PICK;
            }
            for (int k = 0; k < n; k++)
                ensemble.trace(k).header().putFloat(entry, moved[k]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Removes the picks of column that lie more than limit away from the median of their neighbours (two traces on
     * each side), so that single wild picks do not survive; value is a time shift added to the picks that stay.
     */
    public static void addConstrainedPick(Ensemble ensemble, String column, float value, float limit) throws Exception {
        try {
            int entry = ensemble.dictionary().getEntryIndex(Tools_Ensemble.traceTableName, column);
            int n = ensemble.traceCount();
            // The picks are copied first, so each neighbour test sees the original values, not
            // ones already removed or shifted in this pass.
            float[] picks = new float[n];
            for (int k = 0; k < n; k++)
                picks[k] = ensemble.trace(k).header().getFloat(entry);
            for (int k = 0; k < n; k++) {
                if (!isPick(picks[k]))
                    continue;
                // At most four neighbours fit: two on each side, fewer near the ends.
                double[] around = new double[4];
                int count = 0;
                for (int j = Math.max(0, k - 2); j <= Math.min(n - 1, k + 2); j++)
                    if (j != k && isPick(picks[j]))
                        around[count++] = picks[j];
                // With fewer than two valid neighbours a pick is always kept. For example, with
                // picks 10, 11, 30, 12, 13 and limit 5, the middle trace's neighbours have median
                // 11.5; 30 lies 18.5 away, so it is removed.
                boolean keep = count < 2 || Math.abs(picks[k] - median(Arrays.copyOf(around, count))) <= limit;
                // The shift value is added only to kept picks.
                ensemble.trace(k).header().putFloat(entry, keep ? picks[k] + value : NO_PICK);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /** a pick column fieldName holding the time of the largest absolute amplitude of each trace in minTime .. maxTime */
    public static void addRangeColumn(Ensemble ensemble, String fieldName, float minTime, float maxTime) throws Exception {
        try {
            int entry = pickEntry(ensemble, fieldName);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                float pick = NO_PICK;
                if (trace.hasData()) {
                    FloatArrayWrapper data = trace.data();
                    // The bounds are rounded inward and clamped the same way as in pickTrace.
                    int first = Math.max(0, (int) Math.ceil(sampleIndex(data, minTime)));
                    int last = Math.min(data.length() - 1, (int) Math.floor(sampleIndex(data, maxTime)));
                    int best = -1;
                    for (int i = first; i <= last; i++)
                        if (best < 0 || Math.abs(data.get(i)) > Math.abs(data.get(best)))
                            best = i;
                    // An empty window or an all-zero window leaves NO_PICK.
                    if (best >= 0 && data.get(best) != 0)
                        pick = (float) sampleTime(data, refine(data, best));
                }
                trace.header().putFloat(entry, pick);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Moves the picks shown in the ensemble (its pick list) to the nearest event of the type and adds offset (a
     * time); NoEvent only adds the offset.
     */
    public static void applyReferenceEvent(Ensemble ensemble, RefractionEventType event, float offset) throws Exception {
        try {
            EnsembleFirstBreakPickPlotData plots = ensemble.pickPlotData();
            // Every pick column listed in the ensemble's plot data is moved, each with the same
            // event and offset.
            for (int p = 0; p < plots.size(); p++) {
                int entry = ensemble.dictionary().getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName,
                        plots.getEntry(p).name);
                // A listed pick without a header entry is skipped.
                if (entry < 0)
                    continue;
                for (int k = 0; k < ensemble.traceCount(); k++) {
                    EnsembleTrace trace = ensemble.trace(k);
                    float pick = trace.header().getFloat(entry);
                    if (!isPick(pick))
                        continue;
                    // Peak searches positive extremes and other events negative ones; a trace
                    // without data keeps its time and only gets the offset.
                    if (event != RefractionEventType.NoEvent && trace.hasData())
                        pick = nearestEventTime(trace.data(), pick, event == RefractionEventType.Peak ? 1 : -1);
                    // When the event search finds nothing the pick becomes NO_PICK and no offset
                    // is added.
                    trace.header().putFloat(entry, isPick(pick) ? pick + offset : NO_PICK);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Secondary picks derived from primary ones: from each primary pick (a peak or trough) back to where the
     * amplitude first fell below fraction of the amplitude at the pick, i.e. the onset of that event.
     */
    public static void computePicks(Ensemble ensemble, String primary, String secondary, float fraction) throws Exception {
        try {
            int source = ensemble.dictionary().getEntryIndex(Tools_Ensemble.traceTableName, primary);
            int entry = pickEntry(ensemble, secondary);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                float pick = trace.header().getFloat(source);
                float onset = NO_PICK;
                if (isPick(pick) && trace.hasData()) {
                    FloatArrayWrapper data = trace.data();
                    // The pick is rounded to the nearest sample; a time outside the trace leaves
                    // the onset at NO_PICK.
                    int i = (int) Math.round(sampleIndex(data, pick));
                    if (i >= 0 && i < data.length()) {
                        // fraction is clamped to 0..1. An amplitude of 8 with fraction 0.25 gives
                        // level 2, and the walk continues back while the previous sample's
                        // absolute amplitude is at least 2. Fraction 0 walks all the way to sample
                        // 0.
                        float level = Math.abs(data.get(i)) * Math.max(0.0f, Math.min(1.0f, fraction));
                        while (i > 0 && Math.abs(data.get(i - 1)) >= level)
                            i--;
                        // The onset is placed on a whole sample, without interpolation.
                        onset = (float) sampleTime(data, i);
                    }
                }
                trace.header().putFloat(entry, onset);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public static double median(double[] values) {
        // An empty input gives 0, which callers rely on when no values were collected.
        if (values.length == 0)
            return 0;
        // The values are sorted on a clone, so the caller's array keeps its order.
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int m = sorted.length / 2;
        // For an even count the two middle values are averaged: {1, 5, 3, 9} sorts to {1, 3, 5,
        // 9}, and m=2 gives 0.5*(3+5)=4.
        return sorted.length % 2 == 1 ? sorted[m] : 0.5 * (sorted[m - 1] + sorted[m]);
    }
}
