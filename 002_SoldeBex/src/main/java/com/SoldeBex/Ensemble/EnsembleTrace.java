/*
 * Holds one trace of an ensemble: a header record (a Column_Double created under headerName, read
 * and written by dictionary entry index) and the samples with their time axis, plus status flags,
 * display state and optional working data. header() and data() hand out the trace's own objects,
 * so callers change the trace in place. Geometry data, pick-error data and named supplemental
 * series are created only on first request. createExactCopy builds an independent trace from all
 * of this, but copies only the selection flags of the display state.
 */
package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Column_Double;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One trace of an {@link Ensemble}: a header record indexed by the ensemble dictionary's entry indices, and the
 * sample data.
 */
public class EnsembleTrace {

    /**
     * Header record; replaced only by the constructor and, on the copy, by createExactCopy.
     */
    protected Column_Abstract headerValues;
    /**
     * Samples together with their sample interval, initial first-sample coordinate and the
     * accumulated shifts of that coordinate.
     */
    protected FloatArrayWrapper samples;

    /**
     * Row of the trace table this trace was read from or written to, -1 when unknown.
     */
    public long traceTableRow = -1;

    /**
     * Status marks set by tools such as killTraces and the noise and bias checks; traceOkay reads
     * only killed and dead.
     */
    public boolean killed = false;
    public boolean selected = false;
    public boolean dead = false;
    public boolean muted = false;
    public boolean hidden = false;
    public boolean flagged = false;
    public boolean noiseFlagged = false;
    public boolean biasFlagged = false;

    /**
     * Number of the station the trace stands for when an ensemble holds one trace per shot or receiver station
     * (the key of the station in the shot or receiver table), -1 when unknown.
     */
    public int traceNumber = -1;

    /**
     * The trace's complete record (header and samples) as read from a file, kept when the record is to be
     * written out again unchanged; null when not kept.
     */
    public ByteBuffer rawRecord = null;

    /**
     * How the trace is displayed: set by the pick criteria and the painters.
     */
    public final PaintInfo paintInfo = new PaintInfo();

    /**
     * Each is null until the first call of its accessor, then kept, so values written by one
     * processing step are still there for the next.
     */
    protected GeometryError geometryError = null;
    protected DelayTimePickError delayTimePickError = null;
    /**
     * Keyed by upper-case names; a LinkedHashMap keeps the put order, which createExactCopy
     * reproduces in the copy.
     */
    protected LinkedHashMap<String, FloatArrayWrapper> supplementalData = null;

    //===============================================================================================================
    //  Nested data

    /**
     * Display state of a trace. The selection flags are set by the pick criteria; the positions and scales are
     * worked out by the painter on every paint.
     */
    public static class PaintInfo {
        /** the trace is shown (selection criteria may hide it) */
        public boolean displayed = true;
        /** the trace may be picked */
        public boolean pickable = true;
        /** the trace is drawn highlighted */
        public boolean highlighted = false;
        /** the trace lies inside the painted area */
        public boolean inView = false;
        /** the trace has non zero samples */
        public boolean hasSignal = false;
        /** position of the trace along the horizontal axis (plot coordinates) */
        public double plotPosition = -999999.0;
        /** pixel column of the trace */
        public int pixelX = -999999;
        /** amplitude that is painted at full deflection */
        public float amplitudeMax = 1.0f;
        /** pixel row of the first sample */
        public double firstSamplePixelY = 0.0;
        /** pixels per sample interval */
        public double samplePixelHeight = 1.0;
        /** samples per pixel */
        public double samplesPerPixel = 1.0;
        /** sample index (fractional) at pixel row 0 */
        public double sampleIndexOffset = 0.0;

        /**
         * Copies only the three selection flags; positions and scales keep the target's values,
         * since the painter works them out on every paint.
         */
        protected void copyFrom(PaintInfo other) {
            this.displayed = other.displayed;
            this.pickable = other.pickable;
            this.highlighted = other.highlighted;
        }
    }

