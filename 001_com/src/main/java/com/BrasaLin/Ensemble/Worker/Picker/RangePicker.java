package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RangePicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
    protected Ensemble ensemble = null;
    protected float[] values = null;

    protected LinearLayoutWidget layout;
    protected SliderWidget slider;
    protected JTextField labelField;
    protected JButton button;
    protected JTextField minField, maxField;
    protected String title = STRINGS[6];

    private static final String[] STRINGS;

    static
    {
        // decodes the string table
        String[] decoded = new String[24];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0015';
        int pos = -1;
        outer:
        while(true)
        {
            if(dataLength == 0) { STRINGS = decoded; break outer; }
            int key = 60;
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
                                partLength = '\u0004';
                                pos = -1;
                                break;
                        }
                        key = 34;
                        pos++;
                        part = data.substring(pos, pos + partLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch(i % 7)
                    {
                        case 0:
                            mask = 64;
                            break;
                        case 1:
                            mask = 53;
                            break;
                        case 2:
                            mask = 24;
                            break;
                        case 3:
                            mask = 100;
                            break;
                        case 4:
                            mask = 85;
                            break;
                        case 5:
                            mask = 36;
                            break;
                        default:
                            mask = 52;
                            break;
                    }
                    chars[i] = (char)(chars[i] ^ (key ^ mask));
                    i++;
                }
            }
        }
    }
    
    public RangePicker()
    {
        // constructor
        super();
        String[] s = STRINGS;

        try
        {
            title = s[17];
            description = s[0];
            category = s[14];
            isTerminal = true;
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String uniqueID() { return STRINGS[9]; }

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
    public void getParametersFromWidget()
    {
        try
        {
            if(layout == null)
                { return; }

            applyParameters(false);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() { return true; }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if(layout == null)
            {
                RefractionSession session = RefractionSession.getInstance();
                session.isOpen();

                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                GridLayoutWidget gridLayout = layout.createGridLayoutWidget(3, 0);
                minField = new JTextField("");
                maxField = new JTextField(STRINGS[4]);
                labelField = new JTextField(STRINGS[5]);

                int rowIndex = 0;
                gridLayout.addSimple(rowIndex++, new JLabel(STRINGS[21]), minField);
                gridLayout.addSimple(rowIndex++, new JLabel(STRINGS[18]), maxField);
                gridLayout.addSimple(rowIndex++, new JLabel(STRINGS[22]), labelField);

                minField.setText(parameters.string_get(STRINGS[16], ""));
                maxField.setText(parameters.string_get(STRINGS[1], STRINGS[7]));
                labelField.setText(parameters.string_get(STRINGS[2], STRINGS[12]));

                // hook up the listeners
                minField.addActionListener(this);
                maxField.addActionListener(this);

                layout.createGapLabel(20);
                button = layout.createButton(STRINGS[10], this, 0);
                layout.addStretch(10);

               Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
            }
            return layout;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void applyParameters(boolean changedByUser)
    {
        try
        {
            if(layout == null)
                { return; }
            
            // put the values into the parameter tree
            parameters.double_put(STRINGS[11], Tools_Widget.extractDouble(minField, 0.0, 0.0, 5000.0));
            parameters.double_put(STRINGS[23], Tools_Widget.extractDouble(maxField, 0.0, 0.0, 5000.0));
            parameters.string_put(STRINGS[2], labelField.getText());
            
            if(changedByUser == true)
                { broadcast(this, STRINGS[19]); }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void itemStateChanged(ItemEvent i)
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
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            if(button == ae.getSource())
                { broadcast(this, STRINGS[20]); }
            else { applyParameters(true); }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public String getColumnName()
    {
        try
        {
            return(parameters.string_get(STRINGS[2], STRINGS[12]));
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
        return(STRINGS[12]);
    }
    
    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            RefractionSession session = RefractionSession.getInstance();
            session.isOpen();

            this.ensemble = ensemble;
            
            double min = parameters.double_get(STRINGS[11], 0.0);
            double max = parameters.double_get(STRINGS[23], 50.0);
            
            String fieldName = parameters.string_get(STRINGS[2], STRINGS[12]);

            if(fieldName.length() < 2)
            {
                workSucceeded = false;
                statusMessage = STRINGS[3];
                return;
            }

            if(!Tools_Strings.isAlphaNumeric(fieldName, true, false))
            {
                workSucceeded = false;
                statusMessage = STRINGS[15];
                return;
            }
            
            EnsemblePicks.addRangeColumn(ensemble, fieldName, (float)min, (float)max);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            workSucceeded = false;
            statusMessage = e.getMessage();
        }
    }

    public int outputCount() { return(1); }

    public boolean outputValid(int outputIndex) throws Exception
    {
        try
        {
            if(outputIndex != 0)
                { return(false); }
            return(ensemble != null);
        }
        catch(Exception e) { throw e; }
    }

    public String outputName(int outputIndex) throws Exception
    {
        try
        {
            if(outputIndex == 0)
                { return(STRINGS[13]); }
        }
        catch(Exception e) { throw e; }

        return(STRINGS[8]);
    }
    
    @Override
    public Ensemble output(int outputIndex) throws Exception
    {
        try
        {
            if(outputIndex == 0)
                { return(ensemble); }
            return(null);
        }
        catch(Exception e) { throw e; }
    }

}
