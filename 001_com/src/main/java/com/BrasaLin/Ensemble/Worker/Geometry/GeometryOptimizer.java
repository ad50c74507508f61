/*
 * Moves one x/y position pair in every trace header to find the point that maximises a
 * distance-weighted sum of a per-trace value, then records that point on the ensemble. work picks
 * the header indices by ensemble type, scores the starting position and runs six coarse-to-fine
 * grid passes around the best point so far. Each pass calls weightedValueAt for every candidate.
 * weightedValueAt writes the candidate into all trace headers and recomputes derived headers, so
 * the search leaves the last candidate in place, and work writes the starting position back
 * afterwards. The header indices and influenceRadius are shared fields that work must set before
 * any scoring.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JComponent;

public class GeometryOptimizer extends EnsembleWorker_Base implements IParameterWidgetListener
{
	// Input/Output Ensemble
	protected Ensemble ensemble;

	// Header metadata
	protected int xHeaderIndex;
	/**
	 * Together with xHeaderIndex, these indices are set only inside work for the current ensemble
	 * type and are then read by weightedValueAt, so scoring before work has run uses stale or zero
	 * indices.
	 */
	protected int yHeaderIndex;
	protected int sourceXHeaderIndex;
	protected int sourceYHeaderIndex;

	// Origin and optimisation parameters
	protected double originX;
	protected double originY;
	/**
	 * Centre of the current search grid; after each pass it jumps to the best candidate found so
	 * far.
	 */
	protected double currentX;
	protected double currentY;
	/**
	 * Within one run bestScore only rises, while initialScore keeps the score of the unmoved
	 * position.
	 */
	protected double bestScore;
	protected double initialScore;
	/**
	 * Both defaults are overwritten in work by the units branch, and gridStep is also shrunk in
	 * place during the search.
	 */
	protected double influenceRadius;
	protected double gridStep;
	protected String resultKey;
	
	protected float maxOffset;
	protected double minOffset;
	protected double maxDistance;

	private static RefractionSession[] contexts;

	private static final String[] STRINGS;

	/**
	 * Fills STRINGS before any instance exists; titles, messages, dictionary groups and keys are
	 * all read from it by index.
	 */
	static
	{
		String[] strings = new String[29];
		setContexts(new RefractionSession[4]);
		int count = decode("", 8, 107, strings, 0);
		decode("", 6, 44, strings, count);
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
						mask = 85;
						break;
					case 1:
						mask = 26;
						break;
					case 2:
						mask = 40;
						break;
					case 3:
						mask = 110;
						break;
					case 4:
						mask = 111;
						break;
					case 5:
						mask = 93;
						break;
					default:
						mask = 34;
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
			// The loop's pos++ then steps past this length character to the chunk start.
			chunkLength = packed.charAt(pos);
		}
	}

	/**
	 * Field defaults are placeholders: work resets influenceRadius and gridStep from the session
	 * units.
	 */
	public GeometryOptimizer()
	{
		ensemble = null;
		influenceRadius = 100.0;
		gridStep = 1000.0;
		resultKey = STRINGS[8];
		maxOffset = 30.0f;
		minOffset = 0.0;
		maxDistance = 3000.0;
		try
		{
			title = STRINGS[17];
			category = STRINGS[5];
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
		return STRINGS[22];
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			throw new Exception(STRINGS[9]);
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

	/**
	 * Returns false if an exception escapes work, otherwise whatever work left in workSucceeded.
	 */
	public boolean execute(Ensemble ens)
	{
		try
		{
			work(ens);
			return workSucceeded;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	protected void work(Ensemble ensemble_) throws Exception
	{
		try
		{
			// Cleared first so every early return below leaves a failed state and no stale origin.
			workSucceeded = false;
			ensemble_.originComputed = false;
			ensemble = ensemble_;

			if (ensemble.traceCount() < 1)
			{
				workSucceeded = false;
				statusMessage = STRINGS[13];
				return;
			}

			boolean makeOffsets = Tools_Ensemble.computeAzimuthAndOffset(ensemble);
			if (!makeOffsets)
			{
				workSucceeded = false;
				statusMessage = STRINGS[1];
				return;
			}

			float windowSize = 200.0f;
			Tools_Ensemble.computeEnergy(ensemble, STRINGS[19], windowSize);

			// Extract initial origin position
			int isShot = Tools_Ensemble.isShotEnsemble(ensemble);
			int isRec = Tools_Ensemble.isReceiverEnsemble(ensemble);

			// The two branches swap which dictionary group supplies the moved position and which
			// supplies the fixed reference position used for distances.
			if (isRec >= 0)
			{
				xHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[26], STRINGS[11]);
				yHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[26], STRINGS[0]);
				sourceXHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[28], STRINGS[18]);
				sourceYHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[28], STRINGS[2]);
			}
			else if (isShot >= 0)
			{
				sourceXHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[26], STRINGS[18]);
				sourceYHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[26], STRINGS[2]);
				xHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[28], STRINGS[18]);
				yHeaderIndex = ensemble.dictionary().getEntryIndex(STRINGS[28], STRINGS[2]);
			}
			else
			{
				workSucceeded = false;
				statusMessage = STRINGS[6];
				return;
			}

			// The starting point comes from the first trace only.
			originX = ensemble.trace(0).header().getDouble(xHeaderIndex);
			originY = ensemble.trace(0).header().getDouble(yHeaderIndex);
			currentX = originX;
			currentY = originY;

			// Initial score
			bestScore = weightedValueAt(ensemble, originX, originY);
			initialScore = bestScore;
			System.out.println(STRINGS[21] + Double.toString(bestScore));

			// Adjust parameters based on units
			RefractionSession session = RefractionSession.getInstance();
			double searchRadius = 5000.0;
			// Setting gridStep here means a repeated run starts from the full step, not the one
			// shrunk by the previous run.
			if (session.units_feet())
			{
				searchRadius = 6000.0;
				influenceRadius = 200.0;
				gridStep = 400.0;
			}
			else
			{
				searchRadius = 2000.0;
				influenceRadius = 10.0;
				gridStep = 100.0;
			}

			// Metric: 2000/100 + 0.5 = 20.5, truncated to 20, so 41 by 41 = 1681 candidates per
			// pass; feet: 6000/400 + 0.5 = 15.5 gives 15, so 31 by 31.
			int stepsPerSide = (int) (searchRadius / gridStep + 0.5);
			double bestX = currentX;
			double bestY = currentY;

			// Optimisation loop
			for (int iteration = 0; iteration < 6; iteration++)
			{
				for (int i = -stepsPerSide; i <= stepsPerSide; i++)
				{
					for (int j = -stepsPerSide; j <= stepsPerSide; j++)
					{
						double candidateX = currentX + (i * gridStep);
						double candidateY = currentY + (j * gridStep);

						double score = weightedValueAt(ensemble, candidateX, candidateY);
						// Strictly greater, so on a tie the earlier candidate or the current
						// centre is kept.
						if (score > bestScore)
						{
							bestScore = score;
							bestX = candidateX;
							bestY = candidateY;
						}
					}
				}
				System.out.println(String.format(STRINGS[16],
								iteration, (float) gridStep, (float) bestScore));
				currentX = bestX;
				currentY = bestY;
				gridStep *= 0.6;
			}

			// Offset and azimuth from the original to the optimised position
			double dx = currentX - originX;
			double dy = currentY - originY;
			// The 1e-6 term makes an unmoved result report about 0.001 instead of exactly zero;
			// atan2(0, 0) gives an azimuth of 0.
			double dist = Math.sqrt(dx * dx + dy * dy + 1e-6);
			double azimuth = Math.atan2(dy, dx);

			System.err.println(String.format(STRINGS[14], (float) dist));

			// Update trace headers
			for (int i = 0; i < ensemble_.traceCount(); i++)
			{
				EnsembleTrace trc = ensemble_.trace(i);
				try
				{
					trc.header().putDouble(xHeaderIndex, originX);
					trc.header().putDouble(yHeaderIndex, originY);
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			// Update ensemble metadata
			Tools_Ensemble.computeAzimuthAndOffset(ensemble_);
			ensemble_.originComputed = true;
			ensemble_.originAzimuth = azimuth;
			ensemble_.originOffset = dist;
			ensemble_.originX = currentX;
			ensemble_.originY = currentY;

			workSucceeded = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			workSucceeded = false;
			statusMessage = ex.getMessage();
		}
		if (RefractionSession.getFlags() != null) setContexts(new RefractionSession[4]);
	}

	// Distance-weighted sum of a per-trace value for a candidate position
	protected double weightedValueAt(Ensemble ens, double x, double y)
	{
		// Mutates the headers as a side effect: every trace gets (x, y) at the moved indices
		// before the value header is recomputed, so the returned score depends on that rewrite.
		try
		{
			// Update headers
			for (int i = 0; i < ens.traceCount(); i++)
			{
				EnsembleTrace trc = ens.trace(i);
				try
				{
					trc.header().putDouble(xHeaderIndex, x);
					trc.header().putDouble(yHeaderIndex, y);
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			Tools_Ensemble.computeAzimuthAndOffset(ens);
			RefractionSession.getInstance().headerTools().computeHeader(ens, resultKey, false);

			double totalWeight = 0.0;

			// Get header indices
			int valueIndex = ens.dictionary().addEntry(STRINGS[4], STRINGS[7], DataType.Double);
			ens.dictionary().getEntryIndex(STRINGS[25], resultKey);
			ens.dictionary().getEntryIndex(STRINGS[25], STRINGS[27]);
			int firstSkipFlagIndex = ens.dictionary().getEntryIndex(STRINGS[12], STRINGS[23]);
			int secondSkipFlagIndex = ens.dictionary().getEntryIndex(STRINGS[15], STRINGS[20]);
			int optionalEntryIndex = -9999;
			if (ens.dictionary().containsEntry(STRINGS[25], STRINGS[20]))
			{
				optionalEntryIndex = ens.dictionary().getEntryIndex(STRINGS[25], STRINGS[20]);
			}

			for (int i = 0; i < ens.traceCount(); i++)
			{
				EnsembleTrace trace = ens.trace(i);
				boolean skipTrace;
				try
				{
					// Dead, muted or hidden traces, or either flag header being set, contribute
					// nothing.
					skipTrace = trace.dead || trace.muted || trace.hidden || trace.header().getBool(firstSkipFlagIndex)
							|| trace.header().getBool(secondSkipFlagIndex);
				}
				catch (Exception e)
				{
					throw e;
				}

				if (!skipTrace)
				{
					// Compute distance from candidate origin to trace origin
					double dx = x - trace.header().getDouble(sourceXHeaderIndex);
					double dy = y - trace.header().getDouble(sourceYHeaderIndex);
					double distance = Math.sqrt(0.0001 + dx * dx + dy * dy);

					// Distance-based weighting
					double weight = influenceRadius / (influenceRadius + distance);

					// Add to weighted score
					double value = trace.header().getDouble(valueIndex);
					totalWeight += value * weight;
				}
			}

			return totalWeight;
		}
		catch (Exception ex)
		{
			// A failing evaluation scores 0.0 instead of aborting the search.
			ExceptionMonitor.add(ex);
			return 0.0;
		}
	}

	@Override
	public int outputCount()
	{
		return 1;
	}

	@Override
	public boolean outputValid(int index) throws Exception
	{
		// Only output 0 exists, and it is valid once work has stored an ensemble, even a failed
		// one.
		if (index != 0) return false;
		return ensemble != null;
	}

	@Override
	public String outputName(int index) throws Exception
	{
		return (index == 0)? STRINGS[10] : STRINGS[24];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		return (index == 0)? ensemble : null;
	}

	/**
	 * The static array is shared with GeometryWorker, which reads it through getContexts.
	 */
	public static void setContexts(RefractionSession[] o)
	{
		contexts = o;
	}

	public static RefractionSession[] getContexts()
	{
		return contexts;
	}
}
