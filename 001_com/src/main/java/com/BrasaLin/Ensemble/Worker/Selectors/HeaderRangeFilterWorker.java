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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class HeaderRangeFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener {
    protected Ensemble ensemble = null;
    protected LinearLayoutWidget layoutWidget;
    protected JTextField categoryField, nameField, minField, maxField;
    private static String sharedString;
    static private final String[] strings;
    
    //decode the string table
    static {
        String[] decoded = new String[22];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        setSharedString(null);
        char chunkLength = '\u000f';
        int position = -1;
        decode: while (encodedLength > 0) {
            int key = 5;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charIndex = 0;
                while (true) {
                    if (chars.length <= charIndex) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue decode;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0012';
                                position = -1;
                                break;
                        }
                        key = 56;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 46;
                            break;
                        case 1:
                            mask = 71;
                            break;
                        case 2:
                            mask = 97;
                            break;
                        case 3:
                            mask = 57;
                            break;
                        case 4:
                            mask = 21;
                            break;
                        case 5:
                            mask = 117;
                            break;
                        default:
                            mask = 119;
                            break;
                    }
                    chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                    charIndex++;
                }
            }
        }
        strings = decoded;
    }
    
    
    public HeaderRangeFilterWorker() {
        try {
            title = strings[1];
            description = strings[13];
            category = strings[0];
            enabled = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public String uniqueID() {
        return strings[11];
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void handleParameterWidgetChanged(Object sender) {
        try {
            storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    //------------------------------------------------------------------------------------------------
    protected void storeParameters(boolean broadcast) {
        try {
            double min = Tools_Widget.extractDouble(minField, 0.0, -1e20, 1e20);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1e20, 1e20);

            //store parameters in params
            parameters.string_put(strings[17],
                categoryField.getText()
            );
            parameters.string_put(strings[10],
                nameField.getText()
            );
            parameters.double_put(strings[18],
                min
            );
            parameters.double_put(strings[16],
                max
            );


            if(broadcast) {
                broadcast(this, strings[12]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void handleGenericObjectListener(Object sender, Object message) {
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            storeParameters(true);
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void getParametersFromWidget() {
        try {
            if(layoutWidget == null) {
                return;
            }
            storeParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget() {
        return true;
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (layoutWidget == null) {
                //create parameter editor widget
                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                String category = parameters.string_get(strings[17],
                    ""
                );
                String name = parameters.string_get(strings[10],
                    ""
                );
                double min = parameters.double_get(strings[18],
                    0.0
                );
                double max = parameters.double_get(strings[16],
                    1000
                );
                parameters.bool_get(strings[14],
                    true
                );

                categoryField = new JTextField(category);
                nameField = new JTextField(name);
                categoryField.addActionListener(this);
                nameField.addActionListener(this);
                minField = new JTextField(Double.toString(min));
                maxField = new JTextField(Double.toString(max));
                minField.addActionListener(this);
                maxField.addActionListener(this);

                GridLayoutWidget gridLayoutWidget = layoutWidget.createGridLayoutWidget(3, 0);
                gridLayoutWidget.addSimple(0, new JLabel(strings[5]
                    ), categoryField
                );
                gridLayoutWidget.addSimple(1, new JLabel(strings[2]
                    ), nameField
                );
                gridLayoutWidget.addSimple(2, new JLabel(strings[15]
                    ), minField
                );
                gridLayoutWidget.addSimple(3, new JLabel(strings[3]
                    ), maxField
                );

                layoutWidget.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(layoutWidget, -2, null, true);

            }
            return layoutWidget;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    protected void work(Ensemble ensemble_in) throws Exception {
        String sharedString = getSharedString();
        try {
            {
                this.ensemble = ensemble_in;
                String category = parameters.string_get(strings[8],
                    ""
                );
                String name = parameters.string_get(strings[9],
                    ""
                );
                double min = parameters.double_get(strings[7],
                    0.0
                );
                double max = parameters.double_get(strings[19],
                    1000
                );
                parameters.bool_get(strings[21],
                    true
                );

                if(!ensemble.dictionary().containsEntry(category, name)) {
                    workSucceeded = false;
                    statusMessage = strings[20]
                    ;
                    return;
                }
                int headerIndex = ensemble.dictionary().getEntryIndex(category, name);
                for(int traceIndex=ensemble.traceCount()-1; traceIndex>=0; traceIndex--) {
                    double headerValue = ensemble.trace(traceIndex).header().getDouble(headerIndex);
                    //remove traces whose header value is outside the range
                    try {
                        if (sharedString != null)
                            break;
                        try {
                            if (headerValue < min || headerValue > max) {
                                ensemble.removeTrace(traceIndex);
                            }
                        } catch (Exception e) {
                            throw wrapException(e);
                        }
                    } catch (Exception e) {
                        throw wrapException(e);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            workSucceeded = false;
            statusMessage = e.getMessage();
        }
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public int outputCount() {
        return 1;
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public boolean outputValid(int id) throws Exception {
        try {
            if(id == 0) {
                return ensemble != null;
            };
            return false;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public String outputName(int id) throws Exception {
        try {
            if(id == 0) {
                return strings[6];
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return strings[4];
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public Ensemble output(int id) throws Exception {
        try {
            if(id == 0) {
                return ensemble;
            }
            return null;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void reloadEditorWidgetFromParams() {
    }
    //------------------------------------------------------------------------------------------------
    public static void setSharedString(String s) {
        sharedString = s;
    }
    //------------------------------------------------------------------------------------------------
    public static String getSharedString() {
        return sharedString;
    }
    //------------------------------------------------------------------------------------------------
    //returns the exception unchanged
    private static Exception wrapException(Exception e) {
        return e;
    }
}
