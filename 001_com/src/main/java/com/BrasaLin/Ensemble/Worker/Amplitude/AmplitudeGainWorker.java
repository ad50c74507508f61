/*
 * Applies a time-power gain in place to every trace that has data. work reads the power from the
 * parameters, multiplies each sample by its time in seconds raised to that power, and keeps the
 * same ensemble as its single output. The power is stored under POWER_KEY. The slider editor is
 * built lazily from that value and writes back through getParametersFromWidget when it is moved;
 * reloadEditorWidgetFromParams discards it so the next editorWidget call rebuilds it. One sample
 * buffer is reused across traces.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

/**
 * Time-variant gain: every sample is multiplied by (t / 1 s) raised to a power, t its time in milliseconds, which
 * makes up for the loss of amplitude with travel time (spherical divergence).
 */
public class AmplitudeGainWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    /**
     * Parameter key of the gain exponent; it defaults to 1.0, which gives a gain linear in time.
     */
    public static final String POWER_KEY = "gainPower";

    protected Ensemble ensemble;
    protected LinearLayoutWidget layout;
    protected SliderWidget powerSlider;
    protected float[] buffer;

    public AmplitudeGainWorker() {
        try {
            title = "Time-power gain";
            category = "Amplitude";
            description = "Multiplies each sample by its time (s) to a power";
            parameters.double_put(POWER_KEY, 1.0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return "AmplitudeGainWorker";
    }

    /**
     * Stores the power and drops the editor, so a slider already on screen keeps its old position
     * until editorWidget is called again.
     */
    public void setPower(double power) {
        parameters.double_put(POWER_KEY, power);
        reloadEditorWidgetFromParams();
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        if (layout == null) {
            layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            // The slider starts at the stored power (1.0 if none is stored) and spans 0 to 4.
            powerSlider = new SliderWidget(this, null, "Gain power", 0, parameters.double_get(POWER_KEY, 1.0), 0, 4);
            layout.addComponent(powerSlider, 0);
            layout.addStretch(10);
        }
        return layout;
    }

    @Override
    public void getParametersFromWidget() {
        if (powerSlider != null) parameters.double_put(POWER_KEY, powerSlider.getDoubleValue());
    }

    /** The shown editor no longer fits the parameters: the next {@link #editorWidget()} builds it from them. */
    @Override
    public void reloadEditorWidgetFromParams() {
        layout = null;
        powerSlider = null;
    }

    @Override
    public void handleParameterWidgetChanged(Object source) {
        getParametersFromWidget();
        broadcast(this, POWER_KEY);
    }

    @Override
    protected void work(Ensemble input) throws Exception {
        // The input is kept even when no trace has data, so output 0 is valid after any run.
        ensemble = input;
        double power = parameters.double_get(POWER_KEY, 1.0);
        for (int i = 0; i < input.traceCount(); i++) {
            EnsembleTrace trace = input.trace(i);
            if (!trace.hasData()) continue;
            FloatArrayWrapper data = trace.data();
            // The buffer is reallocated only when the trace length changes, so traces of equal
            // length share one array.
            if (buffer == null || buffer.length != data.length()) buffer = new float[data.length()];
            data.copyToArray(buffer);
            // Sample s lies at first + s * dt milliseconds, where first already includes the
            // trace's time shifts.
            double first = data.getFirstSampleCoord_WithShifts();
            double dt = data.getSampleInterval();
            for (int s = 0; s < buffer.length; s++) {
                // Times before zero are clamped to 0 s. Example: first = -4 ms and dt = 2 ms give
                // -4, -2, 0 and 2 ms. With a power above 0, samples 0 to 2 get factor 0, and with
                // power 2 sample 3 gets (0.002)^2 = 4e-6.
                double seconds = Math.max(0.0, (first + s * dt) / 1000.0);
                buffer[s] *= (float) Math.pow(seconds, power);
            }
            // Writing the scaled samples back changes the input ensemble itself, which is also the
            // output.
            data.insertArray(buffer, buffer.length);
        }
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
        return (index == 0) ? "Gained ensemble" : null;
    }

    @Override
    public Ensemble output(int index) {
        return (index == 0) ? ensemble : null;
    }
}
