package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FrequencySpikeFilter extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    protected Ensemble outputEnsemble = null;
    protected float[] buffer = null;
    protected FFT_1D_Wrapper fft = new FFT_1D_Wrapper(32);

    protected LinearLayoutWidget editorPanel;

    protected JTextField thresholdField;
    private static final String[] strings;

    public FrequencySpikeFilter() {
        try {
            title = strings[0];
            category = strings[9];
            description = strings[4];
            editable = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[3];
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
            storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void storeParameters(boolean notify) {
        try {
            if (this.editorPanel == null) {
                return;
            }
            float extractDouble = (float) Tools_Widget.extractDouble(this.thresholdField, 20.0d, 10.0d, 200.0d);
            try {
                parameters.double_put(strings[1], extractDouble);
                if (notify) {
                    broadcast(this, strings[7]);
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
                float threshold = (float) parameters.double_get(strings[1], 20.0d);
                this.thresholdField = new JTextField(Float.toString(threshold));
                this.thresholdField.addActionListener(this);
                this.editorPanel.addComponent(new JLabel(strings[8]), 0);
                this.editorPanel.addComponent(this.thresholdField, 0);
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
        int flag = ModelKind.isEnabled() ? 1 : 0;
        try {
            this.outputEnsemble = ensemble;
            float spikeThreshold = (float) parameters.double_get(strings[2], 20.0d);
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                EnsembleTrace trace = ensemble.trace(traceIndex);
                if (flag == 0) {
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
                    this.fft.removeFrequencySpikes(this.buffer, spikeThreshold);
                    data.insertArray(this.buffer, this.buffer.length);
                }
                if (flag == 0) {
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
                return strings[6];
            }
            return strings[5];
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
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0002';
        int position = -1;
        outer: while (true) {
            if (encodedLength == 0) { strings = decoded; break outer; }
            int key = 40;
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
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u0011';
                                position = -1;
                                break;
                        }
                        key = 126;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 45;
                            break;
                        case 1:
                            mask = 126;
                            break;
                        case 2:
                            mask = 5;
                            break;
                        case 3:
                            mask = 119;
                            break;
                        case 4:
                            mask = 56;
                            break;
                        case 5:
                            mask = 104;
                            break;
                        default:
                            mask = 1;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
