/*
 * Averages each trace with its neighbours inside a sliding window, one group of traces at a time,
 * and exposes the modified ensemble as the single output. work splits the input by an integer
 * header and sorts each group. For every group with at least five traces, prepareInterpolators
 * fills one TraceState per trace, optionally weighting it by its noise level. stackNeighbours then
 * reads the traceStates list to sum and average the neighbouring traces. The Swing editor writes
 * its three settings into the parameters store on every change.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class TraceStackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{

    // ========================================================================
    // Section: [Member Variables]
    // ========================================================================

    protected class TraceState
    {
        /**
         * Only active traces contribute to a neighbour's stack; prepareInterpolators clears the
         * flag first and sets it again only for traces that pass its checks.
         */
        public boolean active = false;

        public float sampleInterval;
        public float firstSampleCoord;

        public float normalizer;
        public float noiseWeight;
        public float unitScale = 1;
        /**
         * Product of all weights applied to the copied samples before interpolation; it is reset
         * to 1 for each trace and multiplied by noiseWeight only when equalizing.
         */
        public float gain = 1;

        /**
         * Holds the scaled samples of one trace, so any trace can be sampled at the sample
         * positions of another.
         */
        public CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
    }

    /**
     * Indexed by trace position within the current group; it only grows, and entries are
     * overwritten for each group.
     */
    protected ArrayList<TraceState> traceStates = new ArrayList<>();
    /**
     * Set at the start of work and returned as output 0, so outputValid stays false until work has
     * run once.
     */
    protected Ensemble ensemble = null;
    protected float[] samples = null;

    protected LinearLayoutWidget widgetRoot;
    protected JComboBox<String> windowCombo;
    protected JCheckBox optionCheckBox;
    protected JTextField valueField;

    /**
     * Scratch copy of one trace, always kept strictly longer than the trace being copied.
     */
    protected float[] workBuffer = new float[20];

    // ========================================================================
    // Section: [Constructor(s)]
    // ========================================================================

    public TraceStackWorker()
    {
        try
        {
            // Any failure while setting the descriptive fields is reported to ExceptionMonitor and
            // does not stop construction.
            enabled = true;
            title = keys[22];
            category = keys[6];
            description = keys[17];

            editable = true;
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    // ========================================================================
    // Section: [EnsembleWorker_Base Overrides]
    // ========================================================================

    public String uniqueID() { return keys[1]; }

    // ========================================================================
    // Section: [IParameterWidgetListener Overrides]
    // ========================================================================

    public void handleParameterWidgetChanged(Object source)
    {
        try
        {
            // Every widget edit stores the parameters and notifies listeners.
            saveParameters(true);
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    // ========================================================================
    // Section: [EditorWidget Management]
    // ========================================================================

    public JComponent editorWidget() throws Exception
    {
        try {
            // The editor is built once and then reused; the controls are not reloaded from the
            // parameters on later calls.
            if (widgetRoot == null)
            {
                widgetRoot = LinearLayoutWidget.vert(0, null);
                RefractionSession session = RefractionSession.getInstance();
                session.refresh();
                
                GridLayoutWidget grid = widgetRoot.createGridLayoutWidget(3, 0);
                int curRow = 0;

                grid.createLabel(keys[18], curRow, 0);
                
                // create all of the possible parameters
                int defaultID = parameters.int_get(keys[16], 7);
                // Maps an odd window size to a combo index, since item index n stands for a window
                // of 3 + 2n traces: the default 7 gives 7 / 2 - 1 = 2.
                int windowID = defaultID / 2 - 1;
                
                windowCombo = new JComboBox<>();
                // Ten items, for windows of 3, 5, ... 21 traces; the format also receives i, the
                // half-width of each window.
                for(int i = 1; i < 11; i++) try { windowCombo.addItem(String.format(keys[12], 1 + 2 * i, i)); } catch (Exception e) { throw e; }
                
                // A stored window outside 3..21 would give an index outside 0..9.
                windowCombo.setSelectedIndex(windowID);
                windowCombo.addItemListener(this);
                grid.addComponent(windowCombo, curRow++, 1);
                
                
                optionCheckBox = new JCheckBox(keys[13]);
                optionCheckBox.addActionListener(this);
                optionCheckBox.setSelected(parameters.bool_get(keys[11], true));
                grid.addComponent(optionCheckBox, curRow++, 1);
                
                
                grid.createLabel(keys[20], curRow, 0);

                // Clamped to 50..2000 so the field never shows a value that saveParameters would
                // reject.
                double d = parameters.double_get(keys[0], 300);
                d = Math.max(50, d);
                d = Math.min(2000, d);

                valueField = new JTextField(Double.toString(d));
                valueField.addActionListener(this);
                grid.addComponent(valueField, curRow++, 1);
                
                widgetRoot.addStretch(10);
            }

            return widgetRoot;
        } catch (Exception e) { ExceptionMonitor.add(e); throw e; }
    }

    /**
     * Copies the three controls into the parameters store and, when asked, broadcasts the change;
     * it needs the editor widgets to exist already.
     */
    protected void saveParameters(boolean performCallbacks)
    {
        try
        {
            int traceID = windowCombo.getSelectedIndex();
            // Inverse of the mapping used when building the combo: index 2 is stored as 3 + 2 * 2
            // = 7.
            int curWindow = 3 + 2 * traceID;
            parameters.int_put(keys[3], curWindow);

            boolean d = optionCheckBox.isSelected();
            parameters.bool_put(keys[21], d);

            // Reads the field with the same default of 300 and the same bounds of 50 and 2000 that
            // were used to fill it.
            double maxOffset = Tools_Widget.extractDouble(valueField, 300, 50, 2000);
            parameters.double_put(keys[14], maxOffset);
            
            // getParametersFromWidget passes false, so pulling values out of the editor does not
            // notify listeners.
            if (performCallbacks)
                broadcast(this, keys[4]);
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            saveParameters(true);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            saveParameters(true);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Any failure ends processing of the remaining groups and reports itself through workSucceeded
     * and statusMessage rather than throwing.
     */
    protected void work(Ensemble source) throws Exception
    {
        try
        {
            ensemble = source;

            EnsembleGroupManager groupManager = new EnsembleGroupManager();
            groupManager.setParentEnsemble(ensemble);
            // Each group is a separate ensemble whose traces share one integer header value.
            groupManager.prepareGroupsBasedOnInteger(keys[9], keys[7]);

            for(int i = 0; i < groupManager.groups.size(); i++)
            {
                Ensemble curEnsemble = groupManager.groups.get(i).ensemble;
                try
                {
                    // Sorting fixes trace order, and neighbours are then taken by index within
                    // this order.
                    curEnsemble.sortInt(0, keys[2], keys[5], keys[2], keys[10]);
                    try
                    {
                        // Groups with fewer than five traces are left untouched.
                        if (curEnsemble.traceCount() < 5)
                            continue;

                        // The interpolators must be ready before stacking, because each output
                        // trace reads the interpolators of the traces around it.
                        prepareInterpolators(curEnsemble);
                        stackNeighbours(curEnsemble);
                    } catch (Exception e) { throw e; }
                } catch (Exception e) { throw e; }
            }
        } catch (Exception e) { ExceptionMonitor.add(e); workSucceeded = false; statusMessage = e.getMessage(); }
    }

    /**
     * Replaces each trace with the mean of the active traces within windowHalf positions of it,
     * each neighbour sampled at this trace's own sample coordinates.
     */
    protected void stackNeighbours(Ensemble dstEnsemble)
    {
        try
        {
            int curWindow = parameters.int_get(keys[3], 3);
            // A window of 7 gives a half-width of 3, so trace i averages traces i-3 through i+3;
            // the clamp keeps the half-width between 1 and 10.
            int windowHalf = curWindow / 2;
            windowHalf = Math.max(1, windowHalf);
            windowHalf = Math.min(10, windowHalf);

            // Local buffer, reallocated only when the trace length changes, so traces of equal
            // length share it.
            float[] samples = new float[10];
            for(int i = 0; i < dstEnsemble.traceCount(); i++)
            {
                TraceState ts = traceStates.get(i);
                EnsembleTrace curTrace = dstEnsemble.trace(i);
                FloatArrayWrapper wrapper = curTrace.data();

                // skip if..
                if (!ts.interpolator.inputValid() ||
                    wrapper.length() <= 10)
                    continue;

                if (samples.length != wrapper.length())
                    samples = new float[wrapper.length()];

                // The buffer is reused between traces, so old sums must be cleared before
                // accumulating.
                for(int k = 0; k < samples.length; k++)
                    samples[k] = 0;

                // Output sample k lies at firstSampleCoord + k * sampleInterval of the destination
                // trace, whatever the neighbours' own sampling.
                float firstSampleCoord = wrapper.getFirstSampleCoord_WithShifts();
                float sampleInterval = wrapper.getSampleInterval();

                int sampleCount = 0;
                int globalOffset;
                for(globalOffset = i - windowHalf; globalOffset <= i + windowHalf; ++globalOffset)
                {
                    // At the ends of the group the window is cut short: with half-width 1, trace 0
                    // can only use traces 0 and 1.
                    if (globalOffset < 0 || globalOffset >= dstEnsemble.traceCount())
                        continue;

                    TraceState curState = traceStates.get(globalOffset);
                    // The destination trace itself also counts as a contributor when it is active.
                    if (!curState.active || !curState.interpolator.inputValid())
                        continue;

                    sampleCount++;

                    float sampleCoord = firstSampleCoord;
                    for(int localOffset  = 0; localOffset < samples.length; ++localOffset)
                    {
                        // Evaluates the neighbour's scaled samples at the destination's own time,
                        // which lets traces with different start shifts or intervals line up.
                        float curValue = curState.interpolator.interpolate(sampleCoord);
                        samples[localOffset] += curValue;

                        sampleCoord += sampleInterval;
                    }
                }

                // stack
                if (sampleCount < 2)
                    continue;

                // Dividing by the actual contributor count gives a true mean at the edges: two
                // contributors each get weight 0.5.
                float normalizer = 1.0f/sampleCount;
                for(int localOffset = 0; localOffset < samples.length; ++localOffset)
                    samples[localOffset] *= normalizer;

                // Writes the averaged samples back into the trace's own data.
                wrapper.insertArray(samples, samples.length);
            }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /**
     * Builds one interpolator per trace from a gain-scaled copy of its samples, growing
     * traceStates to match the group size.
     */
    protected void prepareInterpolators(Ensemble srcEnsemble)
    {
        try
        {
            // Equalization scales each trace by the inverse square of its noise, so noisy traces
            // count less in the stack.
            boolean equalize = parameters.bool_get(keys[21], false);
            double maxWavelenSec = parameters.double_get(keys[19], 0.03);
            maxWavelenSec = Math.max(0.01, maxWavelenSec);
            maxWavelenSec = Math.min(1.0, maxWavelenSec);

            // Existing entries are kept and reused, so the list can be longer than the current
            // group.
            while (traceStates.size() < srcEnsemble.traceCount())
                try { traceStates.add(new TraceState()); } catch (Exception e) { throw e; }

            for(int i = 0; i < srcEnsemble.traceCount(); i++)
            {
                EnsembleTrace curTrace = srcEnsemble.trace(i);
                TraceState curState = traceStates.get(i);
                FloatArrayWrapper wrapper = curTrace.data();

                // Every field is reset before the skip check, so a skipped trace keeps no weights
                // from an earlier group.
                curState.active = false;
                curState.sampleInterval = wrapper.getSampleInterval();
                curState.firstSampleCoord = wrapper.getFirstSampleCoord_WithShifts();

                curState.normalizer = 1;
                curState.noiseWeight = 1;
                curState.unitScale = 1;
                curState.gain = 1;

                // skip if..
                if (wrapper.length() <= 10 || 
                    !curTrace.traceOkay())
                    continue;

                try
                {
                    curState.active = true;

                    // A trace of 500 samples needs a buffer of more than 500 entries, so 600 are
                    // allocated; the extra room avoids reallocating for slightly longer traces.
                    if (workBuffer.length <= wrapper.length())
                        workBuffer = new float[100 + wrapper.length()];

                    wrapper.copyToArray(workBuffer);

                    if (equalize)
                    {
                        // Wavelength in samples, with seconds scaled by 1000: 0.03 s at an
                        // interval of 2 gives a window of 15 samples.
                        int wavelenSamples = (int) (1000 * maxWavelenSec / curState.sampleInterval);
                        float noiseValue = wrapper.noise(wavelenSamples);
                        // The 0.1 offset caps the weight for a noise-free trace; a noise of 0.4
                        // gives 1 / 0.5 = 2, squared to a weight of 4.
                        noiseValue = 1 / (0.1f + noiseValue);
                        curState.noiseWeight = noiseValue * noiseValue;
                        curState.gain *= curState.noiseWeight;
                    }

                    // Scales the whole buffer, including the entries past the trace length.
                    for(int k = 0; k < workBuffer.length; k++)
                        workBuffer[k] *= curState.gain;

                    curState.interpolator.prepareInput(workBuffer, curState.firstSampleCoord, curState.sampleInterval);

                } catch (Exception e) { throw e; }
            }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    // ========================================================================
    // Section: [Output Management]
    // ========================================================================

    public int outputCount() { return 1; }

    /**
     * Only output 0 exists, and it is valid once work has stored an ensemble.
     */
    public boolean outputValid(int outputID) throws Exception
    {
        try
        {
            if (outputID != 0)
                return false;

            return ensemble != null;
        } catch (Exception e) { throw e; }
    }

    public String outputName(int outputID) throws Exception
    {
        try
        {
            // Any other output ID gets a separate name string.
            return (outputID == 0) ? keys[15] : keys[8];
        } catch (Exception e) { throw e; }
    }

    public Ensemble output(int outputID) throws Exception
    {
        try
        {
            if (outputID == 0)
                return ensemble;

            return null;
        } catch (Exception e) { throw e; }
    }

    // ========================================================================
    // Section: [EnsembleWorker_Base Overrides]
    // ========================================================================

    public void reloadEditorWidgetFromParams()
    {
    }

    public void getParametersFromWidget()
    {
        try
        {
            // Without the editor widgets there is nothing to read, and saveParameters would fail
            // on the missing controls.
            if (widgetRoot == null)
                return;

            saveParameters(false);
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public boolean hasEditorWidget() { return true; }

    /**
     * Strings for titles, labels, formats and parameter and header names, filled once by the
     * static block.
     */
    private static final String[] keys;

    static
    {
        // The second call starts at the index returned by the first, so both sets of strings go
        // into one array of 23 slots.
        String[] decoded = new String[23];
        int count = decodeStrings("", 11, 15, decoded, 0);
        decodeStrings("", 5, 3, decoded, count);
        keys = decoded;
    }

    // Each encoded run of characters is followed by the length of the next run
    private static int decodeStrings(String data, int firstLength, int salt, String[] target, int count)
    {
        int length = firstLength;
        int pos = 0;
        // Empty input adds nothing and returns the index it was given.
        if (data.length() == 0) return count;
        while (true)
        {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for(int i = 0; i < chars.length; i++)
            {
                int key;
                // The key repeats every seven characters, counted from the start of each run.
                switch (i % 7)
                {
                    case 0: key = 73; break; case 1: key = 40; break; case 2: key = 6; break;
                    case 3: key = 24; break; case 4: key = 105; break;
                    case 5: key = 99; break; default: key = 124; break;
                }
                // XOR with salt ^ key; applying the same XOR twice gives back the original
                // character.
                chars[i] = (char) (chars[i] ^ (salt ^ key));
            }
            // Interned so equal strings share one instance.
            target[count++] = new String(chars).intern();

            pos += length;
            if (pos >= data.length())
                return count;

            // The character after each run holds the length of the next run as its numeric value.
            length = data.charAt(pos);
            pos++;
        }
    }
}
