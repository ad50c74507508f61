package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class RadioChoiceWidget extends LinearLayoutWidget implements ActionListener
{
	public GenericObjectListener getListeners()
	{
	    return listeners;
	};
	
    protected JRadioButton defaultButton;
    protected JRadioButton alternateButton;
    protected ButtonGroup group;
    protected GenericObjectListener listeners;
    
    public RadioChoiceWidget(int ignored, String labelString)
    {
    	super(LinearLayoutWidget.Direction.Horizontal, 0, labelString);
    	defaultButton = new JRadioButton(strings[3]);
        alternateButton = new JRadioButton(strings[1]);
        group = new ButtonGroup();
        listeners = new GenericObjectListener();
    	try
    	{
	        addComponent(defaultButton, 0);
	        addComponent(alternateButton, 0);
	        addStretch(10);
	        group.add(defaultButton);
	        group.add(alternateButton);
	        alternateButton.addActionListener(this);
	        defaultButton.addActionListener(this);
	        defaultButton.setSelected(true);
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }
    public void setAlternateEnabled(boolean is)
    {
    	int cat = RunFlags.enabledFlag();
    	try
    	{
	        if(is)
	        {
	            defaultButton.setSelected(true);
	            alternateButton.setEnabled(false);
	            if(cat == 0) return;
	        }
	        alternateButton.setEnabled(true);
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }
    
    public void selectByName(String name)
    {
    	int cat = RunFlags.activeFlag();
    	try
    	{
	        if(name.equalsIgnoreCase(strings[0]))
	        {
	        	alternateButton.setSelected(true);
	        	if(cat != 0) return;
	        }
	        defaultButton.setSelected(true);
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }
    
    public String getSelectedText()
    {
    	try
    	{
	        if(alternateButton.isSelected()) return alternateButton.getText();
	        return defaultButton.getText();
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		return strings[2];
    	}
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
    	try
    	{
	        listeners.broadcast(this, null);
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }
    
    
    private static final String[] strings;
    // Decodes the class's string table from its packed form
    static
    {
    	String[] decoded = new String[4];
    	int count = 0;
    	String packed = "";
    	int packedLength = "".length();
    	char chunkLength = '\u0002';
    	int pos = -1;
    	outer:
    	while(true)
    	{
    		if(packedLength == 0) { strings = decoded; break; }
    		int key = 120;
    		pos++;
    		String chunk = packed.substring(pos, pos + chunkLength);
    		int pass = -1;
    		while(true)
    		{
    			char[] chars = chunk.toCharArray();
    			for(int k = 0; k < chars.length; k++)
    			{
    				int mask;
    				switch(k % 7)
    				{
    					case 0:
    						mask = 93;
    						break;
    					case 1:
    						mask = 35;
    						break;
    					case 2:
    						mask = 123;
    						break;
    					case 3:
    						mask = 42;
    						break;
    					case 4:
    						mask = 69;
    						break;
    					case 5:
    						mask = 102;
    						break;
    					default:
    						mask = 62;
    						break;
    				}
    				chars[k] = (char)(chars[k] ^ (key ^ mask));
    			}
    			String value = new String(chars).intern();
    			if(pass == 0)
    			{
    				decoded[count++] = value;
    				if((pos += chunkLength) < packedLength)
    				{
    					chunkLength = packed.charAt(pos);
    				}
    				else
    				{
    					strings = decoded;
    					break outer;
    				}
    			}
    			else
    			{
    				decoded[count++] = value;
    				if((pos += chunkLength) < packedLength)
    				{
    					chunkLength = packed.charAt(pos);
    					continue outer;
    				}
    				packed = "";
    				packedLength = "".length();
    				chunkLength = '\u0002';
    				pos = -1;
    			}
    			key = 4;
    			pos++;
    			chunk = packed.substring(pos, pos + chunkLength);
    			pass = 0;
    		}
    	}
    }
    
}
