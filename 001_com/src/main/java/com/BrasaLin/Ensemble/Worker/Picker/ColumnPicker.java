package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class ColumnPicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
    protected Ensemble ensemble = null;

    protected LinearLayoutWidget layout;
    protected JList columnList;
    protected JComboBox columnCombo;
    protected JTextField valueField;
    protected JButton reloadButton, applyButton;

    protected ArrayList<String> columns;

    private static final String[] STRINGS;

    static
    {
        // decodes the string table
        String[] decoded = new String[16];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0010';
        int pos = -1;
        outer:
        while(true)
        {
            if(dataLength == 0) { STRINGS = decoded; break outer; }
            int key = 126;
            pos++;
            String part = data.substring(pos, pos + partLength);
            int stage = -1;
            while(true)
            {
                char[] chars = part.toCharArray();
                int length = chars.length;
                int i = 0;
                while(true)
                {
                    if(length <= i)
                    {
                        String text = new String(chars).intern();
                        switch(stage)
                        {
                            case 0:
                                decoded[count++] = text;
                                if((pos += partLength) < dataLength)
                                {
                                    partLength = data.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if((pos += partLength) < dataLength)
                                {
                                    partLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                partLength = '\u000b';
                                pos = -1;
                                break;
                        }
                        key = 57;
                        pos++;
                        part = data.substring(pos, pos + partLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch(i % 7)
                    {
                        case 0:
                            mask = 99;
                            break;
                        case 1:
                            mask = 51;
                            break;
                        case 2:
                            mask = 74;
                            break;
                        case 3:
                            mask = 68;
                            break;
                        case 4:
                            mask = 105;
                            break;
                        case 5:
                            mask = 67;
                            break;
                        default:
                            mask = 107;
                            break;
                    }
                    chars[i] = (char)(chars[i] ^ (key ^ mask));
                    i++;
                }
            }
        }
    }

    public ColumnPicker()
    {
        // constructor
        super();

        try
        {
            title = STRINGS[7];
            description = STRINGS[2];
            category = STRINGS[5];
            isTerminal = true;
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String uniqueID() { return(STRINGS[8]); }

    public void reloadEditorWidgetFromParams()
    {

    }

    public void handleParameterWidgetChanged(Object controlThatChanged)
    {
        try
        {
            applyParameters(true);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource() == applyButton)
                { applyParameters(true); }
            else if(e.getSource() == reloadButton)
                { reloadColumns(); } // just re-load the fields
            else if(e.getSource() == valueField)
                { applyParameters(true); }
        }
        catch(Exception ae) { ExceptionMonitor.add(ae);}
    }
    
    protected void applyParameters(boolean broadcastChange)
    {
        try
        {
            if(layout == null)
                { return; }

            double value = Tools_Widget.extractDouble(valueField, 12.0, 6.0, 1000.0);
            parameters.double_put(STRINGS[14], value);

            // store combo selection
            String selected = columnCombo.getSelectedItem().toString();
            parameters.string_put(STRINGS[11], selected);

            int[] selectedIndices = columnList.getSelectedIndices();

            // inform others of modification
            try
            {
                if(broadcastChange == true)
                    { broadcast(this, STRINGS[3]); }
            }
            catch(Exception e) { throw e; }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }    

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if(layout == null)
                { return; }

            applyParameters(false);    // don't broadcast change
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() { return(true); }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if(layout == null)
            {
                // create the users interface
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                
                GridLayoutWidget gridLayout = layout.createGridLayoutWidget(3, 0);
                int rowIndex = 0;
                reloadButton = gridLayout.createButton(STRINGS[0], this, rowIndex++, 1);
                
                double value = parameters.double_get(STRINGS[6], 10.0);
                valueField = new JTextField(Double.toString(value));
                valueField.addActionListener(this);
                gridLayout.addSimple(rowIndex++, new JLabel(STRINGS[4]), valueField);                

                columnCombo = new JComboBox();
                gridLayout.addSimple(rowIndex++, new JLabel(STRINGS[10]), columnCombo);                

                layout.createGapLabel(20);
                layout.createLabel(STRINGS[9], 2, 0);
                columnList = new JList();
                columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                layout.addComponent(new JScrollPane(columnList), 10);
                
                applyButton = layout.createButton(STRINGS[12], this, 0);
                layout.addStretch(10);

                reloadColumns();
            }
            return(layout);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void reloadColumns()
    {
        int[] flags = PickerFlags.get();
        try
        {
            RefractionSession session = RefractionSession.getInstance();

            String restrictTo = STRINGS[1];
            columns = session.getTraceData().traceTable().columns(restrictTo);

            columnCombo.removeAllItems();
            columnList.removeAll();

            columnList.setListData(columns.toArray());
            for(String column : columns)
            {
                columnCombo.addItem(column);
                if(flags == null)
                { return; }
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    protected void work(Ensemble e) throws Exception
    {
        try
        {
            ensemble = e;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public int outputCount() { return 1; }

    public boolean outputValid(int outputIndex) throws Exception
    {
        try
        {
            if(outputIndex != 0)
                { return false; }
            return(ensemble != null);
        } catch(Exception e) { throw e; }
    }
    
    public String outputName(int outputIndex) throws Exception
    {
        try
        {
            if(outputIndex == 0)
                { return(STRINGS[15]); }
        } catch(Exception e) { throw e; }
        return(STRINGS[13]);
    }

    @Override
    public Ensemble output(int outputIndex) throws Exception
    {
        try
        {
            if(outputIndex == 0)
                { return(ensemble); }
            return(null);
        } catch(Exception e) { throw e; }
    }
}
