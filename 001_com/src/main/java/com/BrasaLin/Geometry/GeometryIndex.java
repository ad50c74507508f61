/*
 * Indexes the rows of a geometry table by group id and links each row to a row of a primary table
 * through a key triple of row key, optional group key and optional sub-key. load takes the three
 * tables from the inherited tables map, checks the geometry range columns, then rebuilds both
 * maps. filterRange and the pager cache read the state that load leaves behind. A geometry row
 * whose triple has no primary match is left out of its group, and a position that falls in no
 * range of its group adds to skippedCount.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 *<p>Groups geometry table rows by id and links them to primary table rows by key.</p>
 */
public class GeometryIndex extends ConfigStore
{

	/**
	 * One group of geometry rows sharing a group id: rowIndices holds their row numbers in the
	 * geometry table, and rowId holds the primary row matched by the last of them to find a match,
	 * staying 0 if none did.
	 */
	public class KeyGroup
	{
		public ArrayList<Integer> rowIndices = new ArrayList<>();
		public int key;
		public int rowId = 0;

		public KeyGroup(int key_)
		{
			key = key_;
		}
	}



	//-----------------------------------------------------------------------------------------------------------------
	// Class Data
	//-----------------------------------------------------------------------------------------------------------------
	protected HashMap_Integers<KeyGroup> groupsById = new HashMap_Integers<KeyGroup>();
	/**
	 * Maps each (subKey, rowKey, key) triple to its primary table row number; buildIndexes clears
	 * and refills it together with groupsById.
	 */
	protected HashMap_Integers<Integer> rowsByKey = new HashMap_Integers<Integer>();

	/**
	 * These three are set by load and stay null until it runs.
	 */
	protected Table_Abstract primaryTable = null;
	protected Table_Abstract secondaryTable = null;
	protected Table_Abstract geometryTable = null;

	public static String shapeTableName;
	public static String pointTableName;
	public static String lineTableName;

	public String errorMessage = "";

	/**
	 * These two are set by buildIndexes from whether the primary table has the group-key and
	 * sub-key columns, and they decide which parts of each triple are read.
	 */
	protected boolean hasSubKey = false;
	protected boolean hasKey = false;
	protected boolean isLoaded = false;
	protected boolean isValid = false;

	/**
	 * Column positions in the primary table; the u-prefixed fields below hold the matching
	 * positions in the geometry table.
	 */
	protected int rowKeyColumn;
	protected int subKeyColumn;
	protected int groupKeyColumn;

	protected int uRowKeyColumn;
	protected int uSubKeyColumn;
	protected int uGroupKeyColumn;

	/**
	 * Geometry-table columns for each row's range start, end and a third value, found by
	 * validateGeometryColumns and read by filterRange.
	 */
	protected int uStartColumn;
	protected int uEndColumn;
	protected int uExtraColumn;

	/**
	 * Counts filterRange calls that matched no range, including ids with no group; load resets it.
	 */
	protected int skippedCount = 0;

	private static final String[] STRINGS;

