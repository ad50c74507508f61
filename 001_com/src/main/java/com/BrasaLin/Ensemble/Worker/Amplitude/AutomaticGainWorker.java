/*
 * Scales the samples of each trace in an ensemble in place, multiplying each sample by the ratio
 * of a sliding window sum of absolute amplitude to the running total of all absolute amplitude so
 * far. That ratio is raised to an integer order and never falls below 0.2. The editor's slider and
 * text field feed values through applySettings into the parameter store and broadcast the change.
 * work reads those parameters, rewrites every trace that has data, and keeps the input ensemble as
 * its single output.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class AutomaticGainWorker
	extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener
{
	protected Ensemble inputEnsemble = null;
	/**
	 * Holds a copy of the trace samples, which is scaled and written back; it is reused across
	 * traces and reallocated only when the trace length changes.
	 */
	protected float[] absBuffer = null;
	/**
	 * Holds the absolute values that feed the window and running sums, sized and reused like
	 * absBuffer.
	 */
	protected float[] averageBuffer = null;
	
	protected LinearLayoutWidget layout;
	protected SliderWidget windowSlider;
	protected JTextField orderField;
	
	private static final String[] STRINGS;
	
	// Builds the string table from two packed, masked chunks
	static
	{
		String[] strings = new String[13];
		int count = decodeChunk("", '\u001c', 6, strings, 0);
		decodeChunk("", '\t', 73, strings, count);
		STRINGS = strings;
	}
	
	/**
	 * Reads segments one after another: the first is firstLength chars long, and each later length
	 * is the char just after the previous segment. Every char is XORed with seed^mask, the mask
	 * cycling through seven values by position. Each result is interned into target, and the new
	 * count is returned so the second call appends after the first.
	 */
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
					case 0: mask = 118; break;
					case 1: mask = 20; break;
					case 2: mask = 2; break;
					case 3: mask = 28; break;
					case 4: mask = 79; break;
					case 5: mask = 55; break;
					default: mask = 58; break;
				}
				chars[i] = (char)(chars[i] ^ (seed ^ mask));
			}
			target[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos >= length) return count;
			segmentLength = packed.charAt(pos);
		}
	}
	
	public AutomaticGainWorker()
	{
		try
		{
			title = STRINGS[2];
			category = STRINGS[4]; 
			description = STRINGS[11];
			enabled = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return STRINGS[0];
	}	

	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------- ParameterWidget
	// ------------------------------------------------------------------------
	
	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			this.applySettings(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Only the order field's action applies settings; actions from other sources are
			// ignored.
			if (event.getSource() == orderField)
				this.applySettings(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	protected void applySettings(boolean broadcastChange)
	{
		try
		{
			// Until editorWidget has built the widgets they are null, so the stored parameters are
			// left untouched.
			if (layout == null) return;
			
			int order = Tools_Widget.extractInteger(orderField, 2, 1, 20);
			try
			{
				parameters.int_put(STRINGS[3], order);
				parameters.double_put(STRINGS[1], windowSlider.getDoubleValue());
				
				// getParametersFromWidget passes false, so pulling values from the widgets does
				// not send a change notice.
				if (broadcastChange)
					this.broadcast(this, STRINGS[7]);
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (layout == null) return;
			this.applySettings(false);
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
			// Widgets are built on the first call only; later calls return the same layout.
			if (layout == null)
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				double windowLength = parameters.double_get(STRINGS[10], 50.0);
				windowSlider = new SliderWidget(this, null, STRINGS[12], 0, windowLength, 1.0, 500.0);
				windowSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);
				layout.addComponent(windowSlider, 0);
				
				GridLayoutWidget gridLayout = layout.createGridLayoutWidget(3, 0);
				int order = parameters.int_get(STRINGS[9], 2);
				orderField = new JTextField(Integer.toString(order));
				orderField.addActionListener(this);
				gridLayout.addSimple(1, new JLabel(STRINGS[8]), orderField);
				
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
	protected void work(Ensemble input)
		throws Exception
	{
		try
		{
			inputEnsemble = input;
			
			int order = parameters.int_get(STRINGS[9], 2);
			double windowSeconds = parameters.double_get(STRINGS[10], 50.0);
			
			for (int tI=0; tI<input.traceCount(); tI++)
			{
				EnsembleTrace trace = input.trace(tI);
				if (trace.hasData() == false) continue;
				FloatArrayWrapper data = trace.data();
				
				if (absBuffer == null) absBuffer = new float[data.length()];
				if (absBuffer.length != data.length()) absBuffer = new float[data.length()];
				if (averageBuffer == null) averageBuffer = new float[data.length()];
				if (averageBuffer.length != data.length()) averageBuffer = new float[data.length()];
				data.copyToArray(absBuffer);
				
				// The window is converted to samples through the sample interval, e.g. 50 / 0.5 =
				// 100 samples, with a floor of 2.
				int windowLength = (int)(windowSeconds/data.getSampleInterval());
				windowLength = Math.max(2, windowLength);			
				
				int extent2 = windowLength*2;
				// Zeroing the first two windows means sum stays 0 for i from windowLength to
				// extent2-1, so those samples get the 0.2 floor; with 100 samples these are
				// indices 100 to 199.
				for (int i=0; i<extent2; i++)
					averageBuffer[i] = 0.0f;
				
				// samples before extent2 stay zeroed
				for (int i=extent2; i<absBuffer.length; i++)
					averageBuffer[i] = Math.abs(absBuffer[i]);			
				
				double sum = 0.0;			
				// The tiny starting value keeps sum/total from dividing by zero while the leading
				// entries are zero.
				double total = 1.0e-40;
				// Primes the window sum over the first windowLength entries; samples in this range
				// are never scaled.
				for (int i=0; i<windowLength; i++)
				{
					sum += averageBuffer[i];
					total += averageBuffer[i];
				}
				
				// Each step drops the oldest entry and adds the newest to the window sum, while
				// total keeps growing over every entry seen so far.
				for (int i=windowLength; i<absBuffer.length; i++)
				{
					sum -= averageBuffer[i-windowLength];
					sum += averageBuffer[i];
					total += averageBuffer[i];
					
					// E.g. window sum 30 against total 120 gives 0.25, which order 2 turns into
					// 0.0625, raised to 0.2; a window sum of 60 gives 0.5, then 0.25, kept as is.
					double factor = sum/total;
					factor = Math.pow(factor, order);
					factor = Math.max(factor, 0.2);
					absBuffer[i] *= (float)factor;
				}
				
				// The scaled samples go back into the trace itself, so the output is the same
				// ensemble changed in place.
				data.insertArray(absBuffer, absBuffer.length);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			// On failure the exception is recorded and its message becomes the status, so one bad
			// trace stops the rest.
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
			// Valid only once work has stored an input ensemble.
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
			if (outputIndex == 0)
			{
				return STRINGS[5];
			}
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
			// Returns the ensemble that work rewrote, not a copy.
			if (outputIndex == 0)
				return inputEnsemble;
			return null;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
}
