package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceColumns;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**Dialog form for computing expected travel times from a trace table column.*/

public class ApplyDelayTimeDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor, GenericObjectListener.Listener
{
    ////    FIELDS    ////

    protected RefractionSession refraction;

    protected ComboStringListWrapper columnSelector = new ComboStringListWrapper();
    protected JProgressBar progressBar = new JProgressBar();
    protected JTextField velocityField=new JTextField(strings[2]);
    protected JTextField frequencyField=new JTextField(strings[3]);
    protected JTextField gridNameField=new JTextField(strings[11]);
    protected JTextField maxTimeField=new JTextField(strings[15]);
    protected JTextField toleranceField=new JTextField(strings[0]);
    protected JButton okButton=new JButton(strings[10]);
    protected JButton cancelButton=new JButton(strings[12]);

    /**Set to "true" if the user hit apply. Set to "false" if the user hit cancel*/
    public boolean applied=false;

    /**Encoded label and caption texts, decoded once when the class loads*/
    private static final String[] strings;

    static
    {
        String[] decoded=new String[16];
        int count=0;
        String data="";
        int dataLength="".length();
        char chunkLength='\u0003';
        int position=-1;
        outer: while(true)
        {
            if(dataLength==0){strings=decoded;break outer;}
            int key=78;
            position++;
            String chunk=data.substring(position,position+chunkLength);
            int stage=-1;
            while(true)
            {
                char[] chars=chunk.toCharArray();
                int index=0;
                while(true)
                {
                    if(chars.length<=index)
                    {
                        String value=new String(chars).intern();
                        switch(stage)
                        {
                            case 0:
                                decoded[count++]=value;
                                if((position+=chunkLength)<dataLength)
                                {
                                    chunkLength=data.charAt(position);
                                    break;
                                }
                                strings=decoded;
                                break outer;
                            default:
                                decoded[count++]=value;
                                if((position+=chunkLength)<dataLength)
                                {
                                    chunkLength=data.charAt(position);
                                    continue outer;
                                }
                                data="";
                                dataLength="".length();
                                chunkLength='\u0012';
                                position=-1;
                                break;
                        }
                        key=108;
                        position++;
                        chunk=data.substring(position,position+chunkLength);
                        stage=0;
                        break;
                    }
                    int mask;
                    switch(index%7)
                    {
                        case 0:
                            mask=51;
                            break;
                        case 1:
                            mask=19;
                            break;
                        case 2:
                            mask=101;
                            break;
                        case 3:
                            mask=95;
                            break;
                        case 4:
                            mask=79;
                            break;
                        case 5:
                            mask=104;
                            break;
                        default:
                            mask=77;
                            break;
                    }
                    chars[index]=(char)(chars[index]^(key^mask));
                    index++;
                }
            }
        }
    }

    ////    METHODS    ////
    
