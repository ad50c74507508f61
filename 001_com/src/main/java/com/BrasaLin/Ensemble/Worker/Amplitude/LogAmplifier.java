/*
 * Rescales every trace of an ensemble in place with ArrayRenormalization.applyLogAmp and offers
 * that same ensemble as its single output. work reads a window length and a height from the
 * parameter map, converts the window into a sample count for each trace, and passes a reused
 * scratch buffer to the renormalizer before writing it back. Two sliders in an editor that is
 * built on first use store their values in the parameter map, and a broadcast then announces the
 * change. A static state held by RmsNormalizer, read once per call, can stop work before it
 * reaches the remaining traces.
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

public class LogAmplifier extends EnsembleWorker_Base implements IParameterWidgetListener
	{
	protected ArrayRenormalization renormalizer;
	protected Ensemble inputEnsemble;
	/**
	 * Scratch copy of one trace's samples, shared across traces and calls; it is reallocated only
	 * when a trace's length differs from the last one.
	 */
	protected float[] buffer;
	
	protected LinearLayoutWidget layout;
	protected SliderWidget cutoffSlider;
	protected SliderWidget offsetSlider;
	
	/**
	 * Filled once by the static block; title, category, description, id, parameter keys and output
	 * names are all taken from it by index.
	 */
	private static final String[] TEXT;
	
	static
		{
		String[] text = new String[14];
		int count = unpack(text, 0, "", 9, 82);
		unpack(text, count, "", 6, 84);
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
			// Every entry after the first is preceded by one char that holds its length; the first
			// entry's length comes from the caller.
			length = packed.charAt(pos);
			pos++;
			}
		}
	
	private static int mask(int position)
		{
		switch(position)
			{
			case 0: return 80;
			case 1: return 76;
			case 2: return 23;
			case 3: return 52;
			case 4: return 118;
			case 5: return 30;
			default: return 14;
			}
		}
	
	public LogAmplifier()
		{
		renormalizer = new ArrayRenormalization();
		inputEnsemble = null;
		buffer = null;
		try
			{
			title = TEXT[5];
			category = TEXT[4];
			description = TEXT[0];
			enabled = true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	@Override
	public String uniqueID(){return TEXT[13];}
	
	@Override
	public void handleParameterWidgetChanged(Object source) {try{getParametersFromWidget(); broadcast(this, TEXT[3]);}catch(Exception ex){ExceptionMonitor.add(ex);}}
	
	/**
	 * Returns without writing anything until editorWidget has created the sliders.
	 */
	@Override
	public void getParametersFromWidget() {try{if(layout == null)return; parameters.double_put(TEXT[8], offsetSlider.getDoubleValue()); parameters.double_put(TEXT[12], cutoffSlider.getDoubleValue());}catch(Exception ex){ExceptionMonitor.add(ex);}}
	
	@Override
	public boolean hasEditorWidget(){return true;}
	
	@Override
	public JComponent editorWidget() throws Exception
		{
		try
			{
			// The editor is created once, and later calls return the same instance so the sliders
			// keep their positions.
			if(layout != null)return layout;
			layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
		
			// The slider starts from the stored value, or 200 when none is stored, with a range of
			// 12 to 2000; the offset slider below falls back to 10 with a range of 0 to 100.
			cutoffSlider = new SliderWidget(this, null, TEXT[10], 0, parameters.double_get(TEXT[12], 200.0), 12.0, 2000.0);
			cutoffSlider.setRangeLocked(false);
			Tools_FontChanger.changeSizeOfFont(cutoffSlider, -1, null, true);
			
			offsetSlider = new SliderWidget(this, null, TEXT[11], 0, parameters.double_get(TEXT[8], 10.0), 0.0, 100.0);
			offsetSlider.setRangeLocked(false);
			Tools_FontChanger.changeSizeOfFont(offsetSlider, -1, null, true);
	
			layout.addComponent(cutoffSlider, 0);
			layout.addComponent(offsetSlider, 0);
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
		// processing stops when the shared state is set
		int state = RmsNormalizer.getState();
		try
			{
			inputEnsemble = input;
			
			
			double window_length = parameters.double_get(TEXT[2], 200.0);
			// The height defaults to 1.0 when the parameter map has no value for it.
			float height = (float)parameters.double_get(TEXT[6], 1.0);
			
			// A height of 1.0 gives m = 0.01, and a height of 50 gives 0.5.
			double m = height * 0.01;
			
			// A window shorter than 4 in either sign ends the call as failed before any trace is
			// touched.
			if(Math.abs(window_length) < 4.0)
				{
				workSucceeded = false;
				statusMessage = TEXT[9];
				return;
				}
			
			for(int traceIndex=0; traceIndex<input.traceCount(); traceIndex++)
				{
				EnsembleTrace trace = input.trace(traceIndex);
				// state is read once before the loop, so a change made during the loop is seen
				// only on the next call.
				if(state != 0)
					return;	
				
				if(!trace.hasData())
					continue;
				
				FloatArrayWrapper data = trace.data();
				// The buffer is reused whenever the trace length matches, which avoids an
				// allocation per trace.
				if(buffer == null)
					buffer = new float[data.length()];
				if(buffer.length != data.length())
					buffer = new float[data.length()];
				data.copyToArray(buffer);
				
				// The division is truncated: a window of 200 with a sample interval of 4 gives 50
				// samples, and with an interval of 3 it gives 66.
				int sample_offset = (int)(window_length / data.getSampleInterval());
				renormalizer.applyLogAmp(buffer, m, sample_offset);
				data.insertArray(buffer, buffer.length);
				}
			}
		catch(Exception ex)
			{
			// Errors are recorded and reported through workSucceeded and statusMessage instead of
			// being thrown; traces processed before the error keep their new values.
			ExceptionMonitor.add(ex);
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
			// Output 0 becomes valid once work has stored an input, and output returns that same
			// ensemble because the processing happens in place.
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
		return TEXT[1];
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
