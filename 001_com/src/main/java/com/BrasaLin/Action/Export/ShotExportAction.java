/*
 * Exports shots from the refraction session's shot table to a text file. Each table row that
 * passes the optional polygon filter and is not flagged as skipped has its ensemble loaded into
 * one reused Ensemble. If applyDelayCorrection is set, that ensemble first has a header value per
 * trace rewritten by correctEnsemble. Then one shot line is written, followed by one line per
 * receiver trace with a positive value that also passes the filter. The public fields must be set
 * before execute runs, and every label, column name and header key comes from the STRINGS table
 * built once in the static initializer.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.DelayTime.DelayCurve;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ShotExportAction extends BaseAction
{
	/**
	 * Passed straight to FileWriter, so an existing file at this path is overwritten.
	 */
	public String outputPath;

	public boolean useFilter = false;
	/**
	 * Used only when useFilter is true and this is non-null, and then applied to both shot and
	 * receiver coordinates.
	 */
	public PolygonPaintable filter = null;

	public boolean applyDelayCorrection = false;
	/**
	 * These three values serve as the layer velocities of both delay curves and also as divisors
	 * of the direct terms in correctEnsemble.
	 */
	public double nearOffset = 3000;
	public double midOffset = 6000;
	public double farOffset = 8000;
	public double referenceLevel = -100;
	/**
	 * The second layer thickness is referenceLevel minus floorLevel, so the defaults give -100 -
	 * (-800) = 700.
	 */
	public double floorLevel = -800;

	/**
	 * Shared between correctEnsemble calls, where velocities are reset and thicknesses overwritten
	 * for every trace.
	 */
	protected DelayCurve delayCurveNear = new DelayCurve();
	protected DelayCurve delayCurveFar = new DelayCurve();

	/**
	 * Holds 29 entries, indexed by the constructor, correctEnsemble and execute.
	 */
	private static final String[] STRINGS;

	// decodes the string table from two encoded blocks of length-prefixed chunks
	static
	{
		String[] strings = new String[29];

		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int pos = -1;
		int chunkLength = 8;
		int key = 58;
		boolean secondBlock = false;

		// The condition only tests the current block's length, and the loop ends through the break
		// after the second block.
		while (length > 0)
		{
			pos++;
			// pos was just advanced past the length character, so the chunk starts right after it.
			char[] chrs = encoded.substring(pos, pos + chunkLength).toCharArray();
			int len = chrs.length;

			for (int i = 0; len > i; i++)
			{
				// Each character is XORed with the block key and with one of seven position
				// constants chosen by i % 7.
				switch (i % 7)
				{
					case 0:
						chrs[i] = (char)(chrs[i] ^ key ^ 67);
						break;
					case 1:
						chrs[i] = (char)(chrs[i] ^ key ^ 64);
						break;
					case 2:
						chrs[i] = (char)(chrs[i] ^ key ^ 97);
						break;
					case 3:
						chrs[i] = (char)(chrs[i] ^ key ^ 63);
						break;
					case 4:
						chrs[i] = (char)(chrs[i] ^ key ^ 95);
						break;
					case 5:
						chrs[i] = (char)(chrs[i] ^ key ^ 28);
						break;
					default:
						chrs[i] = (char)(chrs[i] ^ key ^ 4);
						break;
				}
			}

			strings[count++] = new String(chrs).intern();
			// pos now sits on the next length-prefix character, whose char code becomes the next
			// chunk length.
			pos += chunkLength;
			if (pos < length)
			{
				chunkLength = encoded.charAt(pos);
				continue;
			}

			if (secondBlock)
				break;

			// The second block restarts with its own first chunk length and key.
			secondBlock = true;
			encoded = "";
			length = encoded.length();
			pos = -1;
			chunkLength = 10;
			key = 11;
		}

		STRINGS = strings;
	}

	public ShotExportAction()
	{
		modified = true;
		actionName = STRINGS[14];
		complete = false;
		// Sets fields inherited from BaseAction.
		bufferSize = 512;
	}

	@Override
	protected void afterLoad()
	{
	}

	protected void correctEnsemble(Ensemble ensemble)
	{
		try
		{
			delayCurveNear.layerCount = 2;
			delayCurveNear.layerVelocities[0] = nearOffset;
			delayCurveNear.layerVelocities[1] = midOffset;
			delayCurveNear.layerVelocities[2] = farOffset;

			delayCurveFar.layerCount = 2;
			delayCurveFar.layerVelocities[0] = nearOffset;
			delayCurveFar.layerVelocities[1] = midOffset;
			delayCurveFar.layerVelocities[2] = farOffset;

			ensemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[6]);
			int farElevationIndex = ensemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[5]);
			ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[6]);
			int nearElevationIndex = ensemble.dictionary().getEntryIndex(STRINGS[25], STRINGS[5]);
			int resultIndex = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[0]);
			int levelIndex = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[26]);

			for (int i = 0; i < ensemble.traceCount(); i++)
			{
				Column_Abstract header = ensemble.trace(i).header();
				float relativeElevation = (float)header.getDouble(levelIndex);

				// For example, an elevation of 50 with the default referenceLevel gives a
				// first-layer thickness of 150.
				delayCurveNear.layerThicknesses[0] = header.getDouble(nearElevationIndex) - referenceLevel;
				delayCurveNear.layerThicknesses[1] = referenceLevel - floorLevel;
				// Delay times for layers one and two, narrowed to float along with the other
				// curve's delays.
				float pclNear = (float)delayCurveNear.delayTime(1);
				float pclFar = (float)delayCurveNear.delayTime(2);

				delayCurveFar.layerThicknesses[0] = header.getDouble(farElevationIndex) - referenceLevel;
				delayCurveFar.layerThicknesses[1] = referenceLevel - floorLevel;
				float frfNear = (float)delayCurveFar.delayTime(1);
				float frfFar = (float)delayCurveFar.delayTime(2);

				// Three candidate times are computed and the smallest is kept; for example, a
				// level of 600 with nearOffset 3000 gives r1 = 200, and with midOffset 6000 the
				// second candidate is 100 plus both near-layer delays.
				float r1 = (1000f * relativeElevation) / (float)nearOffset;
				float r2 = (1000f * relativeElevation) / (float)midOffset + pclNear + frfNear;
				r1 = Math.min(r1, r2);
				r2 = (1000f * relativeElevation) / (float)farOffset + pclFar + frfFar;
				r1 = Math.min(r1, r2);

				// The header is changed in place, so the ensemble that execute writes afterwards
				// carries this value.
				header.putFloat(resultIndex, r1);
			}
		}
		catch (Exception ex)
		{
			// An exception stops the loop, leaving later traces uncorrected, and is reported
			// without rethrowing.
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		try
		{
			parameters.string_get(STRINGS[15], STRINGS[20]);

			RefractionSession session = RefractionSession.getInstance();
			Table_Abstract table = session.shotTable();

			int indexShot = table.column_indexOfColumn(STRINGS[7]);
			int indexSkip = table.column_indexOfColumn(STRINGS[8]);
			int indexX = table.column_indexOfColumn(STRINGS[4]);
			int indexY = table.column_indexOfColumn(STRINGS[12]);
			int indexOther = table.column_indexOfColumn(STRINGS[1]);

			// -9999 marks an absent optional column, and a placeholder label is written in its
			// place.
			int indexFirstOptional = -9999;
			int indexSecondOptional = -9999;
			if (table.column_exists(STRINGS[27]))
				indexFirstOptional = table.column_indexOfColumn(STRINGS[24]);

			if (table.column_exists(STRINGS[9]))
				indexSecondOptional = table.column_indexOfColumn(STRINGS[11]);

			double parX = 0.0;
			double parY = 0.0;

			Ensemble ensemble = new Ensemble();
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));

			for (int i = 0; i < table.row_count(); i++)
			{
				double shotX = table.getDouble(i, indexX);
				double shotY = table.getDouble(i, indexY);

				boolean match = true;
				if (useFilter && filter != null)
					match = filter.containsPoint(shotX, shotY);

				// A row is exported only when it passes the filter and its skip flag is false.
				if (match && !table.getBool(i, indexSkip))
				{
					int shotID = table.getInt(i, indexShot);
					// One Ensemble is cleared and refilled for every shot rather than allocated
					// anew.
					ensemble.clearTraces(false);
					session.ensemble_Shot(ensemble, shotID, false);

					if (applyDelayCorrection)
						correctEnsemble(ensemble);

					// write shot
					writer.write(STRINGS[2]);
					// Every field is followed by a space, so each line ends with a trailing space.
					writer.write(Integer.toString(shotID) + " ");
					writer.write(table.getString(i, indexX) + " ");
					writer.write(table.getString(i, indexY) + " ");
					writer.write(table.getString(i, indexOther) + " ");
					if (indexFirstOptional >= 0)
					{
						writer.write(table.getString(i, indexFirstOptional) + " ");
					}
					else
					{
						writer.write(STRINGS[19]);
					}
					if (indexSecondOptional >= 0)
					{
						writer.write(table.getString(i, indexSecondOptional) + " ");
					}
					else
					{
						writer.write(STRINGS[3]);
					}
					writer.newLine();

					// dictionary
					ensemble.dictionary().getEntryIndex(STRINGS[16], STRINGS[6]);
					// Indices are resolved after each shot is loaded, from that shot's own
					// dictionary.
					int indexTraceId = ensemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[17]);
					int indexReceiverX = ensemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[23]);
					int indexReceiverY = ensemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[28]);
					int indexReceiverOther = ensemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[5]);
					int indexTraceValue = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[13]);

					// receivers
					for (int t = 0; t < ensemble.traceCount(); t++)
					{
						EnsembleTrace trace = ensemble.trace(t);
						float traceValue = trace.header().getFloat(indexTraceValue);

						double receiverX = trace.header().getDouble(indexReceiverX);
						double receiverY = trace.header().getFloat(indexReceiverY);

						match = true;
						if (useFilter && filter != null)
							match = filter.containsPoint(receiverX, receiverY);

						// Traces whose value is zero or negative are dropped even when inside the
						// filter.
						if (match && traceValue > 0.0f)
						{
							writer.write(STRINGS[21]);
							int traceId = trace.header().getInt(indexTraceId);
							writer.write(Integer.toString(traceId) + " ");
							writer.write(trace.header().getString(indexReceiverX) + " ");
							writer.write(trace.header().getString(indexReceiverY) + " ");
							writer.write(trace.header().getString(indexReceiverOther) + " ");
							writer.write(trace.header().getString(indexTraceValue) + " ");
							writer.newLine();
						}
					}
				}

				// For example, row 50 of 200 reports 25.0, and the last row reports just under
				// 100.
				monitor.setPercentDone(100.0 * i / table.row_count());
				// Setting i far past the row count ends the loop after the current row.
				if (started)
					i = 100000000;
			}

			writer.close();
			return true;
		}
		catch (Exception ex)
		{
			// On failure the exception is recorded, its message and the failed flag are stored for
			// the caller, and false is returned.
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
	}
}
