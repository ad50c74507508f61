/*
 * Steps through the ensembles of a Segy file keyed on one header word. setSegy and setHeader
 * choose the file and the header, and both call reset. hasMoreEnsembles decides from the file
 * state and the current trace index whether reading can go on, and nextEnsemble throws once
 * nothing is left. The trace indices and the cached header value use -9999 to mean unset, and
 * failures are recorded with ExceptionMonitor.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;

public class SegyReadSegment
{
	protected boolean		atStart			= true;
	protected Segy			segyFile		= null;
	/**
	 * reset puts both trace indices back to this -9999 marker.
	 */
	protected int			lastTraceIndex	= -9999;
	protected int			traceIndex		= -9999;
	protected int			headerWord		= -9999;
	protected int			cachedHeaderValue	= -9999;
	protected DataType		headerType		= DataType.Int;
	protected DataType		outputType		= DataType.Int;

	private static final String errorMessage;

	// Decodes the stored error message
	static
	{
		// Each character is XORed with seed ^ mask, with the mask chosen by position modulo 7.
		char[] work = "".toCharArray();
		int seed = 123;
		for (int k = 0; k < work.length; k++)
		{
			int mask;
			switch (k % 7)
			{
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 41;
					break;
				case 2:
					mask = 42;
					break;
				case 3:
					mask = 85;
					break;
				case 4:
					mask = 6;
					break;
				case 5:
					mask = 102;
					break;
				default:
					mask = 61;
					break;
			}
			work[k] = (char) (work[k] ^ (seed ^ mask));
		}

		errorMessage = new String(work).intern();
	}


	// **************************************************************
	// *** Throws if no more ensembles are available ****************
	// *** Otherwise returns NULL ***********************************
	// **************************************************************
	public Ensemble nextEnsemble() throws Exception
	{
		// The inner catch rethrows unchanged, so the outer catch records each exception with
		// ExceptionMonitor exactly once before it reaches the caller.
		try
		{
			try
			{
				if (!hasMoreEnsembles())
					throw new Exception(errorMessage);

				return null;
			}
			catch (Exception ex)
			{
				throw passThrough(ex);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ****************************************************
	// *** Check to see if more ensembles to be read from file
	// ***************************************************
	public boolean hasMoreEnsembles()
	{
		try
		{
			if (segyFile == null)
				return false;

			if (segyFile.isFileOK() == false)
				return false;

			if (segyFile.traceCount() < 1)
				return false;

			if (headerWord < 0)
				return false;

			// Before any trace has been read, the checks above are enough to show that there is
			// something to return.
			if (atStart)
				return true;

			// Otherwise there is more only if a later trace exists: with 10 traces, index 8 gives
			// true and index 9 gives false.
			if (traceIndex < segyFile.traceCount() - 1)
				return true;

			return false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	public void reset()
	{
		atStart = true;
		lastTraceIndex = -9999;
		traceIndex = -9999;
	}

	public void setHeader(int value, DataType type)
	{
		try
		{
			headerWord = value;
			headerType = type;
			// Clearing the cached value and resetting make the next read start over with the new
			// header.
			cachedHeaderValue = -9999;
			reset();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void setSegy(Segy segyFile)
	{
		try
		{
			this.segyFile = segyFile;
			reset();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public Segy segy()
	{
		return segyFile;
	}

	// Returns the given exception unchanged
	private static Exception passThrough(Exception xtream)
	{
		return xtream;
	}
}
