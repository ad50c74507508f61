package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModes;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModes.UpholeMethod;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**Display form for selecting first break picking and delay time generation options*/

public class DelayTimeOptionsDialog extends JDialog  implements ActionListener, GenericObjectListener.Listener
{
	///// FIELDS /////

    protected RefractionSession refraction;
    protected DelayTimeSettings delayTimeSettings;
    protected DelayTimeList delayTimeResult;
    protected JTextField maxDelayField=new JTextField(strings[1]);
    protected JTextField toleranceField=new JTextField(strings[12]);
    protected JCheckBox optionCheck=new JCheckBox(strings[11]);
    protected JTextField windowField=new JTextField(strings[6]);
    protected JCheckBox softwareCheck=new JCheckBox(strings[4]);
    protected RadioButtonGroupWidget upholeModeGroup;
    protected RadioButtonGroupWidget outputModeGroup;
    protected JButton okButton=new JButton(strings[5]);
    protected JButton cancelButton=new JButton(strings[18]);

    /**Set to "true" if user hit Generate, set to "false" if user hit Cancel*/

    public boolean accepted = false;

    /**Encoded label and caption texts, decoded once when the class loads*/
    private static final String[] strings;

    static
    {
        String[] decoded=new String[20];
        int count=0;
        String data="";
        int dataLength="".length();
        char chunkLength='\u0005';
        int position=-1;
        outer: while(true)
        {
            if(dataLength==0){strings=decoded;break outer;}
            int key=120;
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
                                chunkLength='\u0006';
                                position=-1;
                                break;
                        }
                        key=3;
                        position++;
                        chunk=data.substring(position,position+chunkLength);
                        stage=0;
                        break;
                    }
                    int mask;
                    switch(index%7)
                    {
                        case 0:
                            mask=34;
                            break;
                        case 1:
                            mask=23;
                            break;
                        case 2:
                            mask=114;
                            break;
                        case 3:
                            mask=125;
                            break;
                        case 4:
                            mask=36;
                            break;
                        case 5:
                            mask=122;
                            break;
                        default:
                            mask=6;
                            break;
                    }
                    chars[index]=(char)(chars[index]^(key^mask));
                    index++;
                }
            }
        }
    }
    
    ///// PROPERTIES /////
    
    /**Returns the status of the software checkbox*/
    
    public boolean isSoftwareCheckSelected() {return softwareCheck.isSelected();}
    
    /**Returns the user input for the Pick Window Value field*/

    public double getWindowValue()
    {
        return Tools_Widget.extractDouble(windowField,2.0,1.0,100.0);
    }
    
    /**Returns the user input for the Maximum Expected Delay Field*/

    public double getMaxDelayValue()
    {
        return Tools_Widget.extractDouble(maxDelayField,1000.0,1.0,20000.0);
    }

    /**Returns the user input for the Tolerance Delay Field*/

    public double getToleranceValue()
    {
        return Tools_Widget.extractDouble(toleranceField,30.0,1.0,100.0);
    }

    /**Returns the user input for the Uphole Mode Options*/
    
    public UpholeMethod getUpholeMode()
    {
        if(upholeModeGroup.getSelectedIndex()==1)
        	return UpholeMethod.JustUseUpholeTime;
        if (upholeModeGroup.getSelectedIndex()==2)
        	return UpholeMethod.None;
        else
            return UpholeMethod.SoftwareDeterminesBest;
    }

    /**Returns the user input for the First Break Table Options*/

    public boolean isOutputEnabled()
    {
        try
        {
            return (outputModeGroup.getSelectedIndex()==1);
        }
        
        //----- Error handling
        
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }
    
    /** Constructor for the DelayTimeOptionsDialog class.  
     *  Initializes the dialog controls.
     */
    
	public DelayTimeOptionsDialog() {

		 try {
			 
		// get a reference to the application refraction session
			 
		 	refraction = RefractionSession.getInstance();
		 	delayTimeSettings = refraction.getDelayTimeSettings();
		 	delayTimeResult = delayTimeSettings.getDelayTimeList();
		 	getContentPane().setLayout(new BorderLayout());
            
		// Build the "First Break Picking Options" grid

		    LinearLayoutWidget mainLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

		    JLabel firstBreakWarning=new JLabel(strings[15]);
		    mainLayout.addComponent(firstBreakWarning,0);
		    firstBreakWarning.setForeground(Color.red);
		    
		    String calcMsg = strings[13];
	        mainLayout.addComponent(new JLabel(calcMsg), 0);

		    
		    GridLayoutWidget gridLayout=mainLayout.createGridLayoutWidget(0,strings[7],0);
		    int row=0;
		    gridLayout.addSimple(row++,new JLabel(strings[9]),maxDelayField);
		    gridLayout.addSimple(row++,new JLabel(strings[17]),toleranceField);
		    gridLayout.addSimple(row++,new JLabel(""),softwareCheck);
		    gridLayout.addSimple(row++,new JLabel(strings[10]),windowField);
		    softwareCheck.setSelected(true);

		    // Configure the controls for the Uphole Correction field list

		    upholeModeGroup=new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical,strings[19],
		    		UpholeMethod.values()[0].Description,
		    		UpholeMethod.values()[1].Description,
		    		UpholeMethod.values()[2].Description);

		    // Query the user for the Uphole Correction option

		    mainLayout.addComponent(upholeModeGroup,0);

		    // Configure the controls for the FBP Output field list

		    outputModeGroup=new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical,strings[8],
		            strings[2],strings[16]);

		    // Query the user for the FBP Output field

		    mainLayout.addComponent(outputModeGroup,0);

		    // Place the ok and cancel buttons in a horizontal layout widget

		    LinearLayoutWidget buttonLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
		    buttonLayout.addComponent(okButton,0);
		    buttonLayout.addComponent(cancelButton,0);
		    buttonLayout.addStretch(10);

		    // Configure the ok and cancel buttons

		    okButton.addActionListener(this);
		    cancelButton.addActionListener(this);

		    // Place the display panels into the content pane

		    getContentPane().add(mainLayout,strings[3]);
		    getContentPane().add(buttonLayout,strings[0]);

		    // Set the window display parameters

		    this.setModalityType(ModalityType.APPLICATION_MODAL);
		    this.setDefaultCloseOperation(HIDE_ON_CLOSE);
		    this.pack();
		    this.setTitle(strings[14]);
		    this.setLocationRelativeTo(null);
		 }
		 catch(Exception e)
		 {
			 ExceptionMonitor.add(e);
		 }
 		
	}
	
	/**Shows the form on the screen with the current uphole mode selected*/
	
	public void showDialog()
    {
		
        //----- Error Handling
        
        try
        {
            this.accepted=false;  

            //---- Set default options

            UpholeMethod upholeMode = refraction.getUpholeMethod();
            int upholeIndex = DelayTimeModes.indexOf(upholeMode);            	
            upholeModeGroup.select(upholeIndex);

    		//----- Display the dialog
    		
            this.setVisible(true);
            this.requestFocus();
        }
        
        //----- Error handling
        
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
	}

    /**Event handler for generic objects*/
    
    public void handleGenericObjectListener(Object source, Object info)
    {
    }
    
	/**Custom event handler for the form objects*/

    public void actionPerformed(ActionEvent e)
    {
        //----- Error Handling
        
        try
        {
            //----- Respond to Generate button click

            if(e.getSource()==okButton)
            {
                //----- Declare typed variables

            	int upholeIndex = upholeModeGroup.getSelectedIndex();
            	UpholeMethod upholeMode = DelayTimeModes.fromIndex(upholeIndex);
            	refraction.setUpholeMethod(upholeMode);

                this.accepted=true;
                dispose();
            }
            
            //----- Respond to Cancel button click
            
            if(e.getSource()==cancelButton)
            {
                dispose();
            }
        }
        
        //----- Error Handling
        
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

}
