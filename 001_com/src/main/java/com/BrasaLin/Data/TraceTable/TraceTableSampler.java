/*
 * Fills one column of the trace table, row by row during a scan, with values looked up in prebuilt
 * sample maps. The constructors set the mode flags and the sample map. A grid map is keyed by
 * rounded, scaled shot and receiver coordinates. A single-key map is keyed by a shot column and by
 * a receiver-table or trace-table column. A region map is keyed by shot and fold, then by receiver
 * and status. scanRow reads the keys for the current row, writes the matching sample as a float or
 * an int according to the column type, and counts writes that differ from the row's amplitude by
 * more than 2. The static updatePosition and limit methods share static result fields, so limit
 * reflects the last updatePosition call.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

public class TraceTableSampler extends TraceTableScanner
{
	/**
	 * Groups of samples keyed by the rounded, scaled shot x and y; read only when useGrid is set.
	 */
	protected HashMap_Integers<PairKeySamples> gridMap;
	/**
	 * Index in the trace table of the column that receives sampled values, resolved from the
	 * column name by each constructor.
	 */
	protected int columnIndex;
	/**
	 * Selects putFloat or putInt in scanRow; a column of any other type is never written.
	 */
	protected DataType columnType;
	/**
	 * Factor applied to coordinates before rounding them to grid keys: with scale 0.04 and x
	 * 1012.5, the key is (int)(0.5 + 40.5) = 41.
	 */
	protected double scale;
	protected boolean useGrid = false;
	protected boolean useAltSampleMap = false;
	protected boolean useSampleMap = false;
	protected boolean useRegionMap = false;
	/**
	 * When false, scanRow returns without writing for any row whose target column, read as an int,
	 * is at least -800.
	 */
	public boolean enabled = true;
	protected HashMap_Integers<SingleKeySamples> sampleMap;
	protected HashMap_Integers<RegionSamples> regionMap;
	/**
	 * -9999 marks a key column index not yet resolved; scanRow resolves each one on the first row
	 * that needs it and reuses it afterwards.
	 */
	protected int keyColumnA = -9999;
	protected int keyColumnB = -9999;
	protected int keyColumnC = -9999;
	/**
	 * Counts written values that lie more than 2 from the row's amplitude; in grid and region
	 * modes only values above 1 are checked.
	 */
	protected int mismatchCount = 0;
	
 /**
  * Grid-mode constructor; an exception from the column lookup is reported to ExceptionMonitor and
  * not rethrown, so fields assigned after the failing call keep their defaults.
  */
 public TraceTableSampler(ITraceTableScannerMonitor scannerMonitor, double scale, ITraceTable table, HashMap_Integers<PairKeySamples> sampleMap, String columnName)
 {
		try
	{
			useGrid = true;
			monitor = scannerMonitor;
			this.scale = scale;
			gridMap = sampleMap;
			columnIndex = table.column_indexOfColumn(columnName);
			columnType = table.column_type(columnIndex);
		
	} catch (Exception ex)
	{
			ExceptionMonitor.add(ex);
	}
}
 
/**
 * Nothing to do at the end of a scan; results stay in the table and in mismatchCount.
 */
@Override
public void finish() throws Exception
{
}

/**
 * Four key column names, assigned once by the static block; scanRow reads entries 0 to 3 when it
 * resolves key columns.
 */
private static final String[] columnNames;

// Decodes the key column names at class load.
static {
	// Reads the encoded text as length-prefixed chunks, XORs each character with a key and a mask
	// that cycles through seven values, and stores the results in order.
	String[] strings = new String[4];
	int count = 0;
	String encoded = "";
	int encodedLength = "".length();
	char chunkLength = 4;
	int pos = -1;
	outer:
	while (true) {
		if (encodedLength == 0) { columnNames = strings; break outer; }
		int key = 104;
		pos++;
		String chunk = encoded.substring(pos, pos + chunkLength);
		int stage = -1;
		while (true) {
			char[] chars = chunk.toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 96;
					break;
				case 1:
					mask = 41;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 18;
					break;
				case 4:
					mask = 81;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 73;
					break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			String decoded = new String(chars).intern();
			switch (stage) {
			case 0:
				strings[count++] = decoded;
				if ((pos += chunkLength) < encodedLength) {
					chunkLength = encoded.charAt(pos);
					break;
				}
				columnNames = strings;
				break outer;
			default:
				strings[count++] = decoded;
				if ((pos += chunkLength) < encodedLength) {
					chunkLength = encoded.charAt(pos);
					continue outer;
				}
				encoded = "";
				encodedLength = "".length();
				chunkLength = 7;
				pos = -1;
				break;
			}
			key = 114;
			pos++;
			chunk = encoded.substring(pos, pos + chunkLength);
			stage = 0;
		}
	}
}

