package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.HybridGLI.HybridGliSolver;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class TimeShiftOptionsWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	// Widgets and data
	protected Ensemble	ensemble = null;
	protected float[]	shifts = null;
	protected LinearLayoutWidget layoutWidget;
	protected JCheckBox firstOptionBox;
	protected JCheckBox secondOptionBox;
	protected JCheckBox thirdOptionBox;
	protected JCheckBox fourthOptionBox;
	private static final String[] STRINGS;

	// Decode the packed string table
	static
	{
		String[] decoded = new String[21];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '%';
		int position = -1;
		int mask = 34;
		boolean lastPart = false;
		while (packedLength > 0)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int key;
				switch (j % 7)
				{
				case 0 : key = 24; break;
				case 1 : key = 107; break;
				case 2 : key = 12; break;
				case 3 : key = 88; break;
				case 4 : key = 3; break;
				case 5 : key = 107; break;
				default : key = 20; break;
				}
				chars[j] = (char) (chars[j] ^ (mask ^ key));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart) { break; }
			lastPart = true;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u000f';
			position = -1;
			mask = 111;
		}
		STRINGS = decoded;
	}

    public TimeShiftOptionsWorker(){
        super();
        try {
			title = STRINGS[5];
			description = STRINGS[6];
			category = STRINGS[1];

			// Flag this worker as graphable, and editable
			graphable = true;
			editable = true;
        }
        catch (Exception e) {ExceptionMonitor.add(e);}
    }	

	@Override
	public String uniqueID()
	{
		return STRINGS[2];
	}

	/***********************************************************************************
	 * Parameter Tree Handling
	 ***********************************************************************************/
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try 
		{
  			// Read the parameters from the widget, and broadcast the change
  			getParametersFromWidget();
  			broadcast(this, STRINGS[14]);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	public void reloadEditorWidgetFromParams(){}
	public void handleParameterWidgetChanged(Object who) {}
	@Override
	public void getParametersFromWidget() 
	{
		try
		{
			if (layoutWidget == null) { return; }
			
			parameters.bool_put(STRINGS[11], firstOptionBox.isSelected());
			parameters.bool_put(STRINGS[12], thirdOptionBox.isSelected());
			parameters.bool_put(STRINGS[20], secondOptionBox.isSelected());
			parameters.bool_put(STRINGS[13], fourthOptionBox.isSelected());
	
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	/***********************************************************************************
	 * Editor widget
	 ***********************************************************************************/
	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
	{
		try 
		{
			if (layoutWidget == null)
			{
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null); 

				layoutWidget.addComponent(new JLabel(STRINGS[4]), 0);
				layoutWidget.createGapLabel(15);
				layoutWidget.addComponent(new JLabel(STRINGS[8]), 0);
				layoutWidget.createGapLabel(15);

				//Get values to display
				boolean firstCheckBoxSelect = parameters.bool_get(STRINGS[20], true);
				boolean secondCheckBoxSelect = parameters.bool_get(STRINGS[12], true);
				boolean thirdCheckBoxSelect = parameters.bool_get(STRINGS[11], true);
				boolean fourthCheckBoxSelect = parameters.bool_get(STRINGS[13], true);

				//Create checkbox for each option
				firstOptionBox = new JCheckBox(STRINGS[9]);
				secondOptionBox = new JCheckBox(STRINGS[3]);
				thirdOptionBox = new JCheckBox(STRINGS[0]);
				fourthOptionBox = new JCheckBox(STRINGS[17]);

				firstOptionBox.setSelected(thirdCheckBoxSelect);
				secondOptionBox.setSelected(firstCheckBoxSelect);
				fourthOptionBox.setSelected(fourthCheckBoxSelect);
				thirdOptionBox.setSelected(secondCheckBoxSelect);

				layoutWidget.addComponent(firstOptionBox, 0);
				layoutWidget.addComponent(secondOptionBox, 0);
				layoutWidget.addComponent(thirdOptionBox, 0);
				layoutWidget.addComponent(fourthOptionBox, 0);

				firstOptionBox.addActionListener(this);
				secondOptionBox.addActionListener(this);
				fourthOptionBox.addActionListener(this);
				thirdOptionBox.addActionListener(this);

				layoutWidget.addStretch(10);
			}
		}
		catch (Exception e) {ExceptionMonitor.add(e); throw e;}
		
		return layoutWidget;
	}
	
	/***********************************************************************************
	 * Work method
	 ***********************************************************************************/
	protected void work(Ensemble ensemble_arg) throws Exception
	{
		try
		{
			// Sanity check
			ensemble = ensemble_arg;
			if (!RefractionSession.getInstance().isReady()){ return; }
			else{
				boolean oneInverse = parameters.bool_get(STRINGS[7], true);
				boolean twoInverse = parameters.bool_get(STRINGS[19], true);
				boolean threeInverse = parameters.bool_get(STRINGS[15], true);
				boolean fourInverse = parameters.bool_get(STRINGS[18], true);
				HybridGliSolver gli = RefractionSession.getInstance().hybridSolver();

				gli.apply(ensemble_arg, oneInverse, twoInverse, threeInverse, fourInverse);
			}
		}catch (Exception e)  {ExceptionMonitor.add(e); workSucceeded=false; statusMessage=e.getMessage();}
	}
	
	/*
	 * There is always just 1 output.
	 */
	public int outputCount() { return 1; }

	public boolean outputValid(int i_arg) throws Exception
	{
		try
		{
			switch (i_arg)
			{
			case 0 :
				return (ensemble != null);
			default : return false;
			}
		}
		catch (Exception e) {throw wrapException(e);}
	}

	public String outputName(int i_arg) throws Exception 
	{ 
		try
		{
			switch (i_arg)
			{
			case 0 : return STRINGS[16];
			default : return STRINGS[10];
			}
		}
		catch (Exception e) {throw wrapException(e);}
	}

	@Override
	public Ensemble output(int i_arg) throws Exception 
	{
		try
		{
			switch (i_arg)
			{
			case 0 : return ensemble;
			default : return null; 	
			}
		}		
		catch (Exception  e) {throw wrapException(e);}
	}

	private static Exception wrapException(Exception e)
	{
		return e;
	}
}
