package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Windows.Shared.LayoutOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * This is a grid layout GUI component that allows three items to be specified
 * for some field: min, max, and enabled.
 */
public class RangeInputWidget
extends 		GridLayoutWidget
implements      ActionListener
{
	/**
	 * This class is used to broadcast when a change occurs.  That way, it
	 * is possible for some other class to know when the range is modified.
	 */
	protected GenericObjectListener   changeListener;
	
	/**
	 * This is the toggle that indicates if the range is active or not
	 */
	protected JCheckBox			      enableBox;
	
	/**
	 * This is the entry point for the minimum value
	 */
	protected JTextField		      minField;
	
	/**
	 * This is the entry point for the maximum value
	 */
	protected JTextField		      maxField;
	
	/**
	 * This is the binder that is used to actually load the data into
	 * the panel or out of it.
	 */
	protected LayoutOptions           binder;
	
	/**
	 * This is a boolean that indicates if we are currently internally
	 * updating, so that no change is broadcast meanwhile.
	 */
	protected boolean		          updating;
	
	/**
	 * Constructor.  Simply lay out the components using the default visual
	 * properties.
	 * 
	 * @param label			This is the label to put on the container
	 * @param check			This is the label for the checkbox
	 */
	public RangeInputWidget(String label, String check)
	{
		super(0,label);
		
		changeListener = new GenericObjectListener();
		minField 	   = new JTextField("");
		maxField 	   = new JTextField(labels[0]);
		binder         = new LayoutOptions();
		updating       = false;
		
		try
		{
			enableBox = new JCheckBox(check);
			enableBox.setSelected(false);
			enableBox.addActionListener(this);
			
			minField.addActionListener(this);
			maxField.addActionListener(this);
			
			int						k=0;
			
			addComponent(enableBox, k, 0, 1.0, 2.0, 1, 2); k++;
			addComponent(new JLabel(labels[6]), k, 0, 1.0, 0.0);
			addComponent(minField, k, 1, 1.0, 10.0); k++;
			addComponent(new JLabel(labels[1]), k, 0, 1.0, 0.0);
			addComponent(maxField, k, 1, 1.0, 10.0); k++;
			
			// =============================================================
			// Register the fields with the parameter binder
			// =============================================================
			binder.addParameter(labels[2], enableBox, false);
			binder.addParameter(labels[4], minField,  labels[5]);
			binder.addParameter(labels[3], maxField,  labels[7]);
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Getter method... return the change listener
	 * 
	 * @return	Returns the listener object
	 */
	public GenericObjectListener getChangeListener()
	{
		return changeListener;
	}
	
	/**
	 * Load the default range from the parameter tree
	 * 
	 * @param params		This is the top-level parameter tree.
	 * @param name			This is the name for the range parameter
	 */
	public void loadParameters(ParameterTree params, String name)
	{
		try
		{
			binder.load(params.ParameterTree_get(name));
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * This method is used to reset the GUI to the initial state
	 */
	public void reset()
	{
		try
		{
			binder.reset();
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * This method sets the range displayed in the GUI elements to the
	 * values specified, and enables the range item.
	 * 
	 * @param min			Set the 'min' field to this value
	 * @param max			Set the 'max' field to this value
	 */
	public void setRange(double min, double max)
	{
		try
		{
			updating = true;
			
			minField.setText(Tools_Strings.doubleToString(min, Math.abs(max-min), true));
			maxField.setText(Tools_Strings.doubleToString(max, Math.abs(max-min), true));
			
			enableBox.setSelected(true);
			
			updating = false;
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
		
		updating = false;
	}
	
	/**
	 * This method sets the range displayed in the GUI elements to the
	 * values specified, but does not modify the range active status.
	 * 
	 * @param min			Set the 'min' field to this value
	 * @param max			Set the 'max' field to this value
	 */
	public void setRangeText(double min, double max)
	{
		try
		{
			minField.setText(Tools_Strings.doubleToString(min, Math.abs(max-min), true));
			maxField.setText(Tools_Strings.doubleToString(max, Math.abs(max-min), true));
		}
		catch(Exception e)
		{
		    ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Getter method
	 * 
	 * @return	Returns the min value of the range
	 */
	public double getMin()
	{
		return Tools_Widget.extractDouble(minField, 0., -1.e20, 1.e20);
	}
	
	/**
	 * Getter method
	 * 
	 * @return	Returns the max value of the range
	 */
	public double getMax()
	{
		return Tools_Widget.extractDouble(maxField, 0., -1.e20, 1.e20);
	}
	
	/**
	 * Getter method
	 * 
	 * @return	Returns <i>true</i> if the range is enabled
	 */
	public boolean isRangeEnabled()
	{
		return enableBox.isSelected();
	}
	
	/**
	 * This method is captured to deal with settings changes.
	 * 
	 * @param e			The action event
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(updating)
			{
				return;
			}
			
			changeListener.broadcast(this, null);
		}
		catch(Exception e1)
		{
		    ExceptionMonitor.add(e1);
		}
	}
	
	private static final String[] labels;
	
	static
	{
		String[] decoded = new String[8];
		int count = 0;
		String data = "";
		int length = "".length();
		char size = '\u0004';
		int pos = -1;
		
		outer:
		while(length > 0)
		{
			int key = 116;
			pos++;
			String piece = data.substring(pos, pos+size);
			int mode = -1;
			
			while(true)
			{
				char[] chars = piece.toCharArray();
				
				for(int k=0;k<chars.length;k++)
				{
					int mask;
					
					switch(k % 7)
					{
						case 0:
							mask = 106;
							break;
						case 1:
							mask = 30;
							break;
						case 2:
							mask = 78;
							break;
						case 3:
							mask = 110;
							break;
						case 4:
							mask = 81;
							break;
						case 5:
							mask = 22;
							break;
						default:
							mask = 41;
							break;
					}
					
					chars[k] = (char)(chars[k] ^ (key ^ mask));
				}
				
				decoded[count++] = new String(chars).intern();
				
				if((pos += size) < length)
				{
					size = data.charAt(pos);
					
					if(mode != 0)
					{
						continue outer;
					}
				}
				else if(mode == 0)
				{
					break outer;
				}
				else
				{
					data = "";
					length = "".length();
					size = '\u0003';
					pos = -1;
				}
				
				key = 111;
				pos++;
				piece = data.substring(pos, pos+size);
				mode = 0;
			}
		}
		
		labels = decoded;
	}
}