	// Decodes the class strings: two blocks of length-prefixed pieces, each block with its own seed.
	static
	{
		// Each decoded piece fills the next slot in order.
		String[] strings = new String[31];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int pieceLength = 10;
		int seed = 57;
		boolean lastBlock = false;
		int index = -1;
		// Each pass XORs one piece, interns it, then takes the next piece's length from the
		// character right after it; when a block runs out, the second block is started once with
		// its own length and seed, and the loop ends after that block.
		while (dataLength > 0)
		{
			index++;
			char[] chars = data.substring(index, index + pieceLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				// The mask repeats every seven characters of a piece and is combined with the
				// current block's seed.
				switch (i % 7)
				{
					case 0:
						mask = 38;
						break;
					case 1:
						mask = 64;
						break;
					case 2:
						mask = 38;
						break;
					case 3:
						mask = 24;
						break;
					case 4:
						mask = 12;
						break;
					case 5:
						mask = 56;
						break;
					default:
						mask = 106;
						break;
				}
				chars[i] = (char) (chars[i] ^ (seed ^ mask));
			}
			strings[count++] = new String(chars).intern();
			index += pieceLength;
			if (index < dataLength)
			{
				pieceLength = data.charAt(index);
				continue;
			}
			if (lastBlock)
			{
				break;
			}
			lastBlock = true;
			data = "";
			dataLength = data.length();
			pieceLength = 9;
			seed = 127;
			index = -1;
		}
		STRINGS = strings;
		shapeTableName = STRINGS[14];
		pointTableName = STRINGS[7];
		lineTableName = STRINGS[11];
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * <p>Constructs a new instance.</p>
	 */
	public GeometryIndex(String directory) throws Exception
	{
		// Any failure, such as the settings file not reading, goes to ExceptionMonitor and is not
		// rethrown, so the object is still built without its settings.
		try
		{
			this.directory = directory;
			String path = SharedApplicationData.geometryProjectPath();
			basePath = Tools_FileSystem.confirmSubDirectoryExists(path, this.directory);
			settingsFile = basePath + STRINGS[17];

			parameters.read(settingsFile);
			modified = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Implementation Methods
	//-----------------------------------------------------------------------------------------------------------------

	protected boolean validateGeometryColumns()
	{
		try
		{
			// Three columns are checked in turn, and the check stops at the first missing one with
			// that column's own message in errorMessage.
			if (!geometryTable.column_exists(STRINGS[18]))
			{
				errorMessage = STRINGS[12];
				return false;
			}

			if (!geometryTable.column_exists(STRINGS[25]))
			{
				errorMessage = STRINGS[10];
				return false;
			}

			if (!geometryTable.column_exists(STRINGS[29]))
			{
				errorMessage = STRINGS[20];
				return false;
			}

			uStartColumn = geometryTable.column_indexOfColumn(STRINGS[19]);
			uEndColumn = geometryTable.column_indexOfColumn(STRINGS[9]);
			uExtraColumn = geometryTable.column_indexOfColumn(STRINGS[26]);
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	protected boolean buildIndexes()
	{
		try
		{
			// Both maps are cleared first so that a repeated load keeps no groups or keys from an
			// earlier build.
			groupsById.clear();
			rowsByKey.clear();


			if (!primaryTable.column_exists(STRINGS[27]))
			{
				errorMessage = STRINGS[30];
				return false;
			}
			if (!geometryTable.column_exists(STRINGS[4]))
			{
				errorMessage = STRINGS[5];
				return false;
			}


			rowKeyColumn = primaryTable.column_indexOfColumn(STRINGS[24]);
			uRowKeyColumn = geometryTable.column_indexOfColumn(STRINGS[15]);

			hasKey = primaryTable.column_exists(STRINGS[22]);
			// A group-key column in the primary table needs its partner in the geometry table;
			// without it the build fails instead of matching on part of the key.
			if (hasKey)
			{
				if (!geometryTable.column_exists(STRINGS[16]))
				{
					errorMessage = STRINGS[6];
					return false;
				}

				uGroupKeyColumn = geometryTable.column_indexOfColumn(STRINGS[1]);
				groupKeyColumn = primaryTable.column_indexOfColumn(STRINGS[0]);
			}

			hasSubKey = primaryTable.column_exists(STRINGS[8]);
			if (hasSubKey)
			{
				if (!geometryTable.column_exists(STRINGS[13]))
				{
					errorMessage = STRINGS[23];
					return false;
				}
				subKeyColumn = primaryTable.column_indexOfColumn(STRINGS[21]);
				uSubKeyColumn = geometryTable.column_indexOfColumn(STRINGS[3]);
			}


			for (int row = 0; row < primaryTable.row_count(); row++)
			{
				// Key parts that are not read are set to -9999, so both tables build triples of
				// the same form; a row with rowKey 5 and neither optional column is stored under
				// (-9999, 5, -9999).
				int subKey = -9999;
				int rowKey = primaryTable.getInt(row, rowKeyColumn);
				int key = -9999;

				if (hasKey && groupKeyColumn >= 0) key = primaryTable.getInt(row, groupKeyColumn);

				if (hasSubKey && subKeyColumn >= 0) subKey = primaryTable.getInt(row, subKeyColumn);

				// A triple seen twice means two primary rows share a key; the build then fails
				// with the maps partly filled.
				if (rowsByKey.containsKey(subKey, rowKey, key))
				{
					errorMessage = STRINGS[2];
					return false;
				}

				rowsByKey.put(new Integer(row), subKey, rowKey, key);
			}

			int count1 = 0;
			int groupId_column = geometryTable.column_indexOfColumn(STRINGS[28]);
			for (int row = 0; row < geometryTable.row_count(); row++)
			{
				int groupId = geometryTable.getInt(row, groupId_column);

				// A group is made on the first row with each id even if none of its rows finds a
				// primary match, so filterRange may find a group with no rows.
				if (!groupsById.containsKey(groupId))
				{
					groupsById.put(new KeyGroup(groupId), groupId);
				}

				KeyGroup group = groupsById.get(groupId);

				int subKey = -9999;
				int rowKey = geometryTable.getInt(row, uRowKeyColumn);
				int key = -9999;
				if (hasKey && uGroupKeyColumn >= 0) key = geometryTable.getInt(row, uGroupKeyColumn);
				if (hasSubKey && uSubKeyColumn >= 0) subKey = geometryTable.getInt(row, uSubKeyColumn);

				// Only rows whose triple is in the primary table join the group, and each such row
				// overwrites rowId.
				if (rowsByKey.containsKey(subKey, rowKey, key))
				{
					group.rowIndices.add(row);
					group.rowId = rowsByKey.get(subKey, rowKey, key);
				}
				else
				{
					count1++;
				}
			}

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		return false;
	}

	/**
	 * Accepts position when it lies inside an inclusive start-to-end range of any row in the
	 * group, otherwise adds one to skippedCount; with ranges 10 to 20 and 30 to 40, position 20
	 * returns at once and position 25 adds one.
	 */
	public void filterRange(int groupId, int position, ByteBuffer filter, int filterOffset)
	{
		try
		{
			// An id with no group counts as a miss, the same as a position outside every range.
			if (!groupsById.containsKey(groupId))
			{
				skippedCount++;
				return;
			}

			KeyGroup group = groupsById.get(groupId);
			int start, end, extra;
			for (int row : group.rowIndices)
			{
				// Ranges are read from the geometry table on each call, not kept in the group.
				start = geometryTable.getInt(row, uStartColumn);
				end = geometryTable.getInt(row, uEndColumn);
				extra = geometryTable.getInt(row, uExtraColumn);

				// A position inside any of the group's ranges is accepted.
				if (position >= start && position <= end)
				{
					return;
				}
			}
			skippedCount++;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------
	// Public Methods
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Loads the tables and builds the indexes.
	 *
	 * @return success state
	 */
	public boolean load()
	{
		try
		{
			skippedCount = 0;
			primaryTable = tables.get(pathKey);
			secondaryTable = tables.get(fileKey);
			// Validation runs before the build, so a missing range column makes load fail before
			// either map is cleared.
			geometryTable = tables.get(com.BrasaLin.Geometry.GeometryIndex.countKey);
			if (!validateGeometryColumns()) return false;
			// The result is true only when both steps succeed; an exception from either one is
			// logged and gives false.
			if (buildIndexes()) return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Holds one pager per key, so getPager builds each pager once.
	 */
	protected java.util.HashMap<String, com.BrasaLin.Windows.ASCII.CellEvent> pagers = new java.util.HashMap<String, com.BrasaLin.Windows.ASCII.CellEvent>();

	/**
	 * The pager of one of the project's data files: its lines with the fields of the file's layout
	 * ({@link #loadAsciiFile}) marked. The data file is the one stored under the key ({@link #getString}); the pager is
	 * made once a key and reads the file again each time it is asked for.
	 */
	public com.BrasaLin.Windows.ASCII.CellEvent getPager(String key)
	{
		com.BrasaLin.Windows.ASCII.CellEvent pager = pagers.get(key);
		if (pager == null)
		{
			// The layout from loadAsciiFile is fixed when the pager is made, and later calls reuse
			// it.
			pager = new com.BrasaLin.Windows.ASCII.CellEvent(null, loadAsciiFile(key));
			pagers.put(key, pager);
		}
		pager.loadFile(getString(key));
		return pager;
	}
}
