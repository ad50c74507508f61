/*
 * Reads station statics from one or more text tables and writes them into the session's shot and
 * receiver tables, then into the project database. execute reads every row of every file first, so
 * a missing file or a parse error ends the run before any table changes. apply then runs once for
 * shots and once for receivers. It finds each row's station by a linear search, adds missing
 * stations when allowed, and writes the touched columns back to the database. A history line and a
 * session save end the run.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Imports statics tables into the open refraction project: each row of a table gives a shot ("S") or receiver
 * ("R") station with its static and optionally its x, y and elevation, and lands in the project's shot or receiver
 * table (column {@link #STATIC_COLUMN}). Filled in by ImportDialog2: the folder of the statics projects, the
 * statics table file and whether stations missing from the project tables are added.
 * <p>
 * A row is "kind station static [x y elevation]" (blanks, tabs, commas or semicolons between; lines starting
 * with '#' are comments). When {@link #table} lists items, the file of the same name is read from each item's
 * folder in the statics projects folder, and the item's five offsets are added to the five numbers of its rows
 * (station, static, x, y, elevation); without items the chosen file itself is read with no offsets.
 */
public class StaticsImport extends BaseAction {

	/** parameter: folder that holds the statics projects (the items' folders) */
	public static final String KEY_ROOT = "root";
	/** parameter: the statics table file */
	public static final String KEY_FILE = "file";
	/** parameter: add rows for stations that the project tables do not have yet */
	public static final String KEY_ADD_STATIONS = "add_stations";

	/** column of the shot and receiver tables the statics go into */
	public static final String STATIC_COLUMN = "static";

	/** one source of statics rows: a folder of the statics projects with the offsets for its numbers */
	public static class Item {
		public String name = "";
		public int firstOffset;
		public int secondOffset;
		public int thirdOffset;
		public int fourthOffset;
		public int fifthOffset;

		/**
		 * Index 0 to 4 maps to station, static, x, y and elevation; any other index gives the
		 * fifth offset.
		 */
		int offset(int index) {
			switch (index) {
				case 0: return firstOffset;
				case 1: return secondOffset;
				case 2: return thirdOffset;
				case 3: return fourthOffset;
				default: return fifthOffset;
			}
		}
	}

	/** the items to import with their offsets, as the dialog shows them */
	public static class Table extends AbstractTableModel {
		private static final String[] COLUMNS = { "Folder", "Station offset", "Static offset", "X offset",
				"Y offset", "Elevation offset" };

		public final ArrayList<Item> items = new ArrayList<>();

		@Override
		public int getRowCount() {
			return items.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			Item item = items.get(row);
			// Column 0 is the folder name; columns 1 to 5 are the item's offsets 0 to 4.
			return column == 0 ? item.name : Integer.valueOf(item.offset(column - 1));
		}
	}

	/** one station row read from a statics table: station, static, x, y, elevation (NaN when not given) */
	static class Row {
		boolean shot;
		/**
		 * Values the file does not give stay NaN, which apply treats as do not overwrite.
		 */
		double[] values = { Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	}

	/** the items to import; empty: the chosen file alone */
	public Table table = new Table();

	/** number of shot and receiver rows changed or added by the last run */
	public int shotRows, receiverRows;

	public StaticsImport() {
		actionName = "Statics import";
		modified = true;
		complete = false;
	}

	/** reads the rows of one statics table, adding the item's offsets (null: none) */
	static ArrayList<Row> readRows(File file, Item item) throws Exception {
		ArrayList<Row> rows = new ArrayList<>();
		List<String> lines = Files.readAllLines(file.toPath());
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			// Separators may be mixed and repeated; e.g. "S, 101;  2.5" splits into S, 101 and
			// 2.5.
			String[] fields = line.split("[\\s,;]+");
			// Only the first letter counts and case is ignored, so "shot" and "r" are accepted
			// too.
			String kind = fields[0].toUpperCase();
			if (fields.length < 3 || !(kind.startsWith("S") || kind.startsWith("R")))
				throw new IllegalArgumentException(file.getName() + " line " + (n + 1) + ": expected S|R station static");
			Row row = new Row();
			row.shot = kind.startsWith("S");
			// At most five values are filled from the fields after the kind, each plus its offset.
			// E.g. item offsets 1000, 2, 0, 0, 0 and the line "R 12 3.0" give station 1012 and
			// static 5.0, with x, y and elevation left NaN.
			for (int i = 0; i < row.values.length && i + 1 < fields.length; i++)
				row.values[i] = Double.parseDouble(fields[i + 1]) + (item == null ? 0 : item.offset(i));
			rows.add(row);
		}
		return rows;
	}

