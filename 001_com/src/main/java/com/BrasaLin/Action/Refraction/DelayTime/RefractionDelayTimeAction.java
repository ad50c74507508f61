/*
 * Refines paired shot-side and guard-side delay models against a shared trace table over repeated
 * passes. Each pass reads every row, weights it by how far its observed delay misses the model
 * prediction, and accumulates sums into both models before they solve. Each layer's values then go
 * through one shared binning grid to be smoothed. Per-layer velocity clamps and the smoothing step
 * come from the public fields, and the final mean error is written to the session history.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModes;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.Hashtable;

public class RefractionDelayTimeAction extends BaseAction {
	/**
	 * When true, each layer's smoothing step is derived from its layer distance and the inline bin
	 * size instead of from binCount.
	 */
	public boolean useInline;
	/**
	 * Recomputed at the start of execute from maxDistance and the crossline bin size, so the value
	 * set in the constructor is overwritten.
	 */
	public int binCount;
	public double maxDistance;
	public float lineWidth;
	/**
	 * When true, fixedDelayLimit replaces the adaptive error scale at the start of every
	 * iteration.
	 */
	public boolean useFixedDelayLimit;
	public double fixedDelayLimit;
	/**
	 * The three tables are keyed by layer number; a layer's velocities are clamped to its bounds
	 * only when its enabled flag is true.
	 */
	public Hashtable<Integer,Boolean> enabledLayers;
	public Hashtable<Integer,Double> layerLowerBounds;
	public Hashtable<Integer,Double> layerUpperBounds;
	private static final String[] constantStrings;

	// Decodes the XOR-encoded constant strings in chunks of variable length
	static {
		// Each chunk's length is read from the character just before it, so every chunk advances
		// position past its body to the next length character.
		String[] decoded = new String[10];
		int index = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0017';
		int position = -1;
		outer: while (true) {
			if (encodedLength == 0) { constantStrings = decoded; break outer; }
			int key = 39;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while (true) {
					if (charCount <= charIndex) {
						String value = new String(chars).intern();
						switch (pass) {
							case 0:
								decoded[index++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								constantStrings = decoded;
								break outer;
							default:
								decoded[index++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u0012';
								position = -1;
								break;
						}
						key = 28;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 34;
							break;
						case 1:
							mask = 66;
							break;
						case 2:
							mask = 76;
							break;
						case 3:
							mask = 124;
							break;
						case 4:
							mask = 82;
							break;
						case 5:
							mask = 17;
							break;
						default:
							mask = 8;
							break;
					}
					// Each character is XORed with the chunk's key combined with one of seven
					// masks picked by character index modulo 7.
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}

	public RefractionDelayTimeAction() {
		useInline = true;
		binCount = 1;
		maxDistance = 1000;
		lineWidth = 30;
		useFixedDelayLimit = false;
		fixedDelayLimit = 200;
		enabledLayers = new Hashtable<Integer,Boolean>();
		layerLowerBounds = new Hashtable<Integer,Double>();
		layerUpperBounds = new Hashtable<Integer,Double>();

		modified = true;
		actionName = constantStrings[6];
		complete = true;
		bufferSize = 512;
		enabled = false;
		cancelled = true;

		// Seeds layers 1 to 9 so the lookups in execute find an entry for each of those layers;
		// every layer starts with clamping disabled.
		for (int layer = 1; layer <= 9; layer++) {
			enabledLayers.put(layer, false);
			layerLowerBounds.put(layer, 11.0);
			layerUpperBounds.put(layer, 111111.0);
		}
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			RefractionSession session = RefractionSession.getInstance();
			TraceTable_Huge traceTable = DelayTimeState.traceTable;

			// The iteration count is clamped to the range 1 to 10.
			int iterations = parameters.int_get(constantStrings[1], 1);
			iterations = Math.max(iterations, 1);
			iterations = Math.min(iterations, 10);
			boolean shotPlusOffsetEqualsColumn = parameters.bool_get(constantStrings[3], false);
			boolean guardPlusOffsetEqualsLine = parameters.bool_get(constantStrings[5], false);
			parameters.bool_get(constantStrings[2], false);
			// Adding 0.1 keeps the divisor nonzero when the bin size is 0; for example, 1000 / (25
			// + 0.1) gives 39 bins, which is then clamped to 1 to 300.
			binCount = (int) (maxDistance / (0.1 + DelayTimeState.binGrid.crosslineBinSize()));
			binCount = Math.max(binCount, 1);
			binCount = Math.min(binCount, 300);

			float maximumErrorTolerance = 20;
			float minimumErrorTolerance = 5;
			float errorToleranceIncrement = (maximumErrorTolerance - minimumErrorTolerance) / (1 - iterations);
			float errorTolerance = maximumErrorTolerance - errorToleranceIncrement;

			// This is the total number of row visits across all iterations and serves as the
			// denominator for the progress percentage.
			double percentOfTraceTableProcessed = 1.0 * iterations * traceTable.rowCount();
			double percentComplete = 0;

			// This is the error scale used by the row weights; it starts at 100, is replaced after
			// each pass by a value derived from the mean error, and is overridden when a fixed
			// limit is enabled.
			float sumErrors = 100;
			float meanError = 0;

			DelayTimeState.guardModel.setApplied(false);
			DelayTimeState.shotModel.setApplied(false);

			for (int iteration = 1; iteration <= iterations; iteration++) {
				DelayTimeModes.UpholeMethod upholeMethod = session.getUpholeMethod();
				DelayTimeState.shotModel.setUpholeMethod(upholeMethod);
				DelayTimeState.shotModel.setDelayOption(session.getAnalysisMethod());
				DelayTimeState.guardModel.setDelayOption(session.getAnalysisMethod());
				monitor.setMessage_Level1(String.format(constantStrings[8], iteration, iterations));
				// The tiny starting count keeps the mean-error divisions finite when no row
				// qualifies, so the mean then reads 0.
				double numberValues = 1e-10;
				double sumAbsErrors = 0;

				DelayTimeState.guardModel.setApplied(false);
				DelayTimeState.shotModel.setApplied(false);

				if (useFixedDelayLimit)
					sumErrors = (float) fixedDelayLimit;
				for (long t = 0; t < traceTable.rowCount(); t++) {
					percentComplete++;

					float offset = traceTable.getFloat(t, DelayTimeState.offsetColumn);
					float guardPlusOffset = traceTable.getFloat(t, DelayTimeState.guardPlusOffsetColumn);
					float delayTime = traceTable.getFloat(t, DelayTimeState.delayTimeColumn);
					int layer = traceTable.getInt(t, DelayTimeState.layerColumn);
					boolean excluded = traceTable.getInt(t, DelayTimeState.excludedColumn) != 0;

					// Only rows that are not excluded, whose layer lies between 1 and layerCount,
					// and whose delay lies in [1, 6000) feed the models or the error statistics.
					if ((!excluded) && (layer >= 1) && (layer <= DelayTimeState.layerCount) && (delayTime < 6000)
							&& (delayTime >= 1)) {
						int shotStation = traceTable.getInt(t, DelayTimeState.shotStationColumn);
						int guardStation = traceTable.getInt(t, DelayTimeState.guardStationColumn);
						float shotVelocity = DelayTimeState.shotModel.velocityAt(layer, shotStation);
						float guardVelocity = DelayTimeState.guardModel.velocityAt(layer, guardStation);
						float meanVelocity = 0.5F * (shotVelocity + guardVelocity);

						// This is the time to cross the offset at the mean of the two stations'
						// velocities; an offset of 2000 at velocity 2000 gives 1000.
						float theoreticalDelayTime = 1000.0F * offset / meanVelocity;
						float shotDelay = DelayTimeState.shotModel.delayAt(layer, shotStation, guardPlusOffset,
								shotPlusOffsetEqualsColumn, guardPlusOffsetEqualsLine);
						// Negative model delays are floored at 0 before they are compared with the
						// observed delay.
						shotDelay = Math.max(shotDelay, 0.0F);
						float guardDelay = DelayTimeState.guardModel.delayAt(layer, guardStation, guardPlusOffset,
								shotPlusOffsetEqualsColumn, guardPlusOffsetEqualsLine);
						guardDelay = Math.max(guardDelay, 0.0F);
						float shotTraceTableCorrection = DelayTimeState.shotModel.traceTableCorrections[shotStation][layer];
						float shotTheoreticalCorrection = DelayTimeState.shotModel.theoreticalCorrections[shotStation][layer];
						float guardTheoreticalCorrection = DelayTimeState.guardModel.theoreticalCorrections[guardStation][layer];
						// The station corrections are applied to the observed delay before the
						// residual is formed, so both the residual and the accumulated shift use
						// the corrected value.
						delayTime += shotTraceTableCorrection + shotTheoreticalCorrection + guardTheoreticalCorrection;

						// The residual is the corrected observed delay minus both station delays
						// and the theoretical time.
						float traveltimeError = Math.abs((delayTime - guardDelay) - shotDelay - theoreticalDelayTime);
						// The squared ratio shrinks outliers relative to the error scale; with a
						// scale of 100, an error of 0 gives weight 1 and an error of 100 gives
						// 0.25.
						float weight = sumErrors / (sumErrors + traveltimeError);
						weight *= weight;

						float delayTimeComputedFromModel = delayTime - shotDelay - guardDelay;

						// Rows whose delay left after removing the model delays is 20 or less
						// still count toward the mean error but add nothing to the model sums.
						if (delayTimeComputedFromModel > 20) {
							// The shift is scaled by 0.001; a theoretical time of 1000 against a
							// remaining delay of 980 gives 0.02.
							float shift = 0.001F * (theoreticalDelayTime - delayTimeComputedFromModel);
							// The same weighted sums go to the shot model at the shot station and
							// to the guard model at the guard station, both indexed by layer.
							DelayTimeState.shotModel.weightedShiftSums[shotStation][layer] += weight * shift;
							DelayTimeState.shotModel.weightedOffsetShiftSums[shotStation][layer] += (weight * offset) * shift;
							DelayTimeState.shotModel.weightedOffsetSquareSums[shotStation][layer] += weight * offset * offset;
							DelayTimeState.shotModel.weightedOffsetSums[shotStation][layer] += weight * offset;
							DelayTimeState.shotModel.weightSums[shotStation][layer] += weight;
							DelayTimeState.shotModel.errorSums[shotStation][layer] += traveltimeError;
							DelayTimeState.shotModel.counts[shotStation][layer] += 1;

							DelayTimeState.guardModel.weightedShiftSums[guardStation][layer] += weight * shift;
							DelayTimeState.guardModel.weightedOffsetShiftSums[guardStation][layer] += (weight * offset) * shift;
							DelayTimeState.guardModel.weightedOffsetSquareSums[guardStation][layer] += weight * offset * offset;
							DelayTimeState.guardModel.weightedOffsetSums[guardStation][layer] += weight * offset;
							DelayTimeState.guardModel.weightSums[guardStation][layer] += weight;
							DelayTimeState.guardModel.errorSums[guardStation][layer] += traveltimeError;
							DelayTimeState.guardModel.counts[guardStation][layer] += 1;
						}

						numberValues++;
						sumAbsErrors += traveltimeError;
					}

					// Progress is reported on row 0 and then every 50000 rows, using the running
					// mean error of the current pass.
					if ((t % 50000) == 0) {
						monitor.setMessage_Level2(String.format(constantStrings[9], t, traceTable.rowCount(),
								(float) (sumAbsErrors / numberValues)));
						monitor.setPercentDone((100.0 * percentComplete) / percentOfTraceTableProcessed);
					}
				}
				// Both models solve from the sums collected during this pass before their values
				// are smoothed on the grid.
				DelayTimeState.shotModel.solve();
				DelayTimeState.guardModel.solve();

				for (int layer = 1; layer <= DelayTimeState.layerCount; layer++) {
					Guard polygon = DelayTimeState.binGrid;
					// The grid is shared across layers, so its values and mask are cleared first
					// to keep the previous layer's data out.
					polygon.clear();
					polygon.clearMask();
					// Shot values are copied in first and guard values second, so both sides are
					// smoothed together on one grid.
					DelayTimeState.shotModel.copyToGrid(polygon, layer);
					DelayTimeState.guardModel.copyToGrid(polygon, layer);
					int cdpBinOffsetStep = binCount;
					if (useInline) {
						// For example, a layer distance of 250 with an inline bin size of 25 gives
						// 2 + 2 * 10 = 22, which is then clamped to 4 to 40.
						cdpBinOffsetStep = 2 + 2 * (int) (DelayTimeState.layerDistances[layer] / polygon.inlineBinSize());
						cdpBinOffsetStep = Math.max(4, cdpBinOffsetStep);
						cdpBinOffsetStep = Math.min(40, cdpBinOffsetStep);
						polygon.setSmoothingDimensions(2);
					} else
						polygon.setSmoothingDimensions(1);
					if (enabledLayers.get(layer)) {
						double lowerVelocity = layerLowerBounds.get(layer);
						double upperVelocity = layerUpperBounds.get(layer);
						polygon.clampValues((float) lowerVelocity, (float) upperVelocity, PolygonUsage.NotUsed, null);
					}
					polygon.setWidth(lineWidth);
					System.out.println(constantStrings[7] + Integer.toString(cdpBinOffsetStep));
					polygon.smooth(cdpBinOffsetStep);
					// After smoothing, both models read their layer values back from the same
					// grid.
					DelayTimeState.shotModel.copyFromGrid(polygon, layer);
					DelayTimeState.guardModel.copyFromGrid(polygon, layer);
				}
				meanError = (float) (sumAbsErrors / numberValues);
				// The next pass's error scale is three times this pass's mean error, clamped to 10
				// to 150; a mean of 2 gives 10, and a mean of 60 gives 150.
				sumErrors = 3 * meanError;
				sumErrors = Math.max(sumErrors, 10);
				sumErrors = Math.min(sumErrors, 150);
				// Each model is told the pass is over before the next pass starts collecting sums.
				DelayTimeState.shotModel.endIteration();
				DelayTimeState.guardModel.endIteration();
			}
			// These flags are set only after every iteration has run; an exception skips them and
			// leaves them as they were.
			DelayTimeState.shotModel.computed = true;
			DelayTimeState.guardModel.computed = true;
			DelayTimeState.shotModel.changed = true;
			DelayTimeState.guardModel.changed = true;
			DelayTimeState.shotModel.needsRedraw = true;
			DelayTimeState.guardModel.needsRedraw = true;

			History history = session.getInstance().getHistory();
			history.addWithTime(constantStrings[4]);
			// The mean error written here is the one from the last iteration.
			history.add(String.format(constantStrings[0], meanError));
			history.save();

			return true;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			failureReason = exception.getMessage();
			failed = true;
			return false;
		}
	}
}
