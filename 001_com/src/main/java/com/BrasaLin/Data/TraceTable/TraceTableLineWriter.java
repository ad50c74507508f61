/*
 * Writes one text line per trace row to a shared BufferedWriter. Each line holds the float from
 * the chosen column, optionally blanked or skipped when the shot or receiver flag is set, and is
 * formatted by whichever output mode is enabled. The modes run in a fixed order and each one
 * overwrites the result, so the last enabled mode wins; with none enabled an empty line is
 * written. Column indices in the shot and receiver tables are looked up on first use and then
 * cached. Format patterns and column names come from a static table built once when the class
 * loads.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedWriter;

public class TraceTableLineWriter extends TraceTableScanner { 
	protected BufferedWriter writer;
	protected boolean blankOnFlag;
	protected boolean skipFlagged;
	protected boolean writeDetailA;
	protected boolean writeDetailB;
	protected boolean writeCoords;
	protected boolean writeDetailC;
	protected boolean writeDetailD;
	
	protected int valueColumn;
	protected int labelColumnIndex;
	protected int otherColumnIndex;
	
	public TraceTableLineWriter(final ITraceTableScannerMonitor monitor, final ITraceTable traceTable, final BufferedWriter writer, final String columnName, final boolean blankOnFlag, final boolean skipFlagged, 
	final boolean writeCoords, final boolean writeDetailA, final boolean writeDetailB, final boolean writeDetailC, final boolean writeDetailD) {
		// Negative sentinels make scanRow resolve these two indices on first use.
		labelColumnIndex = -9999;
		otherColumnIndex = -9999;
		try {
			this.writeCoords = writeCoords;
			this.writeDetailA = writeDetailA;
			this.writeDetailB = writeDetailB;
			this.writeDetailC = writeDetailC;
			this.writeDetailD = writeDetailD;
			this.blankOnFlag = blankOnFlag;
			this.skipFlagged = skipFlagged;
			this.monitor = monitor;
			this.writer = writer;
			this.valueColumn = traceTable.column_indexOfColumn(columnName);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	 
	@Override
	public void scanRow() throws Exception {
		try {
			float value = traceTable.getFloat(rowIndex, valueColumn);
			// When blankOnFlag and skipFlagged are both set, skipping takes over and the blanked
			// value is never written.
			if (shotFlag || receiverFlag) {
				if (blankOnFlag) {value = -9999;}
				if (skipFlagged) {
					return;
				}
			}
			// Negative stored values are skipped as well, for example a stored -9999, but only
			// when skipFlagged is set.
			if (value < 0 && skipFlagged) {
				return;
			}
			String result = "";
			if (writeCoords)  {
				// Coordinates are cast to int, which truncates toward zero, so 1234.7 becomes
				// 1234.
				result = String.format(lookupStrings4[9], (int)shotX, (int)shotY, (int)receiverX, (int)receiverY, value);
			}
			if (writeDetailA) {
				// The cached index is shared with the writeDetailB branch below, so whichever
				// branch resolves it first fixes it for both.
				if (labelColumnIndex < 0) {
					labelColumnIndex = shotTable.column_indexOfColumn(lookupStrings4[10]);
				}
				if (otherColumnIndex < 0) {
					otherColumnIndex = traceTable.column_indexOfColumn(lookupStrings4[4]);
				}
				int shotLabel = shotTable.getInt(shotRow, labelColumnIndex);
				int otherLabel = traceTable.getInt(rowIndex, otherColumnIndex);
				result = String.format(lookupStrings4[5], shotLabel, otherLabel, value);
			}
			if (writeDetailB) {
				if (labelColumnIndex < 0) {
					labelColumnIndex = shotTable.column_indexOfColumn(lookupStrings4[3]);
				}
				int shotLabel = shotTable.getInt(shotRow, labelColumnIndex);
				result = String.format(lookupStrings4[8], shotLabel, receiverStatus, value);
			}
			if (writeDetailC) {
				// These indices persist across rows, so each column is looked up only once per
				// scanner.
				if (shotFoldColumn < 0) {
					shotFoldColumn = shotTable.column_indexOfColumn(lookupStrings4[0]);
				}
				if (receiverStatusColumn < 0) {
					receiverStatusColumn = receiverTable.column_indexOfColumn(lookupStrings4[2]);
				}
				int shotFold = shotTable.getInt(shotRow, shotFoldColumn);
				int receiverStatus = receiverTable.getInt(receiverRow, receiverStatusColumn);
				result = String.format(lookupStrings4[8], shotFold, receiverStatus, value);
			}	
			// This branch runs last, so its five-field line replaces any result built by an
			// earlier mode.
			if (writeDetailD) {
				if (shotStatusColumn < 0) {
					shotStatusColumn = shotTable.column_indexOfColumn(lookupStrings4[1]);
				}
				if (shotFoldColumn < 0) {
					shotFoldColumn = shotTable.column_indexOfColumn(lookupStrings4[2]);
				}
				if (receiverIntColumn < 0) {
					receiverIntColumn = receiverTable.column_indexOfColumn(lookupStrings4[6]);
				}
				if (receiverStatusColumn < 0) {
					receiverStatusColumn = receiverTable.column_indexOfColumn(lookupStrings4[2]);
				}
				int shotStatus = shotTable.getInt(shotRow, shotStatusColumn);
				int shotFold = shotTable.getInt(shotRow, shotFoldColumn);
				int receiverInt = receiverTable.getInt(receiverRow, receiverIntColumn);
				int receiverStatus = receiverTable.getInt(receiverRow, receiverStatusColumn);
				result = String.format(lookupStrings4[7], shotStatus, shotFold, receiverInt, receiverStatus, value);
			}
			// The write happens on every row that is not skipped, so the output has one line per
			// written trace.
			writer.write(result);
			writer.newLine();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	 
	@Override
	public void finish() throws Exception { 
	}
	
	/**
	 * Holds 11 entries, indices 0 to 10, used above as format patterns and column names.
	 */
	private static final String[] lookupStrings4;
	
		// Decodes the XOR-encoded lookup strings
		static {
			String[] strings = new String[11];
			int stringIndex = 0;
			String parityString = ""; 
			int parityStringLength = parityString.length();
			char charCount = 11;
			int parityStringIndex = -1;
			outer_loop:  while (parityStringLength > 0) {
				int keyIndex = 60;
				parityStringIndex = parityStringIndex + 1;
				// Each piece is a substring whose length comes from the character just before it.
				String currentString = parityString.substring(parityStringIndex,  parityStringIndex + charCount);
				int pass = -1;
				while (true) {
					char[] characters = currentString.toCharArray();
					for (int i = 0;  i < characters.length;  i++) {
						int mask;
						// The mask cycles every 7 characters and is combined with keyIndex before
						// the XOR.
						switch (i % 7) {
						case 0:
							mask = 113;
							break;
						case 1:
							mask = 56;
							break;
						case 2:
							mask = 50;
							break;
						case 3:
							mask = 86;
							break;
						case 4:
							mask = 91;
							break;
						case 5:
							mask = 91;
							break;
						default:
							mask = 6;
							break;
						}
						characters[i] = (char)(characters[i] ^ (keyIndex ^ mask));
					}
					String workString = new String(characters).intern();
					// Pass -1 handles the first segment; after it, keyIndex switches to 86 and
					// pass 0 handles the second segment.
					switch (pass) {
					case 0:
						strings[stringIndex++] = workString;
						if ((parityStringIndex += charCount) < parityStringLength) {
							charCount = parityString.charAt(parityStringIndex);
							break;
						}
						break outer_loop;
					default:
						strings[stringIndex++] = workString;
						if ((parityStringIndex += charCount) < parityStringLength) {
							charCount = parityString.charAt(parityStringIndex);
							continue outer_loop;
						}
						parityString = "";
						parityStringLength = parityString.length();
						charCount = 22;
						parityStringIndex = -1;
						break;
					}
					keyIndex = 86;
					parityStringIndex = parityStringIndex + 1;
					currentString = parityString.substring(parityStringIndex,  parityStringIndex + charCount);
					pass = 0;
				}
			}
			// Entries are filled in order by stringIndex, and any slot not reached stays null.
			lookupStrings4 = strings;
		}

}
