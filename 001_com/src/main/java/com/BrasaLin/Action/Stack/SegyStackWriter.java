/*
 * Builds two SEG-Y files covering the inline/crossline extent found in the project's trace data.
 * execute reads the trace table in chunks of 10000 rows and runs each chunk through the worker
 * pipeline built in the constructor. Each trace is resampled onto a fixed 600-sample, 4 ms axis
 * and added into a per-bin accumulator, while the inline and crossline extent grows. Both files
 * then get the same textual header, binary header and per-trace headers. The first file holds the
 * bin sums, or a generated wavelet where a bin got no traces; the second holds the first stack
 * line's trace at each bin's world position.
 */
package com.BrasaLin.Action.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Ensemble.Worker.Amplitude.AgcWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsNormalizer;
import com.BrasaLin.Ensemble.Worker.Moveout.StackMoveoutWorker;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.StackLibrary;
import com.BrasaLin.Stack.StackLine;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class SegyStackWriter extends BaseAction {

	//#region ## FIELDS

	public EnsembleWorker_Sequence pipeline;

	public String outputName;
	public String outputDirectory;

	public String label;
	public ParameterTree parameters3 = new ParameterTree();

	public int rowStep = 1;
	public float sampleInterval = 4;
	public float startTime = 0;
	public float maxTime = 1000;
	public double velocityMin = 33;
	public double velocityMax = 1200;
	public double velocityLimit = 7000;
	public String description2;
	public int windowSize = 5;

	/**
	 * Filled once by the static initializer below and indexed by position for names, modes,
	 * charsets and header text throughout the class.
	 */
	private static final String[] STRINGS;

	// Decodes the packed string table.
	static {
		String[] decoded = new String[26];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = ',';
		int position = -1;
		int key = 33;
		boolean lastBlock = false;
		while (packedLength > 0) {
			position++;
			char[] chars = packed.substring(position, position + partLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
					case 0:
						mask = 102;
						break;
					case 1:
						mask = 100;
						break;
					case 2:
						mask = 89;
						break;
					case 3:
						mask = 70;
						break;
					case 4:
						mask = 109;
						break;
					case 5:
						mask = 95;
						break;
					default:
						mask = 110;
						break;
				}
				// Each character is XORed with the current key combined with one of seven masks,
				// chosen by the character's index modulo 7.
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// After each part, the character at the new position gives the next part's length;
			// when the packed text runs out, the loop either stops or switches once to the second
			// block with a new key.
			if ((position += partLength) < packedLength) {
				partLength = packed.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			partLength = '!';
			position = -1;
			key = 67;
			lastBlock = true;
		}
		STRINGS = decoded;
	}

	//#region FILE WRITING FIELDS

	protected class StackBin {

		/**
		 * One running sum per output sample, indexed the same as the resampled trace.
		 */
		public float[] sums;
		/**
		 * Number of traces added into sums so far; it is written to the trace header as the fold.
		 */
		public int count = 0;

		public StackBin(int sampleCount) {
			sums = new float[sampleCount];
		}
	}

	//#endregion ENDOF: FILE WRITING FIELDS

	//#endregion ENDOF FIELDS

	//#region ## CTOR

	public SegyStackWriter() {
		// Failures are recorded in ExceptionMonitor rather than thrown, so a failed construction
		// leaves a partly built pipeline.
		try {
			modified = true;
			actionName = STRINGS[16];
			complete = false;

			bufferSize = 1024;

			// The three workers are added in this order, and execute hands every loaded chunk to
			// this sequence.
			pipeline = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Interactive);

			AgcWorker worker = new AgcWorker();
			pipeline.add(worker);

			RmsNormalizer data = new RmsNormalizer();
			pipeline.add(data);

			StackMoveoutWorker moveoutWorker = new StackMoveoutWorker();
			pipeline.add(moveoutWorker);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	//#endregion ENDOF: CTOR

	//#region ## METHODS

	public void resolveOutputDirectory() {
		// Creates, or confirms, a fixed subdirectory under the project path and then a
		// subdirectory named outputName inside it. The final path goes into outputDirectory; on
		// any exception, outputDirectory keeps its earlier value.
		try {
			RefractionSession session = RefractionSession.getInstance();

			// Make sure you still have a parent location and that you know
			// where your sub-projects are located.
			String dir1 = session.projectPath();
			String output = Tools_FileSystem.confirmSubDirectoryExists(dir1, STRINGS[20]);

			outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(output, outputName);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			RefractionSession session = RefractionSession.getInstance();

			ITraceTable traceTable = session.getTraceData().traceTable();
			traceTable.rowCount();

			StackLibrary library = RefractionSession.getInstance().getStackLibrary();
			// Only the stack line under the first listed name is used; it feeds the second output
			// file.
			String key = library.getStackNames().get(0);
			StackLine listener = library.get(key);

			Grid3D_Conversion grid = session.getGrid3D();
			Guard guard = session.getGuard();

			// Member extent.
			int minInline = Integer.MAX_VALUE;
			int minCrossline = Integer.MAX_VALUE;
			int maxInline = Integer.MIN_VALUE;
			int maxCrossline = Integer.MIN_VALUE;
			double inlineBinSize = guard.inlineBinSize();
			double crosslineBinSize = guard.crosslineBinSize();

			// Proceed through data set.
			long i = 0;
			int ensembleBufferSize = 10000;
			int targetSampleCount = 600;
			double targetSampleInterval = 4;
			// The stack line is set to the same grid as the bins: 600 samples at 4 ms, from 0 to
			// 2396 ms.
			listener.setSampling(0, (float) targetSampleInterval, targetSampleCount);
			float[] sampleValues = new float[targetSampleCount];
			HashMap_Integers<StackBin> stackBins = new HashMap_Integers<StackBin>();

			Ensemble ensemble = new Ensemble();
			CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
			// Loading stops early once the started flag is set, and that case returns false below
			// before any file is opened.
			while (!started && (i < traceTable.rowCount())) {
				// For example, with 25000 rows the chunks start at i = 0, 10000 and 20000, so the
				// monitor reports 0, 40 and 80 percent.
				monitor.setPercentDone(100.0 * i / traceTable.rowCount());
				// Clears the previous chunk's traces before garbage collection is requested, so
				// each chunk's data can be reclaimed before the next load.
				ensemble.clearTraces(false);
				System.gc();
				System.gc();

				// * Grab an "ensembleBufferSize" group of traces.
				session.loadTraces(ensemble, i, ensembleBufferSize, true);
				Ensemble processed = pipeline.work(ensemble);

				EnsembleHeaderDictionary dictionary = processed.dictionary();
				// The header indices are looked up on each processed chunk, because the pipeline
				// returns the ensemble whose dictionary is read here.
				int inlineIndex = dictionary.getEntryIndex(STRINGS[5], STRINGS[1]);
				int crosslineIndex = processed.dictionary().getEntryIndex(STRINGS[10], STRINGS[11]);

				for (int j = 0; j < processed.traceCount(); ++j) {
					EnsembleTrace trace = processed.trace(j);
					int inline = trace.header().getInt(inlineIndex);
					int crossline = trace.header().getInt(crosslineIndex);
					maxInline = Math.max(maxInline, inline);
					minInline = Math.min(minInline, inline);
					maxCrossline = Math.max(maxCrossline, crossline);
					minCrossline = Math.min(minCrossline, crossline);

					StackBin stackBin = null;
					// A bin is created the first time an inline/crossline pair appears; later
					// traces with the same pair add into it.
					if (!stackBins.containsKey(inline, crossline)) {
						stackBins.put(new StackBin(targetSampleCount), inline, crossline);
					}

					stackBin = stackBins.get(inline, crossline);

					interpolator.prepareInput(trace);
					// Resamples the prepared trace onto the shared 4 ms axis from time 0,
					// overwriting sampleValues for every trace.
					interpolator.interpolate(sampleValues, 0, (float) targetSampleInterval);
					for (int k = 0; k < targetSampleCount; ++k) {
						stackBin.sums[k] += sampleValues[k];
					}
					stackBin.count++;
				}

				// Increment trace to continue searching.
				i += ensembleBufferSize;
			}

			// Exit if process-run was aborted.
			if (started) {
				return false;
			}

			String dataSetPath = session.projectPath();
			String outputPath1 = STRINGS[21]
					+ dataSetPath
					+ STRINGS[22];

			// * Initialize writer file stream.
			RandomAccessFile outputStream1 = new RandomAccessFile(outputPath1, STRINGS[12]);

			String outputPath2 = STRINGS[14]
					+ dataSetPath
					+ STRINGS[7];

			// * Initialize writer file stream.
			RandomAccessFile outputStream2 = new RandomAccessFile(outputPath2, STRINGS[23]);

			// SEG-Y headers are written big-endian.
			ByteOrder byteOrderType = ByteOrder.BIG_ENDIAN;

			//#region WRITE HEADER
			// Write the 3200-byte textual header, space-padded, in 80-byte lines.
			byte[] allBytes = new byte[3200];
			int k = 0;
			while (k < allBytes.length) {
				// Space-fills the whole 3200-byte area, so unused parts of each 80-byte line stay
				// blank.
				allBytes[k++] = 0x20;
			}

			String header1 = STRINGS[2];
			String header2 = STRINGS[0];
			String line01 = STRINGS[19];
			String line02 = STRINGS[25];
			String line03 = STRINGS[13];
			String line04 = STRINGS[8];
			String line05 = STRINGS[6];
			String line06 = STRINGS[9];
			String line07 = STRINGS[3];
			String line08 = STRINGS[17];
			String line09 = STRINGS[24];
			String line10 = STRINGS[15];

			String encyclopediaText = line01;
			int t = 0;
			int idx = 0;
			// Each text line is copied byte for byte from its slot start. A line longer than 80
			// bytes runs into the next slot, and text that reaches past 3200 bytes throws and is
			// caught below.
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = line02;
			t = 0;
			idx = 80;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}

			encyclopediaText = line03;
			t = 0;
			idx = 160;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = line04;
			t = 0;
			idx = 240;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = line05;
			t = 0;
			idx = 320;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = line06;
			t = 0;
			idx = 400;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = line07;
			t = 0;
			idx = 480;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = line08;
			t = 0;
			idx = 560;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = line09;
			t = 0;
			idx = 640;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = line10;
			t = 0;
			idx = 720;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = header1;
			t = 0;
			idx = 800;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			encyclopediaText = header2;
			t = 0;
			idx = 880;
			while (t < encyclopediaText.getBytes().length) {
				allBytes[idx++] = encyclopediaText.getBytes()[t++];
			}
			String exitCause = new String(allBytes);
			// The assembled block is turned back into a String and re-encoded with the charset
			// named in the table before both files get it.
			byte[] results = exitCause.getBytes(STRINGS[18]);
			outputStream1.write(results, 0, results.length);
			outputStream2.write(results, 0, results.length);

			// Write the 400-byte binary header.
			ByteBuffer headerBuffer3 = ByteBuffer.allocate(400);
			headerBuffer3.order(byteOrderType);
			headerBuffer3.putInt(Segy_FileHeader.Entry.JobID.ByteOffset, 1000);
			headerBuffer3.putInt(Segy_FileHeader.Entry.LineNumber.ByteOffset, 1000);
			headerBuffer3.putInt(Segy_FileHeader.Entry.ReelNumber.ByteOffset, 1000);
			headerBuffer3.putShort(Segy_FileHeader.Entry.EnsembleTraceCount.ByteOffset, (short) 0);
			headerBuffer3.putShort(Segy_FileHeader.Entry.TracesPerEnsembleExpected.ByteOffset, (short) 0);
			headerBuffer3.putShort(Segy_FileHeader.Entry.EnsembleTraceCountAuxiliary.ByteOffset, (short) 0);
			// The 4 ms interval becomes microseconds: 0.5 + 4000.0 = 4000.5, cast to the short
			// 4000.
			headerBuffer3.putShort(Segy_FileHeader.Entry.SampleIntervalMicro.ByteOffset, (short) (0.5 + (1000.0 * targetSampleInterval)));
			headerBuffer3.putShort(Segy_FileHeader.Entry.SampleIntervalMicroOriginal.ByteOffset, (short) (0.5 + (1000.0 * targetSampleInterval)));
			headerBuffer3.putShort(Segy_FileHeader.Entry.SamplesPerTrace.ByteOffset, (short) targetSampleCount);
			headerBuffer3.putShort(Segy_FileHeader.Entry.SamplesPerTraceOriginal.ByteOffset, (short) targetSampleCount);
			// Format code 1 is 4-byte IBM floating point in SEG-Y, which matches the IBM
			// conversion used for the trace samples below.
			headerBuffer3.putShort(Segy_FileHeader.Entry.FormatCode.ByteOffset, (short) 1);
			headerBuffer3.putShort(Segy_FileHeader.Entry.Units.ByteOffset, (short) 1);

			outputStream1.write(headerBuffer3.array(), 0, 400);
			outputStream2.write(headerBuffer3.array(), 0, 400);

			//#endregion

			//#region WRITE SYNTHETIC DATA

			// Setup buffers
			ByteBuffer headerBuffer240 = ByteBuffer.allocate(240);
			headerBuffer240.order(byteOrderType);
			byte[] encoding32bitIbm = new byte[4 * targetSampleCount];

			// Make synthetic trace
			Random random = new Random();

			// Easy breakpoint
			int easyBreakpointInline = (minInline + maxInline) / 2;
			int easyBreakpointCrossline = (minCrossline + maxCrossline) / 2;

			// Write synthetic traces
			for (int il = minInline; il <= maxInline; ++il) {
				for (int cl = minCrossline; cl <= maxCrossline; ++cl) {
					// Converts the bin to world coordinates so the stack line can be sampled at
					// the bin's position for the second file.
					grid.setInlineCrossline(il, cl);
					float[] synthetic2 = listener.traceAt(grid.worldX, grid.worldY);

					// * Calculate stack maps' SEGY line and trace numbers.
					double imageX = (il - minInline) * inlineBinSize;
					int imageJ = (int) (0.5 + imageX);

					double imageY = (cl - minCrossline) * crosslineBinSize;
					int imageK = (int) (0.5 + imageY);

					int fold = 0;
					// Cleared for every bin so that values from the previous bin never carry over.
					for (int ii = 0; ii < targetSampleCount; ++ii) {
						sampleValues[ii] = 0;
					}
					if (stackBins.containsKey(il, cl)) {
						StackBin stackBin = stackBins.get(il, cl);
						fold = stackBin.count;
						for (int ii = 0; ii < targetSampleCount; ++ii) {
							// The raw sums are copied, not divided by the count.
							sampleValues[ii] = stackBin.sums[ii];
						}
					}

					// Prints the stack line's samples for the midpoint bin only, one line per
					// sample.
					if ((il == easyBreakpointInline) && (cl == easyBreakpointCrossline)) {
						for (int ii = 0; ii < targetSampleCount; ++ii) {
							System.out.println(STRINGS[4] + synthetic2[ii]);
						}
					}
					// Bins without stacked traces get the synthetic wavelet
					if (fold == 0) {
						// Bins with no traces are written with a nominal fold of 10 and the
						// generated wavelet instead of sums.
						fold = 10;

						// * Generate synthetic wavelet:
						//   (1 - t^2/stdev^2) * exp(-t^2 / (2 stdev^2)), plus jitter.
						double stdev = 0.01;
						// The wavelet centre sits at sample 600 / 4 = 150, and each sample step
						// counts as 0.004 s.
						int firstBounce = targetSampleCount / 4;
						for (int ii = 0; ii < targetSampleCount; ++ii) {
							double fs = 0.004;
							double windowPosition = Math.abs(ii - firstBounce);
							double t1 = fs * windowPosition;
							double t2 = t1 * t1 / (stdev * stdev);
							double t3 = t1 * t1 / (2 * stdev * stdev);
							// At sample 150 the value is -100 (t is 0). At sample 152, t1 is
							// 0.008, t2 is 0.64 and t3 is 0.32, so the value is -100 * 0.36 *
							// exp(-0.32), about -26.1.
							sampleValues[ii] = -100.0f * (float) ((1.0 - t2) * Math.exp(-t3));

							// Jitter
							sampleValues[ii] += (float) (0.5 - random.nextDouble());
						}
					}

					// Write synthetic header & data
					int traceIdCode = 1;
					// Trace identification code 1 marks the trace as seismic data in SEG-Y.
					headerBuffer240.putShort(28, (short) traceIdCode);
					headerBuffer240.putInt(100, fold);
					// Offsets 100 to 140 carry the fold, the rounded image position, the bin's
					// inline and crossline, the full extent and the grid bin sizes. The same
					// header goes to both files.
					headerBuffer240.putInt(104, imageJ);
					headerBuffer240.putInt(108, imageK);
					headerBuffer240.putInt(112, il); // inline
					headerBuffer240.putInt(116, cl); // crossline number

					headerBuffer240.putInt(120, minInline);
					headerBuffer240.putInt(124, minCrossline);
					headerBuffer240.putInt(128, maxInline);
					headerBuffer240.putInt(132, maxCrossline);
					// Bin sizes are stored as integers in hundredths, rounded; for example, 12.5
					// becomes 1250.
					headerBuffer240.putInt(136, (int) (0.5 + (100 * grid.inlineBinSize())));
					headerBuffer240.putInt(140, (int) (0.5 + (100 * grid.crosslineBinSize())));

					outputStream1.write(headerBuffer240.array(), 0, 240);
					outputStream2.write(headerBuffer240.array(), 0, 240);

					// Convert floats to IBM floats then write them.
					Tools_ByteArray.convertFloatToIBM(encoding32bitIbm, sampleValues, targetSampleCount);
					outputStream1.write(encoding32bitIbm);
					Tools_ByteArray.convertFloatToIBM(encoding32bitIbm, synthetic2, targetSampleCount);
					outputStream2.write(encoding32bitIbm);
				}
			}

			//#endregion ending write synthetic data

			// Close file streams.
			outputStream1.close();
			outputStream2.close();
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return false;
	}

	//#endregion ENDOF: METHODS
}