	/** puts the rows of one kind into the station table; returns the number of rows changed or added */
	static int apply(DatabaseConnection database, Table_Abstract stations, ArrayList<Row> rows, boolean shot,
			boolean addStations) throws Exception {
		int staticColumn = stations.column_indexOfColumn(STATIC_COLUMN);
		if (staticColumn < 0)
			staticColumn = stations.column_append(STATIC_COLUMN, DataType.Double);
		int[] columns = new int[RefractionSession.STATION_COLUMNS.length];
		for (int i = 0; i < columns.length; i++)
			columns[i] = stations.column_indexOfColumn(RefractionSession.STATION_COLUMNS[i]);
		// Only the station column is required. Absent x, y or elevation columns (index -1) are
		// skipped below.
		if (columns[0] < 0)
			throw new IllegalStateException("the table " + stations.name() + " has no station column");

		// The row count before any adds, so rows from this index on are the new ones exported at
		// the end.
		int stored = stations.row_count();
		int changed = 0;
		for (Row row : rows) {
			if (row.shot != shot)
				continue;
			// The station is rounded to the nearest integer; e.g. 101.6 becomes 102.
			int station = (int) Math.round(row.values[0]);
			int target = -1;
			// The first row with the station wins. The search covers rows added in this loop too,
			// so a station repeated in the input updates its added row instead of adding another.
			for (int r = 0; r < stations.row_count() && target < 0; r++)
				if (stations.getInt(r, columns[0]) == station)
					target = r;
			if (target < 0) {
				if (!addStations)
					continue;
				// A new station row starts with x, y and elevation as NaN, which only values from
				// the file replace.
				target = stations.row_increment();
				stations.putInt(target, columns[0], station);
				for (int i = 1; i < columns.length; i++)
					if (columns[i] >= 0)
						stations.putDouble(target, columns[i], Double.NaN);
			}
			// The static is always written, since a valid line has at least kind, station and
			// static.
			stations.putDouble(target, staticColumn, row.values[1]);
			// x, y and elevation when the statics table gives them
			for (int i = 1; i < columns.length; i++)
				if (columns[i] >= 0 && !Double.isNaN(row.values[i + 1]))
					stations.putDouble(target, columns[i], row.values[i + 1]);
			// Counts input rows, not stations; a station listed twice counts twice.
			changed++;
		}
		// Nothing of this kind matched, so the database is not touched.
		if (changed == 0)
			return 0;
		database.ensureColumn(stations.name(), STATIC_COLUMN, DataType.Double);
		// Writes back every station column the table has, plus the static column, whether or not
		// this input gave values for them. New rows are then exported from stored on.
		for (int i = 1; i < columns.length; i++)
			if (columns[i] >= 0)
				database.updateTable(stations, RefractionSession.STATION_COLUMNS[i]);
		database.updateTable(stations, STATIC_COLUMN);
		if (stations.row_count() > stored)
			database.exportRows(stations, stored);
		return changed;
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		shotRows = 0;
		receiverRows = 0;
		try {
			RefractionSession session = RefractionSession.getInstance();
			if (!session.isOpen()) {
				failureReason = "no project is open";
				failed = true;
				return false;
			}
			String path = parameters.string_get(KEY_FILE, "");
			if (path == null || path.isEmpty()) {
				failureReason = "no statics table was chosen";
				failed = true;
				return false;
			}
			File file = new File(path);
			ArrayList<File> files = new ArrayList<>();
			ArrayList<Item> items = new ArrayList<>();
			// With no items, the chosen file is read alone with a null item, so no offsets are
			// added.
			if (table == null || table.items.isEmpty()) {
				files.add(file);
				items.add(null);
			} else {
				String root = parameters.string_get(KEY_ROOT, "");
				for (Item item : table.items) {
					// With items, only the chosen file's name is used, and each item supplies
					// root/item name/file name. E.g. item "A" and file statics.txt read
					// root/A/statics.txt.
					files.add(new File(new File(root, item.name), file.getName()));
					items.add(item);
				}
			}
			ArrayList<Row> rows = new ArrayList<>();
			for (int i = 0; i < files.size(); i++) {
				// Every file is checked and read before any table changes, so a missing file in
				// the list leaves the project untouched.
				if (!files.get(i).isFile()) {
					failureReason = "no statics table " + files.get(i).getPath();
					failed = true;
					return false;
				}
				if (monitor != null) {
					monitor.setMessage_Level1(files.get(i).getName());
					monitor.setPercentDone(100.0 * i / files.size());
				}
				rows.addAll(readRows(files.get(i), items.get(i)));
			}
			// Missing stations are added unless the parameter says otherwise.
			boolean addStations = parameters.bool_get(KEY_ADD_STATIONS, true);
			DatabaseConnection database = session.getDatabase();
			// Shots go first, then receivers. An exception in the receiver pass leaves the shot
			// changes in place and reports the run as failed.
			shotRows = apply(database, session.shotTable(), rows, true, addStations);
			receiverRows = apply(database, session.receiverTable(), rows, false, addStations);
			session.getHistory().addWithTime("imported statics of " + shotRows + " shot(s) and " + receiverRows
					+ " receiver(s) from " + file.getName());
			session.saveSession();
			finishMessage = shotRows + " shot and " + receiverRows + " receiver statics imported";
			complete = true;
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}
}
