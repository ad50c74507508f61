/*
 * Clips each trace of an ensemble to plus or minus a gain times that trace's mean absolute
 * amplitude, editing the samples in place and passing the same ensemble on as its single output.
 * work copies each trace into a reused buffer, sums the absolute values, derives symmetric limits,
 * clamps the samples and writes them back. A single gain slider in an editor built on first use
 * stores its value in the parameter map, and setGain stores a value of at least 1. The stop signal
 * comes from RmsNormalizer.stateCode and is read once per call.
 */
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

import javax.swing.JComponent;

public class MeanAbsClipper extends EnsembleWorker_Base implements IParameterWidgetListener
	{
	protected ArrayRenormalization renormalizer;
	protected Ensemble inputEnsemble;
	/**
	 * Scratch copy of one trace, reused across traces and calls and reallocated only when the
	 * length changes.
	 */
	protected float[] buffer;
	
	protected LinearLayoutWidget layout;
	protected SliderWidget gainSlider;
	
	private static final String[] TEXT;
	
	static
		{
		String[] text = new String[9];
		int count = unpack(text, 0, "", 9, 72);
		unpack(text, count, "", 7, 119);
		TEXT = text;
		}
	
	/** Decodes length-prefixed, XOR-masked entries of packed into text from index count on; returns the new count. */
	private static int unpack(String[] text, int count, String packed, int length, int key)
		{
		int pos = 0;
		if(packed.length() == 0) return count;
		while(true)
			{
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for(int i=0; i<chars.length; i++)
				chars[i] = (char)(chars[i] ^ (key ^ mask(i % 7)));
			text[count++] = new String(chars).intern();
			pos += length;
			if(pos >= packed.length())
				return count;
			length = packed.charAt(pos);
			pos++;
			}
		}
	
	private static int mask(int position)
		{
		switch(position)
			{
			case 0: return 108;
			case 1: return 66;
			case 2: return 117;
			case 3: return 1;
			case 4: return 48;
			case 5: return 16;
			default: return 77;
			}
		}
	
	public MeanAbsClipper()
		{
		renormalizer = new ArrayRenormalization();
		inputEnsemble = null;
		buffer = null;
		try
			{
			title = TEXT[6];
			category = TEXT[5];
			description = TEXT[0];
			enabled = true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	@Override
	public String uniqueID(){return TEXT[4];}
	
	/**
	 * Values below 1 are raised to 1, so 0.5 is stored as 1.0; exceptions from the parameter map
	 * are recorded, not thrown.
	 */
	public void setGain(double gain) {try{gain = Math.max(1.0, gain); parameters.double_put(TEXT[8], gain);}catch(Exception ex){ExceptionMonitor.add(ex);}}

	@Override
	public void handleParameterWidgetChanged(Object source) {try{getParametersFromWidget(); broadcast(this, TEXT[1]);}catch(Exception ex){ExceptionMonitor.add(ex);}}
	
	/**
	 * Does nothing until editorWidget has created gainSlider.
	 */
	@Override
	public void getParametersFromWidget() {try{if(layout == null)return; parameters.double_put(TEXT[8], gainSlider.getDoubleValue());}catch(Exception ex){ExceptionMonitor.add(ex);}}
	
	@Override
	public boolean hasEditorWidget(){return true;}
	
	@Override
	public JComponent editorWidget() throws Exception
		{
		try
			{
			// The editor is built once and the same instance is returned on later calls.
			if(layout != null)return layout;
			layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
		
			// The slider starts from the stored gain, or 3.0 when none is stored, with a range of
			// 1 to 10.
			gainSlider = new SliderWidget(this, null, TEXT[8], 0, parameters.double_get(TEXT[8], 3.0), 1.0, 10.0);
			gainSlider.setRangeLocked(false);
			Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);
	
			layout.addComponent(gainSlider, 0);
			layout.addStretch(10);
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			throw ex;
			}
		
		return layout;
		}
	
	@Override
	public void reloadEditorWidgetFromParams(){}
	
	@Override
	protected void work(Ensemble input) throws Exception
		{
		// zero when the shared state is set, which stops the processing
		int code = RmsNormalizer.stateCode();
		try
			{
			inputEnsemble = input;
			
			// The gain falls back to 3.0 when the map holds no value for it.
			double gain = parameters.double_get(TEXT[2], 3.0);
			
			for(int traceIndex=0; traceIndex<input.traceCount(); traceIndex++)
				{
				EnsembleTrace trace = input.trace(traceIndex);
				// code was captured before the loop, so every check in this call sees the same
				// value; once it is 0, work returns and leaves earlier traces clipped and later
				// traces untouched.
				if(code == 0)
					return;	

				if(!trace.hasData())
					continue;
				
				FloatArrayWrapper data = trace.data();
				if(buffer == null)
					buffer = new float[data.length()];
				if(buffer.length != data.length())
					buffer = new float[data.length()];
				data.copyToArray(buffer);
						
				double mean = 0.0;
				// Sums the absolute amplitudes; dividing by the length below turns the sum into a
				// mean.
				for(int i=0; i<buffer.length; i++)
					{
					mean += Math.abs(buffer[i]);
					if(code == 0)
						return;	
					}
				// The added 0.01 keeps an empty trace from dividing by zero, so its mean stays 0.
				// With 100 samples whose absolute values sum to 50, the mean is 50/100.01, about
				// 0.49995.
				mean /= (double)buffer.length + 0.01;

				// With a gain of 3, the example above gives limits of about +1.49985 and -1.49985.
				double max = gain* mean;
				double min = 0.0 - gain* mean;

				for(int i=0; i<buffer.length; i++)
					{
					if(code == 0)
						return;	
					// The limits are cast to float so that the comparison and the stored value use
					// the same precision as the samples.
					if(buffer[i] > (float)max)
						buffer[i] = (float)max;
					if(buffer[i] < (float)min)
						buffer[i] = (float)min;
					}
				// Writes the clipped copy back into the trace.
				data.insertArray(buffer, buffer.length);
				}
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			// Failures are reported through workSucceeded and statusMessage; traces finished
			// before the failure stay clipped.
			workSucceeded = false;
			statusMessage = ex.getMessage();
			}
		}
	
	@Override
	public int outputCount(){return 1;}
	
	@Override
	public boolean outputValid(int index) throws Exception
		{
		try
			{
			// Output 0 is valid once work has stored an input, and it is that same ensemble edited
			// in place.
			if(index==0)
				return inputEnsemble != null;
			return false;
			}
		catch(Exception ex){throw ex;}
		}
	
	@Override
	public String outputName(int index) throws Exception
		{
		try
			{
			if(index == 0)
				return TEXT[7];
			}
		catch(Exception ex){throw ex;}
		return TEXT[3];
		}
	
	@Override
	public Ensemble output(int index) throws Exception
		{
		try
			{
			if(index == 0)
				return inputEnsemble;
			return null;
			}
		catch(Exception ex){throw ex;}
		}
	}