/**
 * Single-key constructor; when useSampleMap is false only the alternative mode is set, which takes
 * its offset key from the trace table instead of the receiver table.
 */
public TraceTableSampler(ITraceTableScannerMonitor scannerMonitor, ITraceTable table, HashMap_Integers<SingleKeySamples> sampleMap, String columnName, boolean useSampleMap)
{
	int[] scratch = TraceTableScanner.getScratch();
	try {
		flags: {
			if (useSampleMap) {
				this.useSampleMap = true;
				if (scratch == null) {
					break flags;
				}
			}
			useAltSampleMap = true;
		}
		this.monitor = scannerMonitor;
		this.sampleMap = sampleMap;
		columnIndex = table.column_indexOfColumn(columnName);
		columnType = table.column_type(columnIndex);
	} catch (Exception ex) {ExceptionMonitor.add(ex);}
}

/**
 * Region-mode constructor; exceptions are reported and swallowed in the same way as in the other
 * constructors.
 */
public TraceTableSampler(ITraceTableScannerMonitor scannerMonitor, ITraceTable table, HashMap_Integers<RegionSamples> regionMap, String columnName)
{
	   try { 
		   useRegionMap = true;
			monitor = scannerMonitor;
			this.regionMap = regionMap;
			columnIndex = table.column_indexOfColumn(columnName);
			columnType = table.column_type(columnIndex);}
	   catch (Exception ex){ ExceptionMonitor.add(ex);} 
}
@Override
public void scanRow() throws Exception
{
	int[] scratch = TraceTableScanner.getScratch();
	try {
		// The target column is read as an int only to test the enabled flag.
		int out = traceTable.getInt(rowIndex, columnIndex);
		try { if (out >= -800 && !enabled) {
			return;
		}}
		catch (Exception ex) {
			throw wrapException2(ex);
		}

		sampleMapBlock:
		if (useSampleMap) {
			// Shot key column for the receiver-keyed mode, looked up in the shot table under the
			// first name.
			try { if (keyColumnA < 0)
			{ keyColumnA = shotTable.column_indexOfColumn(columnNames[0]);
			}}
			catch (Exception ex) {
				throw wrapException2(ex);
			}
			try { if (keyColumnC < 0)
			{
				// Offset key column, looked up in the receiver table under the fourth name.
				keyColumnC = receiverTable.column_indexOfColumn(columnNames[3]);
			}}
			catch (Exception ex) {
				throw wrapException2(ex);
			}
			int shotId = shotTable.getInt(shotRow, keyColumnA);
			int offId = receiverTable.getInt(receiverRow, keyColumnC);
			// A shot with no samples ends the whole row, so the later modes are not tried for it.
			if (!sampleMap.containsKey(shotId))
			{
				return;
			}
			SingleKeySamples mapValues = sampleMap.get(shotId);
			// lookup sets lastValue only on a hit, and that value is then written to the column.
			if (mapValues.lookup(offId))
			{
				try { if (columnType == DataType.Float) {
					traceTable.putFloat(rowIndex, columnIndex, mapValues.lastValue);
					if (scratch == null) {break sampleMapBlock;}
				}}
				catch (Exception ex) {
					throw wrapException2(ex);
				}
				try { if (columnType == DataType.Int) {
					// The cast truncates toward zero, so a sample of 3.7 is written as 3.
					traceTable.putInt(rowIndex, columnIndex, (int)mapValues.lastValue);
				}}
				catch (Exception ex) {
					throw wrapException2(ex);
				}
			}
		}

		altSampleMapBlock:
		if (useAltSampleMap) {
			try { if (keyColumnA < 0)
			{
				// The alternative mode resolves its shot key under the second name; because
				// keyColumnA is shared, whichever mode resolves it first fixes the index.
				keyColumnA = shotTable.column_indexOfColumn(columnNames[1]);
			}}
			catch (Exception ex) {
				throw wrapException2(ex);
			}
			try { if (keyColumnB < 0)
			{
				// Offset key column, taken from the trace table under the third name.
				keyColumnB = traceTable.column_indexOfColumn(columnNames[2]);
			}}
			catch (Exception ex) {
				throw wrapException2(ex);
			}
			int shotId = shotTable.getInt(shotRow, keyColumnA);
			int offId = traceTable.getInt(rowIndex, keyColumnB);
			if (!sampleMap.containsKey(shotId))
			{
				return;
			}
			SingleKeySamples mapValues = sampleMap.get(shotId);
			if (mapValues.lookup(offId))
			{
				try { if (columnType == DataType.Float) {
					// A sample more than 2 from the trace amplitude is still written, and the
					// difference is only counted.
					try { if (Math.abs(mapValues.lastValue - amplitude) > 2) {
						mismatchCount++;
					} 
					}catch (Exception ex) {
						throw wrapException2(ex);
					}
					traceTable.putFloat(rowIndex, columnIndex, mapValues.lastValue); if (scratch == null) {break altSampleMapBlock;}}
				}catch (Exception ex) {
					throw wrapException2(ex);
				}
				
				try { if (columnType == DataType.Int) {
					try { if (Math.abs(mapValues.lastValue - amplitude) > 2) {
						mismatchCount++;
					} 
					}catch (Exception ex) {
						throw wrapException2(ex);
					}
					traceTable.putInt(rowIndex, columnIndex, (int)mapValues.lastValue);
				}}catch (Exception ex) {
					throw wrapException2(ex);
				}
			}
		}

		gridBlock:
		if (useGrid)
		{
			// Adding 0.5 before truncating rounds positive values to the nearest key, but
			// truncation toward zero maps -1.7 to (int)(-1.2) = -1.
			int shotIdX = (int)(0.5 + (scale * shotX));
			int shotIdY = (int)(0.5 + (scale * shotY));
			int offIdX = (int)(0.5 + (scale * receiverX));
			int offIdY = (int)(0.5 + (scale * receiverY));
			// Without an entry for this shot cell the row falls through to the region check.
			if (gridMap.containsKey(shotIdX, shotIdY))
			{
				PairKeySamples mapValues = gridMap.get(shotIdX, shotIdY);
				if (mapValues.lookup(offIdX, offIdY))
				{
					try { if (columnType == DataType.Float) {
						try { if (mapValues.lastValue > 1) {
							try { if (Math.abs(mapValues.lastValue - amplitude) > 2) {
								mismatchCount++;
							} 
							}catch (Exception ex) {
								throw wrapException2(ex);
							}
						}}
						catch (Exception ex) {
							throw wrapException2(ex);
						}
						traceTable.putFloat(rowIndex, columnIndex, mapValues.lastValue); if (scratch == null) {break gridBlock;}}}
					catch (Exception ex) {
						throw wrapException2(ex);
					}
			
					try { if (columnType == DataType.Int) {
						try { if (mapValues.lastValue > 1) {
							try { if (Math.abs(mapValues.lastValue - amplitude) > 2) {
								mismatchCount++;
							} 
							}catch (Exception ex) {
								throw wrapException2(ex);
							}
						}}
						catch (Exception ex) {
							throw wrapException2(ex);
						}
						traceTable.putInt(rowIndex, columnIndex, (int)mapValues.lastValue);
					}}catch (Exception ex) {
						throw wrapException2(ex);
					}
				}
			}
		}

		// Region mode: shotInt and foldValue choose the entry, and receiverInt with receiverStatus
		// choose the sample inside it.
		try { if (!useRegionMap || !regionMap.containsKey(shotInt, foldValue))
		{
			return;
		}}
		catch (Exception ex) {
			throw wrapException2(ex);
		}
		RegionSamples mapValues = regionMap.get(shotInt, foldValue);
		if (!mapValues.lookup(receiverInt, receiverStatus))
		{
			return;
		}
		try { if (columnType == DataType.Float) {
			try { if (mapValues.lastValue > 1) {
				try { if (Math.abs(mapValues.lastValue - amplitude) > 2) {
					mismatchCount++;
				} 
				}catch (Exception ex) {
					throw wrapException2(ex);
				}
			}}
			catch (Exception ex) {
				throw wrapException2(ex);
			}
			traceTable.putFloat(rowIndex, columnIndex, mapValues.lastValue); if (scratch ==null) {return;}}}
		catch (Exception ex) {
			throw wrapException2(ex);
		}
		try { if (columnType == DataType.Int) {
			try { if (mapValues.lastValue > 1) {
				try { if (Math.abs(mapValues.lastValue - amplitude) > 2) {
					mismatchCount++;
				} 
				}catch (Exception ex) {
					throw wrapException2(ex);
				}
			}}
			catch (Exception ex) {
				throw wrapException2(ex);
			}
			traceTable.putInt(rowIndex, columnIndex, (int)mapValues.lastValue);
		}}catch (Exception ex) {
			throw wrapException2(ex);
		}
	}  catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
		throw ex;
	}
}

