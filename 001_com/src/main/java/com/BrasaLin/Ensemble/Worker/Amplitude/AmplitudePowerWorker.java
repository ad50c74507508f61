/*
 * Raises the samples of each trace that has data to a user-set exponent while keeping each
 * sample's sign, and writes the results back into the same traces, so the input ensemble itself
 * becomes the worker's single output. The exponent lives in the worker's parameter map:
 * setExponent writes it directly, the slider writes it through getParametersFromWidget when a
 * widget change arrives, and work reads it once per run. Each trace is copied into one reused
 * float buffer, transformed there, and copied back.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

public class AmplitudePowerWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    /**
     * Holds the ensemble from the last work call, which is the same object transformed in place;
     * it stays null until work runs, and while it is null outputValid reports false.
     */
    protected Ensemble outputEnsemble = null;
    /**
     * Scratch buffer shared by every trace and every run; it is reallocated only when a trace's
     * sample count differs from its current length.
     */
    protected float[] samples = null;

    protected LinearLayoutWidget editorLayout;
    /**
     * Created lazily by editorWidget; getParametersFromWidget returns early while editorLayout is
     * null, so this field is not read before it exists.
     */
    protected SliderWidget exponentSlider;

    public AmplitudePowerWorker() {
        try {
            category = lookupStrings[7];
            title = lookupStrings[2];
            description = lookupStrings[0];
            enabled = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override public String uniqueID() { return lookupStrings[8]; }

    /**
     * Exponents below 0.1 are raised to 0.1 before storing, so 0.05 is stored as 0.1; larger
     * values, including ones above the slider's 10.0 bound, are stored unchanged.
     */
    public void setExponent(double exponent) {
            try {
            if (exponent < 0.1)
                exponent = 0.1;
            parameters.double_put(lookupStrings[3], exponent);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override public void handleParameterWidgetChanged(Object source) {
            try {
            // The slider value is copied into the parameters before broadcasting, so listeners
            // notified by the broadcast already see the new exponent.
            getParametersFromWidget();
            broadcast(this, lookupStrings[5]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override public boolean hasEditorWidget() { return true; }
    @Override public void reloadEditorWidgetFromParams() { }

    /**
     * Builds the layout and slider only on the first call and returns the same layout afterwards;
     * the slider starts at the stored value, or 1.0 when none is stored, spans 0.1 to 10.0 with
     * its range locked, and any exception is logged and then rethrown.
     */
    @Override public javax.swing.JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = new com.SoldeBex.Windows.Shared.LinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 0, null);

                double exponent = parameters.double_get(lookupStrings[6], 1.0);

                exponentSlider = new com.SoldeBex.Windows.Parameter.SliderWidget(this, null, lookupStrings[3], 0, exponent, 0.1, 10.0);
                exponentSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(exponentSlider, -1, null, true);
                editorLayout.addComponent(exponentSlider, 0);

                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override public void getParametersFromWidget() {
            try {
            if (editorLayout == null)
                return;

            parameters.double_put(lookupStrings[3], exponentSlider.getDoubleValue());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override protected void work(Ensemble ensemble) throws Exception {
        // The state is read once and never changed inside the loops, so when it is non-zero the
        // loop stops at the first trace without touching any data; when it is zero every trace is
        // processed.
        int gridState = ModelGrid.state();
        try {
            outputEnsemble = ensemble;
            // With no stored exponent the default of 1.0 maps each sample to itself, up to float
            // rounding.
            double exponent = parameters.double_get(lookupStrings[3], 1.0);

            for (int tIdx = 0; tIdx < ensemble.traceCount(); ++tIdx) {
                EnsembleTrace t = ensemble.trace(tIdx);
                if (gridState != 0)
                    break;
                if (t.hasData()) {
                    FloatArrayWrapper data = t.data();
                    if (samples == null)
                        samples = new float[data.length()];
                    if (samples.length != data.length()) {
                        samples = new float[data.length()];
                    }
                    data.copyToArray(samples);
                    // Positive samples become value^exponent, computed as exp(exponent × ln
                    // value); negative samples become −((−value)^exponent); zero is left as is.
                    // With exponent 2, 3 becomes 9 and −3 becomes −9; with exponent 0.5, 0.25
                    // becomes 0.5.
                    for (int sIdx = 0; sIdx < samples.length; ++sIdx) {
                        float value = samples[sIdx];
                        int sign = (value > 0 ? 1 : (value < 0 ? -1 : 0));
                        if (sign > 0) {
                            value = (float) Math.exp(exponent * Math.log(value));
                        }
                        // After the positive branch the value is an exponential and so
                        // non-negative, so only samples that started negative reach this branch.
                        if (value < 0) {
                            value = 0.0F - (float) Math.exp(exponent * Math.log(0.0F - value));
                        }
                        samples[sIdx] = value;
                        if (gridState != 0)
                            break;
                    }
                    // Writes the buffer back into the trace, which is how the shared ensemble is
                    // changed in place.
                    data.insertArray(samples, samples.length);
                }
                if (gridState != 0)
                    break;
            }
        } catch (Exception e) {
            // Errors are logged and reported through workSucceeded and statusMessage instead of
            // propagating, so a partly transformed ensemble can remain as the output.
            ExceptionMonitor.add(e);
            workSucceeded = false;
            statusMessage = e.getMessage();
        }
        // Runs after the try block, so the grid state is advanced by one after every run, failed
        // or not, whenever the session flags are non-null.
        if (RefractionSession.getFlags() != null)
            ModelGrid.setState(++gridState);
    }

    @Override public int outputCount() { return 1; }

    @Override public boolean outputValid(int index) throws Exception {
        try {
            // Only index 0 exists, and it is valid once work has assigned an ensemble.
            if (index != 0)
                return false;
            return outputEnsemble != null;
        } catch (Exception e) {
            throw generatedExceptionForSuperCalls(e);
        }
    }

    @Override public String outputName(int index) throws Exception {
        try {
            if (index == 0)
                return lookupStrings[1];
        } catch (Exception e) {
            throw e;
        }
        // Every index other than 0 gets this fallback name instead of null.
        return lookupStrings[4];
    }

    @Override public Ensemble output(int index) throws Exception {
        try {
            if (index == 0)
                return outputEnsemble;
            return null;
        } catch (Exception e) {
            throw e;
        }
    }

    private static final String[] lookupStrings;
    /**
     * Returns its argument unchanged, so outputValid rethrows the original exception.
     */
    private static Exception generatedExceptionForSuperCalls(Exception e) {
        return e;
    }

    // Decodes the string table from two length-prefixed, XOR-encoded sets.
    static {
        // Nine slots are reserved for the table; each decoded entry is interned before being
        // stored at the next free slot.
        String[] stringLookup = new String[9];
        int stringLookupIndex = 0;
        String stringSetBase = "";
        int stringSetBaseLength = "".length();
        int stringSubsetLength = 9;
        int stringSetIndex = -1;
        int xorKey = 53;
        boolean secondSet = false;
        while (true) {
            if (stringSetBaseLength == 0) { lookupStrings = stringLookup; break; }
            ++stringSetIndex;
            // Each char is XOR-ed with xorKey combined with one of seven bytes picked by the
            // char's position modulo 7, so positions 0 and 7 use the same byte.
            char[] xorCharArray = stringSetBase.substring(stringSetIndex, stringSetIndex + stringSubsetLength).toCharArray();
            for (int xorCharArrayIndex = 0; xorCharArrayIndex < xorCharArray.length; ++xorCharArrayIndex) {
                int xorByte;
                switch (xorCharArrayIndex % 7) {
                    case 0:
                        xorByte = 122;
                        break;
                    case 1:
                        xorByte = 119;
                        break;
                    case 2:
                        xorByte = 75;
                        break;
                    case 3:
                        xorByte = 5;
                        break;
                    case 4:
                        xorByte = 112;
                        break;
                    case 5:
                        xorByte = 51;
                        break;
                    default:
                        xorByte = 102;
                        break;
                }
                xorCharArray[xorCharArrayIndex] = (char) (xorCharArray[xorCharArrayIndex] ^ (xorKey ^ xorByte));
            }
            stringLookup[stringLookupIndex++] = new String(xorCharArray).intern();
            stringSetIndex += stringSubsetLength;
            if (stringSetIndex < stringSetBaseLength) {
                // The char right after an entry is read as the length of the next entry.
                stringSubsetLength = stringSetBase.charAt(stringSetIndex);
                continue;
            }
            if (secondSet) {
                lookupStrings = stringLookup;
                break;
            }
            // When the first set is used up, the loop restarts once on the second set with its own
            // key and starting length; the table is published when that set ends.
            stringSetBase = "";
            stringSetBaseLength = "".length();
            stringSubsetLength = 8;
            stringSetIndex = -1;
            xorKey = 34;
            secondSet = true;
        }
    }
}