    /**Creates dialog display*/
    public ApplyDelayTimeDialog()
    {
        //----- Error Handling
        
        try
        {
            //----- Initialize the refraction object

            refraction=RefractionSession.getInstance();

            //----- Set the content pane layout

            getContentPane().setLayout(new BorderLayout());

            // Create the grid layout widget to store the entry widgets
    
            GridLayoutWidget gridLayout=new GridLayoutWidget(3,null);
            int row=0;
            gridLayout.addSimple(row++,new JLabel(strings[5]),    columnSelector);
            gridLayout.addSimple(row++,new JLabel(strings[13]),   velocityField);
            gridLayout.addSimple(row++,new JLabel(strings[9]),  frequencyField);
            gridLayout.addSimple(row++,new JLabel(strings[8]),   gridNameField);
            gridLayout.addSimple(row++,new JLabel(strings[1]),    maxTimeField);
            gridLayout.addSimple(row++,new JLabel(strings[14]),   toleranceField);

            // Set up the combo box widgets

            ArrayList<String> columns = refraction.getTraceData().traceTable().columns();
            columnSelector.setStringArray(columns);

            // Place the ok and cancel buttons in a horizontal layout widget

            LinearLayoutWidget buttonLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
            buttonLayout.addComponent(okButton,0);
            buttonLayout.addComponent(cancelButton,0);
            buttonLayout.addComponent(progressBar,10);

            // Configure the ok and cancel buttons

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // Place the display panels into the content pane

            getContentPane().add(gridLayout,strings[7]);
            getContentPane().add(buttonLayout,strings[6]);

            // Set the window display parameters

            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.pack();
            this.setTitle(strings[4]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        }
        
        //----- Error Handling
        
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**Sets the percentage completed for a long-running processing operation*/

    @Override public void setPercentDone(double percentDone)
    {
        try
        {
            percentDone=Math.max(percentDone,0.0);
            percentDone=Math.min(percentDone,99.99);

            progressBar.setValue((int)(percentDone*10.0));
            progressBar.paintImmediately(0,0,500,30);
        }

        //----- Error handling

        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**Sets the status message for the form*/

    public void setMessage(String message)
    {
    }


    /**Called when an generic object sends a change event*/
    
    @Override public void handleGenericObjectListener(Object source, Object info)
    {
    }

    /**Computes expected travel times from the selected column and saves them back to the trace table*/

    protected void applyDelays()
    {

    	//----- Declare wrapped variables

        RefractionSession[] refractionWrapper;
        refractionWrapper= ApplicationRegistry.getSessions();

    	//----- Error Handling

        
        try
        {
            //----- Retrieve form values

            double frequency=Tools_Widget.extractDouble(frequencyField,500.0,100.0,2000.0);
            double velocity=Tools_Widget.extractDouble(velocityField,140.0,1.0,5000.0);
            double maxTime=Tools_Widget.extractDouble(maxTimeField,3000.0,300.0,19000.0);
            double tolerance=Tools_Widget.extractDouble(toleranceField,100.0,1.0,2000.0);
            String gridName=gridNameField.getText();
            String columnName=columnSelector.getSelectedString();
            
            // get the trace columns and guard layer accessors

            TraceColumns traceColumns=new TraceColumns(refraction.getTraceData().traceTable(),
                    columnName,gridName,velocity,frequency,refraction.createFilter(frequency,frequency,frequency));
            traceColumns.scanTable(refraction.getTraceData().traceTable(),this,true);
            Guard guardLayer=traceColumns.getGuardLayer();
            
            // extract the guard properties

            double t0=maxTime-2*tolerance;
            double t1=maxTime+2*tolerance;
            float tmax=guardLayer.getMean();
            float rate=guardLayer.stdDev;
            float[][] delays=guardLayer.getValues();

            // loop through the inline and crossline indices to calculate the guard layer

            for(int i=0;i<guardLayer.numInline(); i++)
            {
                if(refractionWrapper==null)
                    return;
                
                for(int j=0;j<guardLayer.numCrossline();j++)
                {
                    float tg=delays[i][j];      // guard value at the current location

                    //----- Compute the new expected travel time from the guard value's scaled deviation
                    
                    double t;
                    t=maxTime+(tg-tmax)*tolerance/rate;       

                    //----- Limit the travel time to two tolerances around the maximum time
                    
                    t=Math.min(t,t1);
                    t=Math.max(t,t0);
                    
                    //----- Set the new expected travel time
                    
                    delays[i][j]=(float)t;
                }
            }
            
            // save the guard values back to the trace table
            
            traceColumns.save();
        }
        
        //----- Error Handling
        
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**Common event handler for all form controls*/

    public void actionPerformed(ActionEvent e)
    {
        
    	//----- Error Handling
        
        try
        {
            //----- Respond to Apply button click

            if(e.getSource()==okButton)
            {
                applyDelays();
                applied=true;
                dispose();
            }

            //----- Respond to Cancel button click

            if(e.getSource()==cancelButton)
            {
                dispose();
            }
        }
        
        //----- Error handling
        
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
