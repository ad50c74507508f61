/*
 * Recomputes azimuth and offset headers for an ensemble and keeps it as this worker's single
 * output. It reports failure through workSucceeded and statusMessage. work reads the static
 * context array held by GeometryOptimizer before doing anything, and afterwards installs a fresh
 * five-slot flag array on RefractionSession when that array was null.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JComponent;

public class GeometryWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{
	// Input/Output Ensemble
	protected Ensemble ensemble;

	private static final String[] STRINGS;

	/**
	 * Builds the string table read by the constructor, the output names and the failure message.
	 */
	static
	{
		String[] strings = new String[8];
		int count = decode("", 30, 85, strings, 0);
		decode("", 5, 118, strings, count);
		STRINGS = strings;
	}

	// Unpacks length-prefixed, masked chunks into the string table
	private static int decode(String packed, int firstLength, int key, String[] out, int index)
	{
		int length = packed.length();
		int chunkLength = firstLength;
		int pos = -1;
		if (length == 0) return index;
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				int mask;
				switch (n % 7)
				{
					case 0:
						mask = 63;
						break;
					case 1:
						mask = 9;
						break;
					case 2:
						mask = 17;
						break;
					case 3:
						mask = 28;
						break;
					case 4:
						mask = 42;
						break;
					case 5:
						mask = 111;
						break;
					default:
						mask = 70;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			out[index++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length)
			{
				return index;
			}
			chunkLength = packed.charAt(pos);
		}
	}
	
	// Constructor
	public GeometryWorker()
	{
		ensemble = null;
		try
		{
			title = STRINGS[7];
			category = STRINGS[2];
			description = STRINGS[3];
			enabled = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID()
	{
		return STRINGS[1];
	}

	/**
	 * Always logs and rethrows, matching hasEditorWidget returning false.
	 */
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			throw new Exception(STRINGS[5]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	@Override
	public void handleParameterWidgetChanged(Object o)
	{
	}

	@Override
	public void reloadEditorWidgetFromParams()
	{
	}

	@Override
	public boolean hasEditorWidget()
	{
		return false;
	}

	@Override
	public void getParametersFromWidget()
	{
	}

	@Override
	public int outputCount()
	{
		return 1;
	}

	@Override
	public boolean outputValid(int index) throws Exception
	{
		// Output 0 is valid as soon as work has stored the ensemble, whether or not the offset
		// computation succeeded.
		if (index != 0) return false;
		return ensemble != null;
	}

	@Override
	public String outputName(int index) throws Exception
	{
		return (index == 0)? STRINGS[4] : STRINGS[6];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		return (index == 0)? ensemble : null;
	}

	@Override
	protected void work(Ensemble ensemble_) throws Exception
	{
		// Captured before the try so the null check at the end sees the value from before this
		// run.
		RefractionSession[] contexts = GeometryOptimizer.getContexts();
		try
		{
			ensemble = ensemble_;
			
			boolean makeOffsets = Tools_Ensemble.computeAzimuthAndOffset(ensemble_);
			// Only failure is recorded here; on success workSucceeded keeps its previous value.
			if (!makeOffsets)
			{
				workSucceeded = false;
				statusMessage = STRINGS[0];
			}			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			workSucceeded = false;
			statusMessage = ex.getMessage();
		}
		// Runs after both success and caught failure.
		if (contexts == null) RefractionSession.setFlags(new int[5]);
	}
}
