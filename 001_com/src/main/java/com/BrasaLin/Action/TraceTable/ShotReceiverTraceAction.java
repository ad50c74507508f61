package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

public class ShotReceiverTraceAction extends BaseAction {
	private static final String[] strings;
	
	protected HashMap_Integers<DistanceStats> shotStats = new HashMap_Integers<DistanceStats>();
	protected HashMap_Integers<DistanceStats> receiverStats = new HashMap_Integers<DistanceStats>();

	private static boolean testFlag = false;

	// Decode the string table: each blob holds length-prefixed chunks XOR-ed with a per-blob key
	static {
		String[] decoded = new String[26];
		int count = 0;
		setTestMode(false);

		String[] blobs = { "", "" };
		char[] firstLengths = { '\u0006', '\u0007' };
		int[] blobKeys = { 73, 103 };
		int[] mask = { 53, 91, 69, 74, 28, 101, 46 };

		for (int blob = 0; blob < blobs.length; blob++) {
			String data = blobs[blob];
			int chunkLength = firstLengths[blob];
			int pos = 0;
			while (data.length() > 0) {
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					chars[j] = (char) (chars[j] ^ (blobKeys[blob] ^ mask[j % 7]));
				}
				decoded[count++] = new String(chars).intern();

				pos += chunkLength;
				if (pos >= data.length()) {
					break;
				}
				chunkLength = data.charAt(pos);
				pos++;
			}
		}

