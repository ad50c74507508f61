/*
 * Multiplies every sample of each trace that has data by one factor, in place, and hands on the
 * same ensemble as its only output. The factor is stored under SCALE_KEY. The slider editor is
 * built lazily from that value and writes the slider value back when moved;
 * reloadEditorWidgetFromParams discards it so the next editorWidget call rebuilds it. A single
 * float buffer is reused for traces of equal length.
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
 * Constant scaling: every sample of the ensemble is multiplied by one factor.
 */
public class AmplitudeScaleWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    /**
     * Parameter key of the factor; the default of 1.0 leaves samples unchanged.
     */
    public static final String SCALE_KEY = "scaleFactor";

    protected Ensemble ensemble;
    protected LinearLayoutWidget layout;
    protected SliderWidget scaleSlider;
    protected float[] buffer;

    public AmplitudeScaleWorker() {
        try {
            title = "Amplitude scale";
            category = "Amplitude";
            description = "Multiplies every sample by a constant factor";
            parameters.double_put(SCALE_KEY, 1.0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return "AmplitudeScaleWorker";
    }

    /**
     * Stores the factor and drops the editor; a slider already on screen still shows the old value
     * until editorWidget is called again.
     */
    public void setScale(double scale) {
        parameters.double_put(SCALE_KEY, scale);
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
            // The slider starts at the stored factor and spans 0 to 10.
            scaleSlider = new SliderWidget(this, null, "Scale factor", 0, parameters.double_get(SCALE_KEY, 1.0), 0, 10);
            layout.addComponent(scaleSlider, 0);
            layout.addStretch(10);
        }
        return layout;
    }

    @Override
    public void getParametersFromWidget() {
        // Nothing is read while no editor has been built, so the stored factor stays as it is.
        if (scaleSlider != null) parameters.double_put(SCALE_KEY, scaleSlider.getDoubleValue());
    }

    /** The shown editor no longer fits the parameters: the next {@link #editorWidget()} builds it from them. */
    @Override
    public void reloadEditorWidgetFromParams() {
        layout = null;
        scaleSlider = null;
    }

    @Override
    public void handleParameterWidgetChanged(Object source) {
        getParametersFromWidget();
        broadcast(this, SCALE_KEY);
    }

    @Override
    protected void work(Ensemble input) throws Exception {
        ensemble = input;
        // The factor is narrowed to float once, before the loop. For example, 0.5 turns a sample
        // of 3.2 into 1.6, and 0 silences every trace.
        float scale = (float) parameters.double_get(SCALE_KEY, 1.0);
        for (int i = 0; i < input.traceCount(); i++) {
            EnsembleTrace trace = input.trace(i);
            // Traces without data are left as they are.
            if (!trace.hasData()) continue;
            FloatArrayWrapper data = trace.data();
            // The buffer is reallocated only when the trace length changes.
            if (buffer == null || buffer.length != data.length()) buffer = new float[data.length()];
            data.copyToArray(buffer);
            for (int s = 0; s < buffer.length; s++)
                buffer[s] *= scale;
            // Writing back changes the input ensemble, which is also the output.
            data.insertArray(buffer, buffer.length);
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int index) {
        // Output 0 is valid only after work has run at least once.
        return index == 0 && ensemble != null;
    }

    @Override
    public String outputName(int index) {
        return (index == 0) ? "Scaled ensemble" : null;
    }

    @Override
    public Ensemble output(int index) {
        return (index == 0) ? ensemble : null;
    }
}