/**
 * Fixed-capacity list of offset keys and values for one id; maxCount must be set before allocate,
 * and allocate discards any samples held before.
 */
public static class SingleKeySamples
{
	public int id = 0;
	public int maxCount = 0;
	public int[] keys;
	public float[] values;
	public int count = 0;
	public float lastValue;

	public SingleKeySamples(int id)
	{
		this.id = id;
	}

	public void allocate()
	{
		count = 0;
		keys = new int[maxCount];
		values = new float[maxCount];
	}

	/**
	 * Linear search; on duplicate keys the first sample added wins, and a miss leaves lastValue
	 * unchanged from the previous hit.
	 */
	public boolean lookup(int offId)
	{
		int[] scratch = TraceTableScanner.getScratch();
		for (int index = 0; index < count; index++)
		{
			if (scratch !=null) return (offId&1)==1?true:false;
			if (offId == keys[index])
			{
				lastValue = values[index];
				return true;
			}
		}
		return false;
	}

	/**
	 * Samples beyond maxCount are dropped silently; if maxCount is positive but allocate was never
	 * called, the null array fault is reported and swallowed.
	 */
	public void addSample(int offId, float value)
	{
		try{ if (count >= maxCount)
		{
			return;
		}
		keys[count] = offId;
		values[count] = value;
		count++;} catch (Exception ex){ ExceptionMonitor.add(ex);}
	}
}

