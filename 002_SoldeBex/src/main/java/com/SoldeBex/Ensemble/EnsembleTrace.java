package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Column_Double;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * One trace of an {@link Ensemble}: a header record indexed by the ensemble dictionary's entry indices, and the
 * sample data.
 */
public class EnsembleTrace {

    protected Column_Abstract headerValues;
    protected FloatArrayWrapper samples;

    /**
     * Row of the trace table this trace was read from or written to, -1 when unknown.
     */
    public long traceTableRow = -1;

    public boolean killed = false;
    public boolean selected = false;
    public boolean dead = false;
    public boolean muted = false;
    public boolean hidden = false;
    public boolean flagged = false;
    public boolean noiseFlagged = false;
    public boolean biasFlagged = false;

    /**
     * Name given to the header record of every trace
     */
    public static final String headerName = "TraceHeader";

    public EnsembleTrace() {
        try {
            this.headerValues = new Column_Double(headerName, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.headerValues = new Column_Double();
        }
        this.samples = new FloatArrayWrapper();
    }

    public Column_Abstract header() {
        return this.headerValues;
    }

    public FloatArrayWrapper data() {
        return this.samples;
    }

    public boolean hasData() {
        return this.samples.length() > 0;
    }

    /**
     * A trace is usable when it is neither killed nor dead.
     */
    public boolean traceOkay() {
        return !this.killed && !this.dead;
    }

    /**
     * A copy with its own header record and its own sample array.
     */
    public EnsembleTrace createExactCopy() {
        EnsembleTrace copy = new EnsembleTrace();
        try {
            Column_Abstract headerCopy = this.headerValues.createExactCopy();
            if (headerCopy != null)
                copy.headerValues = headerCopy;
            int length = this.samples.length();
            if (length > 0) {
                float[] buffer = new float[length];
                this.samples.copyToArray(buffer);
                copy.samples.insertArray(buffer, length);
            }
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
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return copy;
    }
}
