/*
 * Measures each trace of an ensemble. work sums the squares of its samples and takes the RMS
 * amplitude, marks the trace dead when it has no samples or its RMS does not exceed the threshold,
 * and averages the RMS of the remaining traces. Results go to the public fields deadTraceCount and
 * meanRms and to statusMessage. The same ensemble is the single output, with only the dead flags
 * changed. The threshold is stored under THRESHOLD_KEY and edited with a lazily built slider,
 * which reloadEditorWidgetFromParams discards.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;

import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

/**
 * Trace quality check: traces without samples or whose RMS amplitude is not above a threshold are flagged dead, and
 * the worker reports how many of the ensemble's traces are dead and the mean RMS amplitude of the others. The
 * samples are passed on unchanged.
 */
public class QcWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    /**
     * The default of 0.0 flags only traces that have no samples or whose samples are all zero.
     */
    public static final String THRESHOLD_KEY = "deadRmsThreshold";

    protected Ensemble ensemble;
    protected LinearLayoutWidget layout;
    protected SliderWidget thresholdSlider;
    /** Results of the last ensemble checked. */
    public int deadTraceCount;
    /**
     * Both are reset by every work call, and meanRms covers live traces only.
     */
    public double meanRms;

    public QcWorker() {
        title = "Trace QC";
        category = "QC";
        description = "Flags dead traces and reports the mean RMS amplitude";
        parameters.double_put(THRESHOLD_KEY, 0.0);
    }

    @Override
    public String uniqueID() {
        return "QcWorker";
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() {
        if (layout == null) {
            layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            thresholdSlider = new SliderWidget(this, null, "Dead-trace RMS threshold", 0,
                    parameters.double_get(THRESHOLD_KEY, 0.0), 0, 1);
            layout.addComponent(thresholdSlider, 0);
            layout.addStretch(10);
        }
        return layout;
    }

    @Override
    public void getParametersFromWidget() {
        if (thresholdSlider != null) parameters.double_put(THRESHOLD_KEY, thresholdSlider.getDoubleValue());
    }

    /** The shown editor no longer fits the parameters: the next {@link #editorWidget()} builds it from them. */
    @Override
    public void reloadEditorWidgetFromParams() {
        layout = null;
        thresholdSlider = null;
    }

    @Override
    public void handleParameterWidgetChanged(Object source) {
        getParametersFromWidget();
        broadcast(this, THRESHOLD_KEY);
    }

    @Override
    protected void work(Ensemble input) throws Exception {
        ensemble = input;
        // Reset first so that counts from an earlier ensemble never carry over.
        deadTraceCount = 0;
        double threshold = parameters.double_get(THRESHOLD_KEY, 0.0);
        double rmsSum = 0;
        int live = 0;
        for (int i = 0; i < input.traceCount(); i++) {
            EnsembleTrace trace = input.trace(i);
            double sumSquares = 0;
            int n = 0;
            if (trace.hasData()) {
                FloatArrayWrapper data = trace.data();
                n = data.length();
                for (int s = 0; s < n; s++) {
                    double v = data.get(s);
                    sumSquares += v * v;
                }
            }
            // RMS is sqrt(sum of squares / n); for example, samples 3, -4, 0, 0 give sqrt(25 / 4)
            // = 2.5.
            double rms = (n > 0) ? Math.sqrt(sumSquares / n) : 0.0;
            // The test is not strictly greater, so a trace whose RMS equals the threshold counts
            // as dead. Traces are only ever set dead here, never back to live.
            if (n == 0 || rms <= threshold) {
                trace.dead = true;
                deadTraceCount++;
            } else {
                rmsSum += rms;
                live++;
            }
        }
        // With no live trace the mean is 0.0, so there is no division by zero.
        meanRms = (live > 0) ? rmsSum / live : 0.0;
        // Example: 10 traces with 2 dead and live RMS values summing to 4.0 give "2 of 10 traces
        // dead, mean RMS 0.5000".
        statusMessage = String.format("%d of %d traces dead, mean RMS %.4g", deadTraceCount, input.traceCount(), meanRms);
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int index) {
        return index == 0 && ensemble != null;
    }

    @Override
    public String outputName(int index) {
        return (index == 0) ? "Checked ensemble" : null;
    }

    @Override
    public Ensemble output(int index) {
        return (index == 0) ? ensemble : null;
    }
}