    /**
     * Working data of the delay time geometry analysis: the source and receiver positions being estimated, the
     * first break pick, the delay times (statics) of both ends per refractor, and the position corrections the
     * pick suggests. Index 0 of the per-refractor arrays is the weathering layer.
     */
    public static class GeometryError {
        /** number of layers the per-refractor arrays hold */
        public static final int layerCount = 10;

        /** refractor the pick travelled along (1 ..), 0 or less when none fits */
        public int sourceIndex = 0;
        /** first break pick time (ms) */
        public float pickTime = 0.0f;
        /**
         * Source and receiver positions being estimated; prepOffAz reads these four.
         */
        public double sourceX, sourceY, receiverX, receiverY;
        /** source-receiver distance and azimuth (radians, counter clockwise from the x axis) */
        public double offset, azimuth;
        /** delay times (ms) at the source and at the receiver per refractor */
        public final float[] sourceStatics = new float[layerCount];
        public final float[] receiverStatics = new float[layerCount];
        /** position corrections suggested by the pick */
        public double sourceDx, sourceDy, receiverDx, receiverDy;
        /** the corrections of the first analysis iteration */
        public double savedSourceDx, savedSourceDy, savedReceiverDx, savedReceiverDy;

        /**
         * Resets the suggested corrections (positions, pick and delay times are kept).
         */
        public void clear() {
            // Only the current corrections are reset; the saved first-iteration corrections stay
            // as they are.
            this.sourceDx = 0.0;
            this.sourceDy = 0.0;
            this.receiverDx = 0.0;
            this.receiverDy = 0.0;
        }

        /**
         * Works out offset and azimuth from the source and receiver positions.
         */
        public void prepOffAz() {
            // Example: source (0, 0) and receiver (3, 4) give offset 5 and azimuth atan2(4, 3) ≈
            // 0.927 rad; a receiver due west of the source gives π.
            double dx = this.receiverX - this.sourceX;
            double dy = this.receiverY - this.sourceY;
            this.offset = Math.sqrt(dx * dx + dy * dy);
            this.azimuth = Math.atan2(dy, dx);
        }
    }

    /**
     * Misfit of a trace's first break pick against the delay time solution.
     */
    public static class DelayTimePickError {
        /** difference between the picked and the predicted time (ms, absolute) */
        public float pickError = 0.0f;
        /** refractor the pick was assigned to (1 ..), 0 or less when none */
        public int sourceIndex = 0;
    }

    /**
     * Name given to the header record of every trace
     */
    public static final String headerName = "TraceHeader";

