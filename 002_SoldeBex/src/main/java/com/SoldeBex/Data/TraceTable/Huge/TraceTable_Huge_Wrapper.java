/*
 * Wraps a trace table with two single-column indexers so rows can be found by value without
 * scanning every row, falling back to a full scan when an indexer is invalid or finds nothing. The
 * constructor opens the table and its indexers and rebuilds any invalid indexer from its source
 * column. Matching row numbers are gathered into the shared rowIds buffer, and matchCount says how
 * many entries are valid. populateEnsemble and prepareIndexColumn refill that buffer, and
 * setIntValueUsingPreparedIndices writes to whatever rows the most recent of those calls left
 * there. Failures are recorded in ExceptionMonitor, and most methods also rethrow them.
 */
package com.SoldeBex.Data.TraceTable.Huge;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

public class TraceTable_Huge_Wrapper implements ITraceTable_Wrapper {

	protected TraceTable_Huge table;
	protected TraceTable_Huge_SingleColumnIndexer receiverIndex, shotIndex;
	/**
	 * Holds the row numbers found by the last lookup or scan; only the first matchCount entries
	 * are meaningful.
	 */
	protected Column_Long rowIds;
	/**
	 * Number of valid entries in rowIds; it is set by prepareIndexColumn and by the
	 * populateEnsemble overloads that take a value range or list, and read by
	 * setIntValueUsingPreparedIndices.
	 */
	protected int matchCount;

