/*
 * Applies ArrayRenormalization.rms to each trace of an ensemble in place, with no parameters and
 * no editor, and passes the same ensemble on as its single output. It also owns a static int state
 * that this class and LogAmplifier and MeanAbsClipper read at the start of work; a non-zero value
 * makes them return before changing any further trace. setState writes the state, getState reads
 * it, and stateCode turns it into a flag where 0 means stop.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JComponent;

public class RmsNormalizer extends EnsembleWorker_Base implements IParameterWidgetListener
	{
	protected ArrayRenormalization renormalizer;
	protected Ensemble inputEnsemble;
	protected float[] buffer;
	
	/**
	 * Shared by all instances and by the sibling workers; 0 lets processing run.
	 */
	private static int state = 0;
	
	private static final String[] TEXT;
	
	static
		{
		String[] text = new String[6];
		int count = unpack(text, 0, "", 5, 69);
		unpack(text, count, "", 7, 122);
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
			case 0: return 123;
			case 1: return 79;
			case 2: return 15;
			case 3: return 56;
			case 4: return 14;
			case 5: return 93;
			default: return 77;
			}
		}
	
	public RmsNormalizer()
		{
		renormalizer = new ArrayRenormalization();
		inputEnsemble = null;
		buffer = null;
		try
			{
			title = TEXT[1];
			category = TEXT[2];
			description = TEXT[3];
			enabled = true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	@Override
	public String uniqueID(){return TEXT[5];}
	
	/**
	 * With no editor and no parameters, these listener and widget hooks do nothing, and
	 * editorWidget returns null.
	 */
	@Override
	public void handleParameterWidgetChanged(Object source){}
	@Override
	public void getParametersFromWidget() {}
	@Override
	public boolean hasEditorWidget(){return false;}
	@Override
	public JComponent editorWidget() throws Exception{return null;}
	@Override
	public void reloadEditorWidgetFromParams(){}
	
	@Override
	protected void work(Ensemble input) throws Exception
		{
		// processing stops when the shared state is set
		int currentState = getState();
		try
			{
			inputEnsemble = input;
			
			// The loop ends through the return at its top once every trace is done, or through the
			// state check.
			int traceIndex = 0;
			do
				{
				if(traceIndex >= input.traceCount())
					return;
				
				EnsembleTrace trace = input.trace(traceIndex);
				if(currentState != 0)
					return;	
				
				// Traces without data are skipped, but traceIndex still advances below, so the
				// loop cannot stall on them.
				if(trace.hasData())
					{
					FloatArrayWrapper data = trace.data();
					// The buffer is reused across traces of equal length and reallocated only when
					// the length changes.
					if(buffer == null)
						buffer = new float[data.length()];
					if(buffer.length != data.length())
						buffer = new float[data.length()];
					data.copyToArray(buffer);
					
					// rms works on the copy in buffer, and insertArray then writes the result back
					// into the trace.
					renormalizer.rms(buffer);
					
					data.insertArray(buffer, buffer.length);
					}
				traceIndex++;
				}
			while(currentState == 0);
			RefractionSession.prepare(new int[2]);
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			// Errors are recorded and reported through workSucceeded and statusMessage; traces
			// normalized before the error keep their new values.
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
			// Output 0 is valid once work has stored an input, and output returns that ensemble
			// edited in place.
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
				return TEXT[4];
			}
		catch(Exception ex){throw ex;}
		return TEXT[0];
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
	
	/**
	 * Takes effect at the start of each worker's next work call; calls already running keep the
	 * value they read.
	 */
	public static void setState(int value) {state = value;}
	
	public static int getState() {return state;}
	
	/** Returns 0x2e while the state is unset, 0 otherwise. */
	public static int stateCode() {return getState() == 0 ? 0x2e:0x00;}
	}
