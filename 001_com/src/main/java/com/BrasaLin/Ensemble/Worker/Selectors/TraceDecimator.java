package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TraceDecimator extends EnsembleWorker_Base
implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener {

    private static final String[] STRINGS;

    static {
        // Decodes the string table used by this worker.
        String[] table = new String[10];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\n';
        int pos = -1;
        outer:
        while (true) {
            if (dataLength == 0) { STRINGS = table; break outer; }
            int key = 45;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 118;
                            break;
                        case 1:
                            mask = 125;
                            break;
                        case 2:
                            mask = 76;
                            break;
                        case 3:
                            mask = 59;
                            break;
                        case 4:
                            mask = 9;
                            break;
                        case 5:
                            mask = 79;
                            break;
                        default:
                            mask = 105;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        STRINGS = table;
                        break outer;
                    default:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0007';
                        pos = -1;
                        break;
                }
                key = 18;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }

    {
        try {
            title = STRINGS[7];
            description = STRINGS[4];
            category = STRINGS[5];
            enabled = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return STRINGS[6];
    }

    protected Ensemble ensemble = null;

    protected LinearLayoutWidget editorLayout;
    protected JTextField valueField;

    public void handleParameterWidgetChanged(Object src) {
        try {
            updateParameter(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void updateParameter(boolean bk) {
        try {

            parameters.int_put(STRINGS[1],
                    Tools_Widget.extractInteger(valueField, 1, 1,100));

            if(bk) {
                broadcast(TraceDecimator.this, STRINGS[2]);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object src, Object parameter) {
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            updateParameter(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            updateParameter(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if(editorLayout == null) {
                return;
            }

            updateParameter(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(
                        LinearLayoutWidget.Direction.Vertical, 0, null);

                String value = parameters.string_get(STRINGS[1], STRINGS[3]);
                valueField = new JTextField(value);
                valueField.addActionListener(this);

                GridLayoutWidget grid = editorLayout.createGridLayoutWidget(
                        3, 0);

                grid.addSimple(0, new JLabel(STRINGS[1]), valueField);

                editorLayout.addStretch(10);
                Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
            } // if
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        return editorLayout;
    }

    protected void work(Ensemble input         ) throws Exception {
        String abortReason = SelectorStatus.abortReason();
        try {
            ensemble = input;

            int decimation = parameters.int_get(STRINGS[0], 10);

            int i = ensemble.traceCount() - 1;
            do {
                if (i < 0 || abortReason != null) {
                    return;
                }
                if((i % decimation) != 0) {
                    ensemble.removeTrace(i);
                } // if
                i--;
            } while (abortReason == null);
            RefractionSession.update(new int[1]);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);

            workSucceeded = false;
            statusMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int index) throws Exception {
        try {
            return (index == 0) && (ensemble != null);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public String outputName(int index) throws Exception {
        try {
            return (index == 0) ? STRINGS[8] : STRINGS[9];
        } catch (Exception ex) {
            throw ex;
        }
    }
    @Override
    public Ensemble output(int index) throws Exception {
        try {
            return (index == 0) ? ensemble : null;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

}
