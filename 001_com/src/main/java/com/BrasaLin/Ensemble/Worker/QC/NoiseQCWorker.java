package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class NoiseQCWorker extends EnsembleWorker_Base implements  IParameterWidgetListener, ActionListener {
    protected ArrayRenormalization noiseLevelComputer;
    protected Ensemble inputEnsemble;
    protected float[] sampleBuffer;
    protected LinearLayoutWidget layoutWidget;
    protected SliderWidget sliderWidget;
    protected JCheckBox thresholdCheckBox;
    protected JTextField thresholdField;
    protected JCheckBox dcBiasCheckBox;
    protected JTextField dcBiasValueField;
    protected Tools_Ensemble ensembleTools;
    private static final String[] strings;

    public NoiseQCWorker() {
        noiseLevelComputer = new ArrayRenormalization();
        inputEnsemble      = null;
        sampleBuffer = null;
        ensembleTools = new Tools_Ensemble();

        try {
            title = strings[23];
            category = strings[9];
            description = strings[10];
            enabled = true;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }


    @Override
    public String uniqueID() {
        return strings[26];
    }


    protected void storeWidgetValues(boolean generateEvent) {
        try {
            parameters.double_put(strings[28], sliderWidget.getDoubleValue());

            double thresholdValue = Tools_Widget.extractDouble(thresholdField, 10, 0.01, 100);
            parameters.double_put(strings[18], thresholdValue);
            parameters.bool_put(strings[20], thresholdCheckBox.isSelected());

            parameters.bool_put(strings[4], dcBiasCheckBox.isSelected());
            double dcBiasValue = Tools_Widget.extractDouble(dcBiasValueField, 100, 10, 3000);
            parameters.double_put(strings[21], dcBiasValue);
            if (generateEvent) {
                broadcast(this, strings[22]);
            }
            return;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            storeWidgetValues(true);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }


    @Override
    public void handleParameterWidgetChanged(Object sender) {
        try {
            storeWidgetValues(true);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }


    @Override
    public void getParametersFromWidget() {
        try {
            if (layoutWidget == null) {
                return;
            }

            storeWidgetValues(false);
            return;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public boolean hasEditorWidget() {
        return true;
    }


    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (layoutWidget != null) {
                return layoutWidget;
            }

            layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            double leftValue = parameters.double_get(strings[17], 100);
            sliderWidget = new SliderWidget(this, null, strings[24], 0, leftValue, 12, 2000);
            sliderWidget.setRangeLocked(false);
            Tools_FontChanger.changeSizeOfFont(sliderWidget, -1, null, true);
            layoutWidget.addComponent(sliderWidget, 0);

            LinearLayoutWidget leftLayout = layoutWidget.createVertical(0, strings[0], 0);

            boolean enabled = parameters.bool_get(strings[20], true);
            thresholdCheckBox = new JCheckBox(strings[7]);
            thresholdCheckBox.setSelected(enabled);
            thresholdCheckBox.addActionListener(this);
            leftLayout.addComponent(thresholdCheckBox, 0);
            double value = parameters.double_get(strings[18], 20);
            thresholdField = leftLayout.createSubTextField(strings[1], Double.toString(value), this);

            LinearLayoutWidget rightLayout = layoutWidget.createVertical(0, strings[14], 0);

            enabled = parameters.bool_get(strings[4], true);
            dcBiasCheckBox = new JCheckBox(strings[8]);
            dcBiasCheckBox.setSelected(enabled);
            dcBiasCheckBox.addActionListener(this);
            rightLayout.addComponent(dcBiasCheckBox, 0);
            value = parameters.double_get(strings[16], 150);
            dcBiasValueField = rightLayout.createSubTextField(strings[11], Double.toString(value), this);
            dcBiasValueField.addActionListener(this);

            layoutWidget.addStretch(10);
            return layoutWidget;

        }

        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            throw  exception;
        }
    }

    public void reloadEditorWidgetFromParams() {

    }

    public void setSliderValue(double value) {
        try {
            parameters.double_put(strings[28], value);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    public void setDoubleParameter(double value) {
        try {
            parameters.double_put(strings[25], value);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    public void setFlagParameter(boolean flag) {
        try {
            parameters.bool_put(strings[6], flag);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    public void setSecondFlagParameter(boolean flag) {
        try {
            parameters.bool_put(strings[2], flag);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    protected void work(Ensemble ensemble) throws Exception {
        String tag = WorkerTag.getTag();
        try {
            inputEnsemble = ensemble;
            double noiseWindow = parameters.double_get(strings[28], 100);
            double noiseThreshold = parameters.double_get(strings[18], 10);
            boolean enableThreshold = parameters.bool_get(strings[20], true);
            if (java.lang.Math.abs(noiseWindow) < 4) {
                workSucceeded = false;
                statusMessage = strings[27];
                return;
            }
            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            int noiseEntry = dictionary.addEntry(strings[29], strings[5], DataType.Double);
            processing:
            {
                for (int tracesProcessed = 0; tracesProcessed < ensemble.traceCount(); tracesProcessed++) {
                    EnsembleTrace trace = ensemble.trace(tracesProcessed);
                    try {
                        if (tag != null) break processing;
                        if (!trace.hasData()) continue;
                    } catch (Exception exception) {
                        throw wrapException(exception);
                    }

                    FloatArrayWrapper arrayWrapper = trace.data();
                    try {
                        if (sampleBuffer == null) {
                            sampleBuffer = new float[arrayWrapper.length()];
                        }
                    } catch (Exception exception) {
                        throw wrapException(exception);
                    }
                    try {
                        if (sampleBuffer.length != arrayWrapper.length()) {
                            sampleBuffer = new float[arrayWrapper.length()];
                        }
                    } catch (Exception exception2) {
                        throw wrapException(exception2);
                    }
                    arrayWrapper.copyToArray(sampleBuffer);
                    int windowSamples = (int) (noiseWindow / arrayWrapper.getSampleInterval());
                    float noiseLevel = 100 * noiseLevelComputer.computeNoiseLevel(sampleBuffer, windowSamples);
                    try {
                        trace.header().putDouble(noiseEntry, noiseLevel);
                        trace.noiseFlagged = false;
                        if (enableThreshold && (noiseLevel > noiseThreshold)) {
                            trace.noiseFlagged = true;
                        }
                    } catch (Exception exception) {
                        throw wrapException(exception);
                    }
                    if (tag != null) {
                        break;
                    }
                }
                double dcBiasWindow = parameters.double_get(strings[21], 150);
                boolean enableBias = parameters.bool_get(strings[4], true);
                ensembleTools.computeDCBias(ensemble, enableBias, dcBiasWindow);
                if (ensemble.dictionary().containsEntry(strings[19], strings[13])) {
                    int entry = ensemble.dictionary().getEntryIndex(strings[19], strings[15]);
                    for (int j1 = 0; j1 < ensemble.traceCount(); j1++) {
                        EnsembleTrace ensembleTrace = ensemble.trace(j1);
                        boolean flag = ensembleTrace.header().getBool(entry);
                        try {
                            if (tag != null) break;
                            if (enableThreshold) {
                                flag = (flag || ensembleTrace.noiseFlagged);
                            }
                        } catch (Exception exception) {
                            throw wrapException(exception);
                        }
                        try {
                            if (enableBias) {
                                flag = (flag || ensembleTrace.biasFlagged);
                            }
                        } catch (Exception exception3) {
                            throw wrapException(exception3);
                        }
                        ensembleTrace.header().putBool(entry, flag);
                        if (tag != null) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            workSucceeded = false;
            statusMessage = e.getMessage();
        }
        try {
            if (RefractionSession.getFlags() != null) {
                WorkerTag.setTag("");
            }
        } catch (Exception exception) {
            throw wrapException(exception);
        }
    }


    public int outputCount() {
        return 1;
    }


    public boolean outputValid(int index) throws Exception {
        try {
            if ((index != 0) || (inputEnsemble == null)) return false;
            return true;
        } catch (Exception exception) {
            throw wrapException(exception);
        }
    }


    public String outputName(int index) throws Exception {
        try {
            if (index == 0) {
                return strings[3];
            }
        } catch (Exception exception) {
            throw wrapException(exception);
        }

        return strings[12];
    }


    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if (index == 0) {
                return inputEnsemble;
            }
        } catch (Exception exception) {
            throw wrapException(exception);
        }

        return null;
    }


    private static Exception wrapException(Exception exception) {
        return exception;
    }


    // Decodes the XOR-masked string table used for parameter keys and labels.
    static {
        String[] decoded = new String[30];
        int decodedIndex = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u001b';
        int position = -1;
        decode: while (true) {
            if (encodedLength == 0) { strings = decoded; break decode; }
            int key = 66;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                int passCopy = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int keyCopy = key;
                int charIndex = 0;
                while (true) {
                    int remaining = charCount;
                    char[] bufferAlias = buffer;
                    int keyAlias = keyCopy;
                    charCount = remaining;
                    if (remaining <= charIndex) {
                        String value = new String(buffer).intern();
                        int countCopy = charCount;
                        switch (currentPass) {
                            case 0:
                                decoded[decodedIndex++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break decode;
                            default:
                                decoded[decodedIndex++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue decode;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 74;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    char[] target = buffer;
                    int keyValue = keyCopy;
                    int targetIndex = charIndex;
                    char original = target[targetIndex];
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 2;
                            break;
                        case 1:
                            mask = 58;
                            break;
                        case 2:
                            mask = 76;
                            break;
                        case 3:
                            mask = 105;
                            break;
                        case 4:
                            mask = 124;
                            break;
                        case 5:
                            mask = 40;
                            break;
                        default:
                            mask = 85;
                            break;
                    }
                    target[targetIndex] = (char) (original ^ (keyValue ^ mask));
                    charIndex++;
                }
            }
        }
    }
}
