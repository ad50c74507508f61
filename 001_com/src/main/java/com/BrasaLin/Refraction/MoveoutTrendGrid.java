/*
 * Collects positive sample values into a grid of square cells keyed by rounded x,y and reads back
 * distance-weighted estimates. accumulateTrend reads trace headers, takes source-receiver
 * midpoints and feeds addValue, which finds or creates the cell through cellAt and adds the sample
 * to the cell's offset bin. getTime asks every cell to interpolate across nearby bins, then blends
 * the cells that found data; applyTimeShift and getVelocity are built on getTime. cells and
 * cellMap hold the same cell objects and are changed together. Stop checks read
 * RefractionUtils.isStopped once per method call, so a stop requested during a loop is not seen by
 * that loop.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashKey_Integers;
import com.SoldeBex.Refraction.IMoveoutTrendData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Math.TrendFit;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class MoveoutTrendGrid extends GenericObjectListener implements IMoveoutTrendData {

	/**
	 * Upper limit for the bin centres of each newly created cell.
	 */
	public double				maxOffset			= 30000;

	/**
	 * Bin width handed to each newly created cell.
	 */
	public double				offsetStep			= 1000;

	/**
	 * Spacing of grid nodes; each x,y is rounded to a node index by cellAt.
	 */
	public double				cellSize			= 5000;

	/**
	 * Cells in creation order, iterated by resetCells and getTime.
	 */
	protected ArrayList<TrendCell>	cells				= new ArrayList<TrendCell>();

	/**
	 * Reused for lookups so cellAt does not allocate on every call; it is never stored in the map,
	 * because a key mutated after insertion would break hashing.
	 */
	protected HashKey_Integers	lookupKey			= new HashKey_Integers(0);

	public HashMap<HashKey_Integers, TrendCell>	cellMap		= new HashMap<HashKey_Integers, TrendCell>();

	/**
	 * Decodes length-prefixed chunks (the first chunk has the given length), each character
	 * XOR-masked with the key and a repeating 7-entry pattern.
	 */
	private static int decodeChunks(String data, int firstLength, int key, int[] pattern, String[] out, int index) {
		int length = firstLength;
		int pos = 0;
		if (data.length() == 0) return index;
		while (true) {
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				// The mask index restarts at zero for each chunk, since k counts characters within
				// the current chunk.
				chars[k] = (char) (chars[k] ^ (key ^ pattern[k % 7]));
			}
			out[index++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length()) return index;
			// The character after each chunk gives the next chunk's length by its char code.
			length = data.charAt(pos);
			pos++;
		}
	}

	/**
	 * One offset bin: its centre offset and a TrendFit of (offset, value) points.
	 */
	public static class TrendSample {
		public double	offset;

		public TrendFit	trend	= new TrendFit();

		public TrendSample(double o) {
			this.offset = o;
		}

		public void addSample(double x, double v) {
			trend.addPoint(x,v);
		}

		public void update(double offset) {

			}

	}

	
	/**
	 * Grid cell holding one trend fit per offset bin, interpolated across neighbouring bins.
	 */
	public static class TrendCell {
		public double		originX, originY, binSize = 1000;

		public int			binCount, fitCount;

		public ArrayList<TrendSample>	bins	= new ArrayList<TrendSample>();

		public boolean	hasData	= false;

		public double	weightSum;

		/**
		 * Bin centres run binSize/2, 3*binSize/2, and so on up to maxOffset; with maxOffset 30000
		 * and os 1000 that gives 30 centres from 500 to 29500, so bin i covers offsets from
		 * i*binSize up to (i+1)*binSize.
		 */
		public TrendCell(double x, double y, double maxOffset, double os) {
			try {
			weightSum = 0;
			this.binSize = 1000;
				boolean isStopped = RefractionUtils.isStopped();
				this.originX = x;
				this.originY = y;
				this.binSize = os;

				double offset = binSize * 0.5;
				// one bin per offset step up to maxOffset
				while (offset <= maxOffset) {
					bins.add(new TrendSample(offset));
					offset += binSize;
					if (isStopped) break;
				}
			} catch (Exception e) {
				throw e;
			}

		}

		/**
		 * Refits the TrendFit of every bin, in bin order.
		 */
		public void reset() {
			boolean isStopped = RefractionUtils.isStopped();
			try {
				for (TrendSample TS : bins) {
					TS.trend.fit();
					if (isStopped) return;
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}

		}

		public void noteSample(double offset, double v) {

		}

		/**
		 * Searches outward from the bin holding offset, ring by ring up to 4 bins each side, and
		 * stops after the first ring that has any valid fit. Each valid bin adds its evaluation
		 * weighted by quality/(0.2+distance); at ring 0 both indices are the same bin, so it is
		 * counted twice at weight 5*quality. Example: bin 3 invalid, bins 2 and 4 valid with
		 * quality 1 gives each weight 1/1.2 and returns their mean. hasData and weightSum are left
		 * set for getTime to read.
		 */
		public double interpolate(double offset) throws Exception {
			boolean isStopped = RefractionUtils.isStopped();
			try {
				hasData = false;
				weightSum = 0;

				double sum = 0;
				int o = (int)(offset/binSize);
				{
					boolean checked = true;
					for (int i = 0; i < 5 && checked && !isStopped; i++) {
						int ndx1 = o + i, ndx2 = o - i;
						if (ndx1 >= 0 && ndx1 < bins.size()) {
							TrendSample TS = bins.get(ndx1);
							// Fits lazily, so a bin whose samples have not been refitted can still
							// contribute.
							if (!TS.trend.isValid()) TS.trend.fit();
							if (TS.trend.isValid()) {
								double weight = 1 / (0.2 + Math.abs(ndx1 - o));
								weight *= (TS.trend.quality);

								double mv = TS.trend.evaluate(offset);
								hasData = true;
								sum += mv * weight;
								weightSum += weight;
								checked = false;
							}
						}
						if (ndx2 >= 0 && ndx2 < bins.size()) {
							TrendSample TS = bins.get(ndx2);
							if (!TS.trend.isValid()) TS.trend.fit();
							if (TS.trend.isValid()) {
								double weight = 1 / (0.2 + Math.abs(ndx2 - o));
								weight *= (TS.trend.quality);

								double mv = TS.trend.evaluate(offset);
								hasData = true;
								sum += mv * weight;
								weightSum += weight;
								checked = false;
							}
						}
					}
					checked = isStopped || hasData;

					if (checked) {
						sum /= weightSum;
					} else {
						// No valid bin within reach returns 0 with hasData false.
						sum = 0;
					}
				}
				return sum;
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				throw e;
			}
		}

		/**
		 * Offsets beyond the last bin and values that are zero or negative are ignored. A negative
		 * offset gives a negative index, whose exception is recorded and swallowed here.
		 */
		public void addSample(double offset, double v) {
			try {
				int o = (int) ((offset) / binSize);
				if (o >= bins.size()) return;
				if (v > 0) {
					bins.get(o).addSample(offset, v);
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		public void readFrom(RandomAccessFile raf) {

		}

		private static final String	errorMessages[];

		static {
			String[] strings = new String[2];
			decodeChunks("", 11, 91, new int[] { 18, 3, 113, 22, 48, 85, 68 }, strings, 0);
			errorMessages = strings;
		}

		/**
		 * Reads, in order, a tag int, a version int, origin x and y, the bin size, a bin count,
		 * then one offset double per bin; a wrong tag or version throws.
		 */
		public TrendCell(RandomAccessFile raf) throws Exception {
			boolean isStopped = RefractionUtils.isStopped();
			try {
				int id = raf.readInt();
				if (id != 6647433) throw new Exception(errorMessages[1]);
				int v = raf.readInt();
				if (v != 1000) throw new Exception(errorMessages[0]);

				originX = raf.readDouble();
				originY = raf.readDouble();
				binSize = raf.readDouble();
				int binCount = raf.readInt();
				for (int i = 0; i < binCount; i++) {
					double offset = raf.readDouble();

					TrendSample TS = new TrendSample(offset);

					if (isStopped) return;
				}
				if (isStopped) throw new Exception(errorMessages[0]);
				reset();
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				throw e;
			}
		}

	}

	/**
	 * Only stores the settings; cells are created lazily by cellAt.
	 */
	public MoveoutTrendGrid(double cellSize, double maxOffset, double os) {
		this.maxOffset = maxOffset;
		this.offsetStep = os;
		this.cellSize = cellSize;
	}

	public void clear() {
		cellMap.clear();
		cells.clear();
	}

	/**
	 * Returns the grid cell for the x,y location, creating it on first use.
	 */
	protected TrendCell cellAt(double x, double y) {
		try {
			// Rounds to the nearest node for positive coordinates: x 7600 with cellSize 5000 gives
			// 1.52+0.5, so index 2 and origin 10000.
			int ix = (int) (x / cellSize + 0.5);
			int iy = (int) (y / cellSize + 0.5);

			lookupKey.setKey(ix, iy);

			if (!cellMap.containsKey(lookupKey)) {

				HashKey_Integers key = new HashKey_Integers(ix, iy);

				TrendCell C = new TrendCell(ix * cellSize, iy * cellSize, maxOffset, offsetStep);

				cellMap.put(key, C);
				cells.add(C);
			}
			TrendCell C = cellMap.get(lookupKey);

			return C;
		} catch (Exception e) {
			// On failure the error is recorded and null returned; addValue's outer handler then
			// records the resulting exception.
			ExceptionMonitor.add(e);
		}
		return null;
	}

	/**
	 * For the x,y location given, load the value at [offset, value] into the trend analysis cell made by cellAt().
	 * @param x X location
	 * @param y Y location
	 * @param offset offset of the sample
	 * @param value the measured value
	 * @param smooth refit the cell's trends after adding
	 */
	public void addValue(double x, double y, double offset, double value, boolean smooth) {
		try {
			TrendCell cell = cellAt(x, y);

			try {
				cell.addSample(offset, value);
				if (smooth) {
					// Refitting the whole cell after every sample keeps it current at the cost of
					// one full refit per added value.
					cell.reset();
				}
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Refits every cell in creation order, recording the first exception and abandoning the rest.
	 */
	public void resetCells() {
		boolean isStopped = RefractionUtils.isStopped();
		try {
			for (TrendCell C : cells) {
				try {
					C.reset();
				} catch (Exception e) {
					throw e;
				}
				if (isStopped) break;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	private static final String[] headerKeys;

	static {
		int[] pattern = { 67, 76, 8, 88, 50, 12, 39 };
		String[] strings = new String[14];
		int count = decodeChunks("", 7, 73, pattern, strings, 0);
		decodeChunks("", 7, 29, pattern, strings, count);
		headerKeys = strings;
	}

	/**
	 * Estimates a value at the trace midpoint or, with doMedian, the mean of the midpoint, source
	 * and receiver estimates, and moves the first-sample coordinate back by it; e.g. 10, 12 and 14
	 * give 12. The applied shift is written into a float header entry added to the dictionary.
	 */
	public void applyTimeShift(Ensemble ens, boolean doMedian) throws Exception {
		boolean isStopped = RefractionUtils.isStopped();
		try {
			// An empty grid or ensemble leaves traces and dictionary untouched.
			if (cellMap.size() < 1) return;
			if (ens.traceCount() < 1) return;
			EnsembleHeaderDictionary dd = ens.dictionary();
			int ixSX = dd.getEntryIndex(headerKeys[7], headerKeys[0]);
			int iySX = ens.dictionary().getEntryIndex(headerKeys[13], headerKeys[1]);
			int ixGX = ens.dictionary().getEntryIndex(headerKeys[8], headerKeys[12]);
			int iyGX = ens.dictionary().getEntryIndex(headerKeys[2], headerKeys[3]);
			int ixTR = ens.dictionary().getEntryIndex(headerKeys[9], headerKeys[6]);
			int tsOffset = ens.dictionary().addEntry(headerKeys[11], headerKeys[10], DataType.Float);
			for (int i = 0; i < ens.traceCount(); i++) {
				EnsembleTrace ST = ens.trace(i);
				double TR = ST.header().getDouble(ixTR);
				double SX = ST.header().getDouble(ixSX);
				double SY = ST.header().getDouble(iySX);
				double GX = ST.header().getDouble(ixGX);
				double GY = ST.header().getDouble(iyGX);
				double BX = 0.5 * (SX + GX);
				double BY = 0.5 * (SY + GY);

				// The header value TR is the lookup value handed to getTime.
				float t1 = (float) getTime(BX, BY, (float) TR, true);
				{
					if (isStopped) return;
					if (doMedian) {
						float t2 = (float) getTime(SX, SY, (float) TR, true);
						float t3 = (float) getTime(GX, GY, (float) TR, true);
						float te = (t1 + t2 + t3) / 3;
						ST.data().addShiftToFirstSampleCoord(-te);
						ST.header().putDouble(tsOffset, te);
					} else {
						ST.data().addShiftToFirstSampleCoord(-t1);
						ST.header().putDouble(tsOffset, t1);
					}
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public void accumulateTrend(Ensemble ens, boolean addSrcRcv) throws Exception {
		boolean debug = RefractionUtils.isDebugEnabled();
		try {
			if (ens.traceCount() < 1) return;
				EnsembleHeaderDictionary D = ens.dictionary();
				int ixBX = D.getEntryIndex(headerKeys[13], headerKeys[12]);
				int iyBY = ens.dictionary().getEntryIndex(headerKeys[13], headerKeys[3]);
				int ixGX = ens.dictionary().getEntryIndex(headerKeys[2], headerKeys[12]);
				int iyGY = ens.dictionary().getEntryIndex(headerKeys[2], headerKeys[3]);

				int iOffset = ens.dictionary().getEntryIndex(headerKeys[11], headerKeys[4]);
				int iMO = ens.dictionary().getEntryIndex(headerKeys[11], headerKeys[5]);

				for (int i = 0; i < ens.traceCount(); i++) {
					EnsembleTrace ST = ens.trace(i);
					double Moveout = ST.header().getDouble(iMO);

					try {
						if (!debug) return;
						// only moveouts inside the accepted range are accumulated
						try {
							// The range is exclusive at both ends, so values of exactly 4 or 20000
							// are skipped.
							if (!(Moveout > 4 && Moveout < 20000)) continue;
						} catch (Exception e) {
							throw e;
						}

						double SX = ST.header().getDouble(ixBX);
						double SY = ST.header().getDouble(iyBY);
						double GX = ST.header().getDouble(ixGX);
						double GY = ST.header().getDouble(iyGY);
	
						double BX = 0.5 * (SX + GX);
						double BY = 0.5 * (SY + GY);
	
						double offset = ST.header().getDouble(iOffset);
	
						try {
	
							addValue(BX, BY, offset, Moveout, true);
	
							// With addSrcRcv the same sample also goes to the receiver and source
							// cells, so up to three cells receive it.
							if (addSrcRcv) {
								addValue(GX, GY, offset, Moveout, true);
		
								addValue(SX, SY, offset, Moveout, true);
							}
						} catch (Exception e) {
							throw e;
						}
					} catch (Exception e) {
						throw e;
					}

				}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	/**
	 * Finite-difference estimate: getTime is evaluated at 98% and 102% of velocity, and 1000 times
	 * the velocity change over the time change is clamped to 100..35000. Example: 5000 gives 4900
	 * and 5100; times 100 and 110 give 1000*200/10 = 20000. If the time does not increase, 30000
	 * is returned unclamped.
	 */
	public float getVelocity(double x, double y, float velocity) throws Exception {
		try {
			float low_velocity = 0.98f * velocity;
			low_velocity = Math.max(low_velocity, 0);
			float high_velocity = 1.02f * velocity;

			float low_time = getTime(x, y, low_velocity, true);
			float high_time = getTime(x, y, high_velocity, true);

			float avgVel = 30000;
			if (high_time <= low_time) {
				return avgVel;
			} else {
				avgVel = (1000f * (high_velocity - low_velocity) / (high_time - low_time));
			}
			avgVel = Math.min(avgVel,35000f);
			avgVel = Math.max(avgVel,100f);
			return avgVel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	/**
	 * Get time for the location, weighting each cell with data by its distance to x,y.
	 * @param x				location
	 * @param y				location
	 * @param velocity		value interpolated in each cell
	 * @param checkRange	not used
	 * @return weighted time, or 0 when no cell has data
	 * @throws Exception
	 */
	public float getTime(double x, double y, float velocity, boolean checkRange) throws Exception {
		boolean isStopped = RefractionUtils.isStopped();
		try {
			double sum = 0;
			// The tiny starting weight keeps the division finite when every contributing cell has
			// zero weight.
			double count = 1e-80;

			int numcells = 0;

			for (TrendCell C : cells) {
				// interpolate must run before hasData and weightSum are read, since it sets both
				// for this cell.
				double time = C.interpolate(velocity);
					try {
						if (isStopped) break;
						if (!C.hasData) continue;
	
						numcells++;
	
						// Distances are scaled by 0.001 and weighted 1/(1+d^4): a cell 2000 units
						// away has d squared 4, so w is 1/17.
						double dx = 0.001 * (x - C.originX);
						double dy = 0.001 * (y - C.originY);
						double w = 1.0 / (1.0 + (dx * dx + dy * dy) * (dx * dx + dy * dy));
						// Scaling by the cell's bin weight favours cells whose nearby bins fit
						// closely and with high quality.
						w *= C.weightSum;
	
						sum += w * time;
						count += w;
					} catch (Exception e) {
						throw e;
					}

			}
			
			if (numcells < 1) return 0;

			return (float) (sum / count);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
}
