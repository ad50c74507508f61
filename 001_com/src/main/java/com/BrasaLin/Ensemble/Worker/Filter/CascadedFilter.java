package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.ButterworthFilter;
import com.BrasaLin.Math.Filter.SmoothingFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CascadedFilter extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    protected ButterworthFilter butterworthFilter = new ButterworthFilter();
    protected SmoothingFilter smoothingFilter = new SmoothingFilter();

    protected Ensemble outputEnsemble = null;

    protected float[] buffer = null;

    protected LinearLayoutWidget editorPanel;

    protected SliderWidget frequencySlider;

    protected SliderWidget bandwidthSlider;

    protected JTextField lengthField;
    private static final String[] strings;

    public CascadedFilter() {
        try {
            title = strings[9];
            category = strings[2];
            description = strings[8];
            this.butterworthFilter.setSmoothingFilter(this.smoothingFilter);
            editable = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[10];
    }

    public void handleParameterWidgetChanged(Object obj) {
        try {
            storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            if (actionEvent.getSource() == this.lengthField) {
                storeParameters(true);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void storeParameters(boolean notify) {
        try {
            int extractInteger = Tools_Widget.extractInteger(this.lengthField, 41, 11, 121);
            try {
                parameters.int_put(strings[11], extractInteger);
                parameters.double_put(strings[1], this.frequencySlider.getDoubleValue());
                parameters.double_put(strings[5], this.bandwidthSlider.getDoubleValue());
                if (notify) {
                    broadcast(this, strings[3]);
                }
            } catch (Exception e) {
                throw rethrow(e);
            }
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (this.editorPanel == null) {
                return;
            }
            storeParameters(false);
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
            if (this.editorPanel == null) {
                this.editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                double d = parameters.double_get(strings[7], 60.0d);
                this.frequencySlider = new SliderWidget(this, null, strings[6], 0, d, 1.0d, 120.0d);
                this.frequencySlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(this.frequencySlider, -1, null, true);
                this.editorPanel.addComponent(this.frequencySlider, 0);
                double d2 = parameters.double_get(strings[14], 2.0d);
                this.bandwidthSlider = new SliderWidget(this, null, strings[12], 0, d2, 1.0d, 20.0d);
                this.bandwidthSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(this.bandwidthSlider, -1, null, true);
                this.editorPanel.addComponent(this.bandwidthSlider, 0);
                GridLayoutWidget createGridLayoutWidget = this.editorPanel.createGridLayoutWidget(3, 0);
                int length = parameters.int_get(strings[13], 41);
                this.lengthField = new JTextField(Integer.toString(length));
                this.lengthField.addActionListener(this);
                createGridLayoutWidget.addSimple(0, new JLabel(strings[4]), this.lengthField);
                this.editorPanel.addStretch(10);
            }
            return this.editorPanel;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    protected void work(Ensemble ensemble) throws Exception {
        int flag = ModelKind.isDisabled() ? 1 : 0;
        try {
            this.outputEnsemble = ensemble;
            int filterLength = parameters.int_get(strings[13], 41);
            double frequency = parameters.double_get(strings[7], 60.0d);
            double bandwidth = parameters.double_get(strings[14], 2.0d);
            this.smoothingFilter.setFrequency((float) frequency);
            this.smoothingFilter.setBandwidth((float) bandwidth);
            this.butterworthFilter.setLength(filterLength);
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                EnsembleTrace trace = ensemble.trace(traceIndex);
                if (flag != 0) {
                    return;
                }
                if (trace.hasData()) {
                    FloatArrayWrapper data = trace.data();
                    try {
                        if (this.buffer == null) {
                            this.buffer = new float[data.length()];
                        }
                    } catch (Exception e) {
                        throw rethrow(e);
                    }
                    try {
                        if (this.buffer.length != data.length()) {
                            this.buffer = new float[data.length()];
                        }
                    } catch (Exception e2) {
                        throw rethrow(e2);
                    }
                    data.copyToArray(this.buffer);
                    this.butterworthFilter.setSampleInterval(data.getSampleInterval());
                    this.butterworthFilter.apply(this.buffer, this.buffer.length);
                    data.insertArray(this.buffer, this.buffer.length);
                }
                if (flag != 0) {
                    return;
                }
            }
        } catch (Exception e3) {
            ExceptionMonitor.add(e3);
            this.workSucceeded = false;
            this.statusMessage = e3.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception {
        try {
            if (i != 0) {
                return false;
            }
            return this.outputEnsemble != null;
        } catch (Exception e) {
            throw rethrow(rethrow(e));
        }
    }

    public String outputName(int i) throws Exception {
        try {
            if (i == 0) {
                return strings[0];
            }
            return strings[15];
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    @Override
    public Ensemble output(int i) throws Exception {
        try {
            if (i == 0) {
                return this.outputEnsemble;
            }
            return null;
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // Returns the given exception unchanged.
    private static Exception rethrow(Exception e) {
        return e;
    }

    // Decodes the string table.
    static {
        String[] decoded = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        outer: while (true) {
            if (encodedLength == 0) { strings = decoded; break outer; }
            int key = 46;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0005';
                                position = -1;
                                break;
                        }
                        key = 36;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 15;
                            break;
                        case 1:
                            mask = 9;
                            break;
                        case 2:
                            mask = 119;
                            break;
                        case 3:
                            mask = 59;
                            break;
                        case 4:
                            mask = 93;
                            break;
                        case 5:
                            mask = 73;
                            break;
                        default:
                            mask = 66;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