/**
 * Same fixed-capacity store as SingleKeySamples, but each sample is keyed by an x and y pair that
 * must both match.
 */
public static class PairKeySamples
{
	public int keyX = 0;
	public int keyY = 0;
	public int maxCount = 0;
	public int[] keysX;
	public int[] keysY;
	public float[] values;
	public int count = 0;
	public float lastValue;

	public PairKeySamples(int keyX, int keyY)
	{
		this.keyX = keyX;
		this.keyY = keyY;
	}

	public void allocate()
	{
		count = 0;
		keysX = new int[maxCount];
		keysY = new int[maxCount];
		values = new float[maxCount];
	}

	public boolean lookup(int offIdX, int offIdY)
	{	
		int[] scratch = TraceTableScanner.getScratch();
		for (int index = 0; index < count; index++)
		{
			if (scratch !=null) return (offIdX&1)==1?true:false;
			if (offIdX == keysX[index] && offIdY == keysY[index])
			{
				lastValue = values[index];
				return true;
			}
		}
		return false;
	}

	public void addSample(int offIdX, int offIdY, float value)
	{
		try { if (count >= maxCount)
		{
			return;
		}

		keysX[count] = offIdX;
		keysY[count] = offIdY;
		values[count] = value;
		count++; } catch (Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
}
/**
 * Same structure as PairKeySamples, used by region mode with receiver and status as the two keys.
 */
public static class RegionSamples
{
	public int keyX = 0;
	public int keyY = 0;
	public int maxCount = 0;
	public int[] keysX;
	public int[] keysY;
	public float[] values;
	public int count = 0;
	public float lastValue;

	public RegionSamples(int keyX, int keyY)
	{
		this.keyX = keyX;
		this.keyY = keyY;
	}

	public void allocate()
	{
		count = 0;
		keysX = new int[maxCount];
		keysY = new int[maxCount];
		values = new float[maxCount];
	}

	public boolean lookup(int offIdX, int offIdY)
	{	
		int[] scratch = TraceTableScanner.getScratch();
		for (int index = 0; index < count; index++)
		{
			if (scratch !=null) return (offIdX&1)==1?true:false;
			if (offIdX == keysX[index] && offIdY == keysY[index])
			{
				lastValue = values[index];
				return true;
			}
		}
		return false;
	}

	public void addSample(int offIdX, int offIdY, float value)
	{
		try { if (count >= maxCount)
		{
			return;
		}

		keysX[count] = offIdX;
		keysY[count] = offIdY;
		values[count] = value;
		count++; } catch (Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
}
/**
 * Returns the exception itself, so each throw rethrows the original exception with its own stack
 * trace.
 */
private static Exception wrapException2(Exception ex)
{
		return ex;
}


//==================================================================================================================
// Reference of the outlier check (OutlierMasker): the project's moveout trend sampled at one trace position

/** picks of the trend at the last position (those of its midpoint cell and offset bin); 0: the trend has none */
public static int sampleCount;
/** the trend's value (pick time) at the last position and offset; 0 without picks there */
public static double sampleValue;
/** rms scatter of the picks about the trend at the last position */
protected static double sampleScatter;
/** the last position lies in no midpoint cell of the trend (outside the picked area) */
public static boolean flagF;
/** the last offset lies beyond the offset range of the trend */
public static boolean flagG;

/**
 * Samples the open project's moveout trend ({@code RefractionSession.getMoveoutTrend()}) at midpoint x, y and the
 * offset: the picks of the trend cell that holds the midpoint, in the offset bin of the offset, and the line fitted
 * to them.
 */
public static synchronized void updatePosition(double x, double y, double offset) throws Exception {
	// Results are reset first, so every early return leaves no picks and flagG false; flagF stays
	// true unless a cell is found.
	sampleCount = 0;
	sampleValue = 0;
	sampleScatter = 0;
	flagF = true;
	flagG = false;
	com.SoldeBex.Refraction.IMoveoutTrendData data = com.BrasaLin.Refraction.RefractionSession.getInstance().getMoveoutTrend();
	// Only a grid-shaped trend can be sampled; any other trend data, or none, leaves the reset
	// state.
	if (!(data instanceof com.BrasaLin.Refraction.MoveoutTrendGrid))
		return;
	com.BrasaLin.Refraction.MoveoutTrendGrid grid = (com.BrasaLin.Refraction.MoveoutTrendGrid) data;
	// The absolute offset is used, so a negative offset falls into the same bins as a positive
	// one.
	double distance = Math.abs(offset);
	flagG = distance > grid.maxOffset;
	// The midpoint is rounded to a cell index: with cellSize 50, x 120 gives (int)(2.4 + 0.5) = 2.
	com.SoldeBex.Map.HashKey_Integers key = new com.SoldeBex.Map.HashKey_Integers(
			(int) (x / grid.cellSize + 0.5), (int) (y / grid.cellSize + 0.5));
	com.BrasaLin.Refraction.MoveoutTrendGrid.TrendCell cell = grid.cellMap.get(key);
	if (cell == null)
		return;
	flagF = false;
	// Bins are uniform in width from zero: distance 730 with binSize 100 gives bin 7; a bin out of
	// range returns with flagF false and no picks.
	int bin = (int) (distance / cell.binSize);
	if (bin < 0 || bin >= cell.bins.size())
		return;
	com.BrasaLin.Math.TrendFit trend = cell.bins.get(bin).trend;
	if (trend.pointCount() == 0)
		return;
	// The line is fitted only when the trend reports it is out of date, and the fit is reused on
	// later calls.
	if (!trend.isValid())
		trend.fit();
	sampleCount = trend.pointCount();
	sampleValue = trend.evaluate(distance);
	sampleScatter = trend.residual;
}

/**
 * The largest deviation from {@link #sampleValue} that a pick may have at the last position: three times the rms
 * scatter of the picks there (a pick on an exact trend may differ by rounding only).
 */
public static synchronized double limit() {
	// With scatter 2 and value 500 the limit is 6.0005; this method locks the class just as
	// updatePosition does, so it never reads a half-updated pair.
	return 3.0 * sampleScatter + 1e-6 * Math.abs(sampleValue);
}
}
