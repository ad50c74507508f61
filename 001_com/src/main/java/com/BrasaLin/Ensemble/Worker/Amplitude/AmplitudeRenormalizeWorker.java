package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class AmplitudeRenormalizeWorker
	extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener
{
	protected ArrayRenormalization renormalizer = new ArrayRenormalization();
	protected Ensemble inputEnsemble = null;
	protected float[] scratchBuffer = null;
	
	protected LinearLayoutWidget layout;
	protected SliderWidget windowSlider;
	protected SliderWidget cutoffSlider;
	protected JCheckBox firstOptionBox;
	protected JCheckBox secondOptionBox;
	
	private static final String[] STRINGS;
	
	// Builds the string table from two packed, masked chunks
	static
	{
		String[] strings = new String[20];
		int count = decodeChunk("", '\t', 63, strings, 0);
		decodeChunk("", '\u0004', 27, strings, count);
		STRINGS = strings;
	}
	
	private static int decodeChunk(String packed, int firstLength, int seed, String[] target, int count)
	{
		int length = packed.length();
		int segmentLength = firstLength;
		int pos = -1;
		if (length == 0) return count;
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0: mask = 119; break;
					case 1: mask = 82; break;
					case 2: mask = 20; break;
					case 3: mask = 42; break;
					case 4: mask = 5; break;
					case 5: mask = 12; break;
					default: mask = 77; break;
				}
				chars[i] = (char)(chars[i] ^ (seed ^ mask));
			}
			target[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos >= length) return count;
			segmentLength = packed.charAt(pos);
		}
	}
	
	public AmplitudeRenormalizeWorker()
	{
		try
		{
			title = STRINGS[17];
			category = STRINGS[11]; 
			description = STRINGS[4];
			enabled = true;
			
			parameters.double_put(STRINGS[9], 50.0);
			parameters.double_put(STRINGS[7], 2.0);
			parameters.bool_put(STRINGS[2], false);
			parameters.bool_put(STRINGS[12], false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return STRINGS[19];
	}	

	
	public void setWindowLength(double length)
	{
		try
		{
			length = Math.max(20, length);
			parameters.double_put(STRINGS[15], length);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------- ParameterWidget
	// ------------------------------------------------------------------------
	
	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			this.getParametersFromWidget();
			this.broadcast(this, STRINGS[10]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	
	
	// ----------------------------------------------------------------
	// ---------------------------------------- ActionListener Interface
	// ----------------------------------------------------------------
	
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			this.getParametersFromWidget();
			this.broadcast(this, STRINGS[3]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	
	
	
	// ---------------------------------------------------------------------
	// ----------------------------------------------------- ParameterWidget
	// ---------------------------------------------------------------------

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (layout == null)
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				double windowLength = parameters.double_get(STRINGS[15], 50.0);
				windowSlider = new SliderWidget(this, null, STRINGS[1], 0, windowLength, 12.0, 400.0);
				windowSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);
				
				double cutoff = parameters.double_get(STRINGS[18], 2.0);
				cutoffSlider = new SliderWidget(this, null, STRINGS[18], 0, cutoff, 1.0, 50.0);
				cutoffSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(cutoffSlider, -1, null, true);
				
				firstOptionBox = new JCheckBox(STRINGS[16]);
				firstOptionBox.addActionListener(this);
				firstOptionBox.setSelected(parameters.bool_get(STRINGS[8], false));
				
				secondOptionBox = new JCheckBox(STRINGS[5]);
				secondOptionBox.addActionListener(this);
				secondOptionBox.setSelected(parameters.bool_get(STRINGS[0], false));
				
				layout.addComponent(windowSlider, 0);
				layout.addComponent(cutoffSlider, 0);
				layout.addComponent(firstOptionBox, 0);
				layout.addComponent(secondOptionBox, 0);
				
				layout.addStretch(10);
			}
			
			return layout;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	@Override
	public void reloadEditorWidgetFromParams()
	{
	}
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (layout == null) return;
			parameters.double_put(STRINGS[15], windowSlider.getDoubleValue());
			parameters.double_put(STRINGS[18], cutoffSlider.getDoubleValue());
			parameters.bool_put(STRINGS[8], firstOptionBox.isSelected());
			parameters.bool_put(STRINGS[0], secondOptionBox.isSelected());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	@Override
	protected void work(Ensemble input)
		throws Exception
	{
		try
		{
			inputEnsemble = input;
			
			double windowLength = parameters.double_get(STRINGS[15], 200);
			float cutoff = (float)parameters.double_get(STRINGS[18], 2);
			boolean boostAtEnds = parameters.bool_get(STRINGS[8], false);
			boolean symmetric = parameters.bool_get(STRINGS[0], false);
			cutoff = cutoff*0.01f;

			if (Math.abs(windowLength) < 4)
			{
				workSucceeded = false;
				statusMessage = STRINGS[14];
				return;
			}
			
			for (int tI=0; tI<input.traceCount(); tI++)
			{
				EnsembleTrace trace = input.trace(tI);
				if (trace.hasData() == false) continue;
				FloatArrayWrapper data = trace.data();
				
				if (scratchBuffer == null) scratchBuffer = new float[data.length()];
				if (scratchBuffer.length != data.length()) scratchBuffer = new float[data.length()];
				data.copyToArray(scratchBuffer);
				int windowSamples = (int)(windowLength/data.getSampleInterval());
				
				renormalizer.applyPrePost(scratchBuffer, cutoff, windowSamples, (boostAtEnds == false), symmetric);
				data.insertArray(scratchBuffer, scratchBuffer.length);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			workSucceeded = false;
			statusMessage = ex.getMessage();
		}
	}
	
	
	
	// ---------------------------------------------------------------------
	// --------------------------------------------------- EnsembleWorker Interface
	// ---------------------------------------------------------------------

	public int outputCount()
	{
		return 1;
	}
	
	public boolean outputValid(int outputIndex)
		throws Exception
	{
		try
		{
			if (outputIndex != 0) return false;
			return (inputEnsemble != null);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
	
	public String outputName(int outputIndex)
		throws Exception
	{
		try
		{
			if (outputIndex == 0) return STRINGS[13];
		}
		catch (Exception ex)
		{
			throw ex;
		}
		
		return STRINGS[6];
	}
	
	public Ensemble output(int outputIndex)
		throws Exception
	{
		try
		{
			if (outputIndex == 0) return inputEnsemble;
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return null;
	}
}