    public EnsembleTrace() {
        // If the named header cannot be built, the error is logged and an unnamed Column_Double is
        // used, so the trace never has a null header.
        try {
            this.headerValues = new Column_Double(headerName, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.headerValues = new Column_Double();
        }
        this.samples = new FloatArrayWrapper();
    }

    /**
     * Returns the header object itself, not a copy; writes through it change this trace.
     */
    public Column_Abstract header() {
        return this.headerValues;
    }

    public FloatArrayWrapper data() {
        return this.samples;
    }

    /**
     * The first call creates the object; later calls return that same object, so its fields
     * persist between calls.
     */
    public GeometryError geometryErrorData() {
        if (this.geometryError == null)
            this.geometryError = new GeometryError();
        return this.geometryError;
    }

    public DelayTimePickError delayTimePickErrorData() {
        if (this.delayTimePickError == null)
            this.delayTimePickError = new DelayTimePickError();
        return this.delayTimePickError;
    }

    /**
     * Attaches a named series of values to the trace (for example an attribute computed per sample), with its
     * own time axis; replaces a series of the same name. The values are copied.
     *
     * @param name             name of the series (case ignored)
     * @param values           the values
     * @param sampleInterval   interval between the values
     * @param firstSampleCoord coordinate (time) of the first value
     */
    public void putSupplementalData(String name, float[] values, float sampleInterval, float firstSampleCoord) {
        // The map is created on the first put; until then supplementalData(name) returns null for
        // every name.
        if (this.supplementalData == null)
            this.supplementalData = new LinkedHashMap<>();
        // Upper-casing the key makes "rms" and "RMS" the same series; a second put under the same
        // name replaces the first.
        this.supplementalData.put(name.toUpperCase(), new FloatArrayWrapper(values, sampleInterval, firstSampleCoord));
    }

    /**
     * The named series attached with {@link #putSupplementalData}, null when there is none.
     */
    public FloatArrayWrapper supplementalData(String name) {
        return (this.supplementalData == null) ? null : this.supplementalData.get(name.toUpperCase());
    }

    /**
     * True for any stored samples, even all zero ones; killTraces checks for all-zero samples
     * separately.
     */
    public boolean hasData() {
        return this.samples.length() > 0;
    }

    /**
     * A trace is usable when it is neither killed nor dead.
     */
    public boolean traceOkay() {
        // muted, hidden, flagged and the other marks do not make a trace unusable here.
        return !this.killed && !this.dead;
    }

    /**
     * A copy with its own header record and its own sample array.
     */
    public EnsembleTrace createExactCopy() {
        // Starts from a fresh trace, so the copy's header and sample wrapper are new objects.
        EnsembleTrace copy = new EnsembleTrace();
        try {
            Column_Abstract headerCopy = this.headerValues.createExactCopy();
            // When the header copy comes back null, the copy keeps its empty header.
            if (headerCopy != null)
                copy.headerValues = headerCopy;
            int length = this.samples.length();
            if (length > 0) {
                // The original's samples are read into a new local array, so the copy never shares
                // the original's sample storage.
                float[] buffer = new float[length];
                this.samples.copyToArray(buffer);
                copy.samples.insertArray(buffer, length);
            }
            // The initial first-sample coordinate and the sum of shifts are set separately, so the
            // copy keeps the same shift history: a trace starting at 0 and shifted by +8 ms copies
            // as initial 0 plus an 8 ms shift.
            copy.samples.setSampleInterval(this.samples.getSampleInterval());
            copy.samples.setFirstSampleCoord(this.samples.getFirstSampleCoord_Initial());
            copy.samples.addShiftToFirstSampleCoord(this.samples.getTotalFirstSampleShifts());
            copy.traceTableRow = this.traceTableRow;
            copy.killed = this.killed;
            copy.selected = this.selected;
            copy.dead = this.dead;
            copy.muted = this.muted;
            copy.hidden = this.hidden;
            copy.flagged = this.flagged;
            copy.noiseFlagged = this.noiseFlagged;
            copy.biasFlagged = this.biasFlagged;
            copy.traceNumber = this.traceNumber;
            if (this.rawRecord != null) {
                // duplicate() gives the copy source its own position and limit, so reading the
                // whole capacity leaves the original buffer's position untouched; the final
                // clear() rewinds the new buffer to position 0 with its limit at capacity.
                ByteBuffer source = this.rawRecord.duplicate();
                source.clear();
                copy.rawRecord = ByteBuffer.allocate(source.capacity());
                copy.rawRecord.put(source);
                copy.rawRecord.clear();
            }
            // Geometry and pick-error data are not carried over; the copy creates fresh ones on
            // first access.
            copy.paintInfo.copyFrom(this.paintInfo);
            if (this.supplementalData != null) {
                for (Map.Entry<String, FloatArrayWrapper> entry : this.supplementalData.entrySet()) {
                    FloatArrayWrapper series = entry.getValue();
                    // Each series is re-put with its cloneData() values and its first coordinate
                    // with shifts folded in, so the copy's series start without a separate shift
                    // history.
                    copy.putSupplementalData(entry.getKey(), series.cloneData(), series.getSampleInterval(),
                            series.getFirstSampleCoord_WithShifts());
                }
            }
        } catch (Exception e) {
            // Errors are logged and the copy is returned as far as it was filled.
            ExceptionMonitor.add(e);
        }
        return copy;
    }
}