	public TraceTable_Huge_Wrapper(String path) {
		rowIds = new Column_Long();
		matchCount = 0;
		try {
			table = new TraceTable_Huge(path, lookupStrings[3]);		
			
			// Each indexer is opened under one lookup string but, when invalid, is rebuilt from
			// the table column named by a different one.
			receiverIndex = new TraceTable_Huge_SingleColumnIndexer(path, lookupStrings[1]);
			// The indexer is rebuilt only if it is invalid and its source column exists, so an
			// absent column leaves it invalid and lookups on that column use a full scan.
			if (!receiverIndex.valid()) {
				try {
					if (table.column_exists(lookupStrings[2]))
						createIndex(receiverIndex, lookupStrings[2]);
				} catch (Exception e) {
					throw wrapException(e);
				}
			}

			shotIndex = new TraceTable_Huge_SingleColumnIndexer(path, lookupStrings[0]);
			if (!shotIndex.valid()) {
				try {
					if (table.column_exists(lookupStrings[4]))
						createIndex(shotIndex, lookupStrings[4]);
				} catch (Exception e) {
					throw wrapException(e);
				}
			}
		} catch (Exception e) {
			// Construction failures are recorded but not thrown, so the caller gets an object
			// whose later fields may be unset.
			ExceptionMonitor.add(e);
		}
	}
	public TraceTable_Huge_SingleColumnIndexer receiverIndexer() {
		return receiverIndex;
	}
	public TraceTable_Huge_SingleColumnIndexer shotIndexer() {
		return shotIndex;
	}
	@Override
	public void recreateReceiverIndex() {
		try {
			createIndex(receiverIndex, lookupStrings[2]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}			
	}
	@Override
	public void recreateIndexers() {
		try {
			// If the first rebuild throws, the second is not attempted.
			createIndex(shotIndex, lookupStrings[4]);
			createIndex(receiverIndex, lookupStrings[2]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public void exportColumn(String name, boolean round) {		
		try {
			if (!table.column_exists(name))
				return;
			
			int index = table.column_indexOfColumn(name);
			boolean is_int = false;
			DataType type = table.column_type(index);
			try {
				// Int and Short columns are read with getInt; every other type is read as a float.
				if ((type == DataType.Int) || (type == DataType.Short)) {
					is_int = true;
				}
			} catch (Exception e) {
				throw wrapException(e);
			}
			
			// The column name and a suffix are appended directly to the table path with no
			// separator added.
			String filePath = table.path() + "" + name + lookupStrings[5];	
			long i;	
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filePath)));         
			for (i = 0; i < table.rowCount(); ++i) {
				if (is_int) {
					writer.println(Integer.toString(table.getInt(i, index)));
				} else {
					float value = table.getFloat(i, index);
					// Math.round on a float returns an int, so 2.5f is written as 3 and -2.5f as
					// -2.
					if (round)
						writer.println(Integer.toString(Math.round(value)));
					else
						writer.println(Float.toString(value));
				}					
				
				// Prints progress every 100000 rows, starting with row 0.
				if ((i % 100000) == 0)
					System.out.println(" " + i);
			}
			writer.close();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public ITraceTable traceTable() {
		return table;
	}
	@Override
	public void populateEnsemble(Ensemble traces, String columnName, int rangeStart, int rangeEnd, String attr1, int vmin, int vmax) throws Exception {
		try {
			long t1 = System.currentTimeMillis();
			
			table.populateEnsemble(traces, columnName, rangeStart, rangeEnd, attr1, vmin, vmax);
			
			long t2 = System.currentTimeMillis();
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	@Override
	public void prepareIndexColumn(String columnName, int valueRangeStart, int valueRangeEnd) throws Exception {
		try {
			// The count starts from zero, so each call replaces the previous selection instead of
			// extending it.
			matchCount = 0;
			boolean useLookup = false;
			int colIndex = 0;
			if (columnName.equalsIgnoreCase(lookupStrings[4])) { // shots
				if (shotIndex.valid()) {							
					// Both bounds are inclusive, so a range of 10 to 12 makes three lookups; the
					// running count is passed in and the returned value replaces it.
					for (int rangeVal = valueRangeStart; rangeVal <= valueRangeEnd; ++rangeVal) {
						try {
							matchCount = shotIndex.get(rangeVal, matchCount, rowIds);
						} catch (Exception e) {
							throw wrapException(e);
						}
					}	
					
					// An index that matches nothing leaves useLookup false, so the full scan below
					// still runs, starting from a count of zero.
					if (matchCount > 0)
						useLookup = true;
				}
			} else if (columnName.equalsIgnoreCase(lookupStrings[2])) { // receivers
				if (receiverIndex.valid()) {
					for (int rangeVal = valueRangeStart; rangeVal <= valueRangeEnd; ++rangeVal) {							 
						try {
							matchCount = receiverIndex.get(rangeVal, matchCount, rowIds);
						} catch (Exception e) {
							throw wrapException(e);
						}	
					}	
					
					if (matchCount > 0)
						useLookup = true;				
				}
			}
			if (!useLookup) {		
				try {
					// This scan also serves column names that match neither indexer.
					colIndex = table.column_indexOfColumn(columnName);
				} catch (Exception e) {
					throw wrapException(e);
				}
				
				// traces
				for (long traceIndex = 0; traceIndex < table.rowCount(); ++traceIndex) {
					int columnValue = table.getInt(traceIndex, colIndex);
					try {
						// Inclusive range test: with a range of 5 to 7, a row holding 7 is kept
						// and a row holding 8 is skipped.
						if ((columnValue >= valueRangeStart) && (columnValue <= valueRangeEnd)) {
							try {
								// Row numbers are written at consecutive positions starting at
								// matchCount, so the buffer stays packed.
								rowIds.putLong(matchCount, traceIndex);
								matchCount++;
							} catch (Exception e) {
								throw wrapException(e);
							}						
						}
					} catch (Exception e) {
						throw wrapException(e);
					}
				}	
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	@Override
	public void setIntValueUsingPreparedIndices(String columnNameToSet, int newValue) throws Exception {
		try {
			// A missing column returns quietly, leaving all rows unchanged.
			if (!table.column_exists(columnNameToSet))
				return;

			int colIndex = table.column_indexOfColumn(columnNameToSet);
			// Relies on a prior prepareIndexColumn call; a populateEnsemble call made in between
			// that uses an indexer overwrites rowIds and matchCount, which changes the rows
			// written here.
			for (int i = 0; i < matchCount; ++i) {
				long ti = rowIds.getLong(i);			
				try {
					table.putInt(ti, colIndex, newValue);
				} catch (Exception e) { throw wrapException(e); }
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	@Override
	public void populateEnsemble(Ensemble traces, String columnName, int valueRangeStart, int valueRangeEnd) throws Exception {
		try {
			boolean useLookup = false;
			if (columnName.equalsIgnoreCase(lookupStrings[4])) { // shots
				if (shotIndex.valid()) {	
					// matchCount is reset only on the indexed path; the fallback below leaves the
					// shared buffer and count as they were.
					matchCount = 0;
						for (int rangeVal = valueRangeStart; rangeVal <= valueRangeEnd; ++rangeVal) {
							try {
								matchCount = shotIndex.get(rangeVal, matchCount, rowIds);
							} catch (Exception e) {
								throw wrapException(e);
							}
						}
					if (matchCount > 0) {
						useLookup = true;
						// Hands the table only the collected row numbers, so it reads just the
						// matching rows.
						table.populateEnsemble(traces, rowIds, matchCount);
						return;
					}
				}
			} else if (columnName.equalsIgnoreCase(lookupStrings[2])) { // receivers
				if (receiverIndex.valid()) {
					matchCount = 0;
					for (int rangeVal = valueRangeStart; rangeVal <= valueRangeEnd; ++rangeVal) {
						try {
							matchCount = receiverIndex.get(rangeVal, matchCount, rowIds);
						} catch (Exception e) {
							throw wrapException(e);
						}
					}
					if (matchCount > 0) {
						useLookup = true;
						table.populateEnsemble(traces, rowIds, matchCount);
						return;
					}
				}
			}
			
			// Reached when the column has no valid indexer or the indexer matched nothing; the
			// table then filters by the value range itself.
			if (!useLookup)
				table.populateEnsemble(traces, columnName, valueRangeStart, valueRangeEnd);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	public void populateEnsemble(Ensemble traces, String columnName, List<Integer> values) throws Exception {
		try {
			boolean useLookup = false;
			if (columnName.equalsIgnoreCase(lookupStrings[4])) { // shots
				if (shotIndex.valid()) {
					matchCount = 0;
					// Each listed value is looked up separately, so a value given twice is looked
					// up twice.
					for (int rangeVal : values) {
						try {
							matchCount = shotIndex.get(rangeVal, matchCount, rowIds);
						} catch (Exception e) {
							throw wrapException(e);
						}
					}
					if (matchCount > 0) {
						useLookup = true;
						table.populateEnsemble(traces, rowIds, matchCount);
						return;
					}
				}
			} else if (columnName.equalsIgnoreCase(lookupStrings[2])) { // receivers
				if (receiverIndex.valid()) {
					matchCount = 0;
					for (int rangeVal : values) {
						try {
							matchCount = receiverIndex.get(rangeVal, matchCount, rowIds);
						} catch (Exception e) {
							throw wrapException(e);
						}
					}
					if (matchCount > 0) {
						useLookup = true;
						table.populateEnsemble(traces, rowIds, matchCount);
						return;
					}
				}
			}
			
			if (!useLookup)
				table.populateEnsemble(traces, columnName, values);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public void createIndex(TraceTable_Huge_SingleColumnIndexer indexer, String columnName) throws Exception {
		try {
			// Clearing comes first, so an indexer whose column is absent ends up empty instead of
			// keeping stale entries.
			indexer.clear();
	
			// Only generate a new index if the column exists in the
			// trace table.
			if (!table.column_exists(columnName)) {
				return;
			}
			// prepare_new must precede the add_new calls and finish_new must follow the last one,
			// so each row is added between them in row order.
			indexer.prepare_new();			
			int colIndex = table.column_indexOfColumn(columnName);			
			long totalRows = table.rowCount();			
			for (long traceIndex = 0; traceIndex < totalRows; ++traceIndex) {
				// Every column value is read as an int, regardless of the column's declared type.
				int columnValue = table.getInt(traceIndex, colIndex);	
				try {
					indexer.add_new(columnValue, traceIndex);
				} catch (Exception e) {
					throw wrapException(e);
				}
			}
			indexer.finish_new();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	@Override
	public String path() {
		return table.path();
	}
	
	private final static String lookupStrings[];
	static {
		// Decodes two encoded segments of length-prefixed parts, the first with key 7, the second with key 119
		String strings[] = new String[6];
		int indx = 0;
		String encoded = "";
		int delta = "".length();
		int strLength = 6;
		int readOffset = -1;
		int segmentKey = 7;
		while (delta > 0) {
			++readOffset;
			char buffer[] = encoded.substring(readOffset, readOffset + strLength).toCharArray();
			// Each character is XORed with the segment key and with one of seven values chosen by
			// its position modulo 7.
			for (int s = 0, q; s < buffer.length; s++) buffer[s] ^= (char)(segmentKey ^ ((q = s % 7) == 6 ? 70 : q == 5 ? 27 : q == 4 ? 104 : q == 3 ? 77 : q == 2 ? 97 : q == 1 ? 41 : 107));
			strings[indx++] = new String(buffer).intern();
			readOffset += strLength;
			if (readOffset < delta) {
				// After each part, the character that follows it gives the length of the next
				// part.
				strLength = encoded.charAt(readOffset);
				continue;
			}
			if (segmentKey == 119)
				break;
			encoded = "";
			delta = "".length();
			strLength = 6;
			readOffset = -1;
			segmentKey = 119;
		}
		
		lookupStrings = strings;
	}
	/**
	 * Returns its argument unchanged, so each throw of its result rethrows the original exception.
	 */
	private static Exception wrapException(Exception ex) {
		return ex;
	}	
}