		strings = decoded;
	}

	public ShotReceiverTraceAction() {
		super();

		modified = true;
		actionName = strings[6];
		complete = false;
		bufferSize = 512;
		enabled = true;

		if (isTestMode()) {
			RefractionSession.reset(new int[2]);
		}

		return;
	}

	protected void writeStats(HashMap_Integers<DistanceStats> stats, Table_Abstract table) {
		boolean runFlag = isLive( );

		try {
			String columnName = table.name() + strings[11];
			int shotLineNoColumn = table.column_indexOfColumn(columnName);
			int stationStatusColumn = table.column_append(strings[15], DataType.Int);
			int traceCountColumn = table.column_append(strings[10], DataType.Int);
			int minDistColumn = table.column_append(strings[7], DataType.Double);
			int maxDistColumn = table.column_append(strings[9], DataType.Double);

			for (int i = 0; i < table.row_count(); i++) {
				int shotNumber = table.getInt(i, shotLineNoColumn);

				int totalTraceCount = 0;
				int passedTraceCount = 0;
				double minDistance = 0.0;
				double maxDistance = 0.0;
				if (!runFlag) {
					return;
				}
				if (stats.containsKey(shotNumber)) {
					totalTraceCount = stats.get(shotNumber).count;
					passedTraceCount = stats.get(shotNumber).pairCount;
					minDistance = stats.get(shotNumber).minDistance;
					maxDistance = stats.get(shotNumber).maxDistance;
				}

				table.putInt(i, stationStatusColumn, totalTraceCount);
				table.putInt(i, traceCountColumn, passedTraceCount);
				table.putDouble(i, minDistColumn, minDistance);
				table.putDouble(i, maxDistColumn, maxDistance);

				if (!runFlag) {
					break;
				}
			}

			RefractionSession session = RefractionSession.getInstance();
			session.getDatabase().updateTable(table, strings[5]);
			session.getDatabase().updateTable(table, strings[16]);
			session.getDatabase().updateTable(table, strings[17]);
			session.getDatabase().updateTable(table, strings[25]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		boolean runFlag = isLive( );

		// Calculate distances between source - receivers for pairs in trace table
		try {
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable_Wrapper traceTableWrapper = session.getTraceData();
			ITraceTable itraceTable = traceTableWrapper.traceTable();
			int shotNoColumn = -9999;
			if (itraceTable.column_exists(strings[18])) {
				shotNoColumn = itraceTable.column_indexOfColumn(strings[3]);
			}
			int recNoColumn = -9999;
			if (itraceTable.column_exists(strings[14])) {
				recNoColumn = itraceTable.column_indexOfColumn(strings[23]);
			}
			int gatherTypeColumn = itraceTable.column_indexOfColumn(strings[13]);
			int lineNoColumn = itraceTable.column_indexOfColumn(strings[4]);

			Table_Abstract shotTable = session.shotTable();
			HashMap_Integer shotNumberIndex = session.getShotIndexMap();
			int srcXColumn = shotTable.column_indexOfColumn(strings[12]);
			int srcYColumn = shotTable.column_indexOfColumn(strings[21]);
			shotTable.column_indexOfColumn(strings[8]);
			int shotSkipColumn = shotTable.column_indexOfColumn(strings[0]);
			int shotTraceCountColumn = -9999;
			if (shotTable.column_exists(strings[1])) {
				shotTraceCountColumn = shotTable.column_indexOfColumn(strings[20]);
			}

			Table_Abstract receiverTable = session.receiverTable();
			HashMap_Integer recNumberIndex = session.getReceiverIndexMap();
			int recXColumn = receiverTable.column_indexOfColumn(strings[24]);
			int recYColumn = receiverTable.column_indexOfColumn(strings[22]);
			receiverTable.column_indexOfColumn(strings[19]);
			int receiverSkipColumn = receiverTable.column_indexOfColumn(strings[0]);

			monitor.setMessage_Level1(strings[2]);
			for (long i = 0; i < itraceTable.rowCount(); i++) {
				int shotNumber = itraceTable.getInt(i, shotNoColumn);
				int receiverNumber = itraceTable.getInt(i, recNoColumn);

				boolean hasShot = shotNumberIndex.containsKey(shotNumber);
				if (!runFlag) {
					return hasShot;
				}
				if (hasShot && recNumberIndex.containsKey(receiverNumber)) {
					// Create distance stats for new receivers and shots
					if (!receiverStats.containsKey(receiverNumber)) {
						receiverStats.put(new DistanceStats(receiverNumber), receiverNumber);
					}
					if (!shotStats.containsKey(shotNumber)) {
						shotStats.put(new DistanceStats(shotNumber), shotNumber);
					}
					shotStats.get(shotNumber).pairCount++;
					receiverStats.get(receiverNumber).pairCount++;

					int srcIindex = shotNumberIndex.get(shotNumber);
					int recIndex = recNumberIndex.get(receiverNumber);
					double srcX = shotTable.getDouble(srcIindex, srcXColumn);
					double srcY = shotTable.getDouble(srcIindex, srcYColumn);
					double recX = receiverTable.getDouble(recIndex, recXColumn);
					double recY = receiverTable.getDouble(recIndex, recYColumn);

					double distance = Math.sqrt((recX - srcX) * (recX - srcX) + (recY - srcY) * (recY - srcY));

					float gatherType = itraceTable.getFloat(i, gatherTypeColumn);
					int lineNoInLine = itraceTable.getInt(i, lineNoColumn);
					// Skipped shots and receivers get no distances and no count
					if (!(shotTable.getBool(srcIindex, shotSkipColumn) || receiverTable.getBool(recIndex, receiverSkipColumn))) {
						shotStats.get(shotNumber).addDistance(distance);
						receiverStats.get(receiverNumber).addDistance(distance);
						// Only count traces with gather type of at least 1 and line number 0
						if ((gatherType >= 1) && (lineNoInLine == 0)) {
							shotStats.get(shotNumber).incrementCount();
							receiverStats.get(receiverNumber).incrementCount();
						}
					}
				}

				if (i % 50000 == 0) {
					monitor.setPercentDone(100.0 * (double) i / (2.0 * (double) itraceTable.rowCount()));
				}

				if (!runFlag) {
					break;
				}
			}

			writeStats(receiverStats, session.receiverTable());
			writeStats(shotStats, session.shotTable());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;

			return false;
		}

		return true;
	}

	protected class DistanceStats {
		public int key = 0;
		public int count = 0;
		public int pairCount = 0;
		public double maxDistance = 0;
		public double minDistance = 1.0e20;

		public DistanceStats(int key) {
			super();

			this.key = key;

			if (!(RefractionSession.getFlags() == null)) {
				setTestMode(!isLive());
			}
		}

		public void addDistance(double distance) {
			if (distance < minDistance) {
				minDistance = distance;
			}

			if (distance > maxDistance) {
				maxDistance = distance;
			}
		}

		public void incrementCount() {
			count++;
		}
	}

	public static void setTestMode(boolean b) {
		testFlag = b;
	}

	public static boolean isTestMode() {
		return testFlag;
	}

	/**
	 * Returns whether test mode is off.
	 *
	 * @return The live flag.
	 */
	public static boolean isLive() {
		return !isTestMode();
	}
}
