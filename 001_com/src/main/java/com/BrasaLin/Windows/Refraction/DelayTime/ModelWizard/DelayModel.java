/*
 * Keeps one named delay-time model of the open project and moves it between memory, a Properties
 * description file and columns of the shot and receiver tables. load() rebuilds the anchors from
 * the description. It enables a layer's values only when both station tables have that layer's
 * column. save() writes the enabled values of each layer into those columns and the project
 * database, then writes the description. rename() and applyValue() change columns or layer values
 * in place, and each change ends with notifyListeners. All paths hang on the project path of
 * RefractionSession, so nothing can be saved or listed while no project is open.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * A named delay-time model of the open project: its layers (anchors, see {@link ModelGrid}) with their elevation,
 * velocity, delay time and thickness per shot and receiver.
 * <p>
 * A saved model is a description file {@code <project>/delaymodels/<name>.model} (layer roles, which values each
 * layer holds, the model's reference value and its output columns) and, per layer and kind, one column of the
 * shot and of the receiver table named {@link #getColumnName(int, NodeType)}.
 */
public class DelayModel extends ModelGrid {

	/** folder of the model files in the project folder */
	public static final String FOLDER = "delaymodels";
	/** ending of a model file */
	public static final String EXTENSION = ".model";

	/** project parameter that names the selected delay-time model */
	public static final String SELECTED_KEY = "delayTimeModel";

	/**
	 * Part of every file and column name; stays empty until save() is given a name, and save()
	 * refuses an empty one.
	 */
	protected String name = "";
	/**
	 * Kept in the description as "value" and read back by load(); 0 when the file has no such key.
	 */
	protected double value = 0.0;

	/** an empty model without a name */
	public DelayModel() {
	}

	/** the saved model of that name, read from the open project (empty when there is none of that name) */
	public DelayModel(String name) {
		// A null name is kept as the empty name, which matches no saved model.
		this.name = name == null ? "" : name;
		// A failed load is only reported, so the model may come back with the layers read before
		// the failure, or none.
		try {
			load();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * The model that the model wizard dialog fills: a new empty model each time a dialog opens, so that a dialog
	 * cancelled leaves nothing behind for the next one.
	 */
	public static DelayModel getCurrent() {
		return new DelayModel();
	}

	/** the folder of the model files of the open project; null while no project is open */
	public static File modelFolder() {
		String path = RefractionSession.getInstance().projectPath();
		if (path == null)
			return null;
		return new File(path, FOLDER);
	}

	/** the names of the models saved in the open project, sorted */
	public static ArrayList<String> listModelNames() {
		ArrayList<String> names = new ArrayList<String>();
		File folder = modelFolder();
		if (folder == null)
			return names;
		// listFiles gives null for a missing or unreadable folder; that counts as no saved models.
		File[] files = folder.listFiles();
		if (files == null)
			return names;
		for (File file : files) {
			String fileName = file.getName();
			// Only files ending in .model count, and the ending is cut off: survey.model gives
			// survey.
			if (file.isFile() && fileName.endsWith(EXTENSION))
				names.add(fileName.substring(0, fileName.length() - EXTENSION.length()));
		}
		Collections.sort(names);
		return names;
	}

	/** true when the open project has a saved model of that name */
	public static boolean isModelName(String name) {
		if (name == null || name.isEmpty())
			return false;
		// The folder is read again on every call; nothing is cached.
		return listModelNames().contains(name);
	}

	public String getName() {
		return name;
	}

	/** the reference value of the model (added to nothing by the model itself; kept with it) */
	public double getValue() {
		return value;
	}

	/** sets the reference value of the model; it must be a finite number */
	public void setValue(double value) throws Exception {
		if (Double.isNaN(value) || Double.isInfinite(value))
			throw new Exception("The value is not a number");
		this.value = value;
	}

	/**
	 * The column of the shot and receiver tables that holds the values of one kind of one layer of this model.
	 */
	@Override
	public String getColumnName(int anchorIndex, NodeType type) {
		// Anchors count from 0 here but are numbered from 1 in the column: model m1, anchor 0
		// gives m1_1_ followed by the type's tag. A different model name therefore points every
		// layer at different columns.
		return name + "_" + Integer.toString(anchorIndex + 1) + "_" + type.tag;
	}

	/** the file of this model */
	protected File modelFile() {
		File folder = modelFolder();
		if (folder == null)
			return null;
		return new File(folder, name + EXTENSION);
	}

	/** reads the layers of the saved model of this name; their values come from the station tables */
	protected void load() throws Exception {
		// Cleared before the file is looked at, so a name without a file gives an empty model
		// instead of keeping old layers.
		anchors.clear();
		extraNames.clear();
		File file = modelFile();
		if (file == null || !file.isFile())
			return;
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		// A missing key falls back to its default, but a value that is present and not a number
		// throws and stops the load.
		value = Double.parseDouble(properties.getProperty("value", "0"));
		int count = Integer.parseInt(properties.getProperty("layers", "0"));
		for (int i = 0; i < count; i++) {
			// A layer with no saved mode becomes Free; a mode name that ModelType does not know
			// throws.
			ModelType mode = ModelType.valueOf(properties.getProperty("layer." + i + ".mode", ModelType.Free.name()));
			DelayAnchor anchor = new DelayAnchor(mode, this, i);
			for (NodeType type : NodeType.values()) {
				boolean enabled = Boolean.parseBoolean(properties.getProperty("layer." + i + "." + type.name(), "false"));
				TraceDataModel data = anchor.getDataFor(type);
				// A layer's values stay disabled when its column is missing from either station
				// table, even if the file marks them enabled.
				if (data != null)
					data.setEnabled(enabled && hasColumn(getColumnName(i, type)));
			}
			anchor.setVisible(Boolean.parseBoolean(properties.getProperty("layer." + i + ".visible", "true")));
			anchor.note = properties.getProperty("layer." + i + ".note", "");
			anchors.add(anchor);
		}
		int extras = Integer.parseInt(properties.getProperty("extras", "0"));
		// A gap in the numbering is skipped: a missing extra.i adds nothing.
		for (int i = 0; i < extras; i++) {
			String extra = properties.getProperty("extra." + i);
			if (extra != null)
				extraNames.add(extra);
		}
	}

	/** true when both station tables have that column */
	protected boolean hasColumn(String column) throws Exception {
		Table_Abstract shots = getShotTable();
		Table_Abstract receivers = getReceiverTable();
		// A missing table counts as not having the column.
		return shots != null && receivers != null && shots.column_exists(column) && receivers.column_exists(column);
	}

	/**
	 * Saves the model under a name: the values of each layer into the station tables (and the project database)
	 * and the description into the model file. The model keeps the new name.
	 *
	 * @param newName   the name
	 * @param overwrite false: a model of that name that already exists is an error
	 */
	public void save(String newName, boolean overwrite) throws Exception {
		if (newName == null || newName.trim().isEmpty())
			throw new Exception("The model has no name");
		// Saving again under the model's own name needs no overwrite; only the name of another
		// saved model is refused.
		if (!overwrite && !newName.trim().equals(name) && isModelName(newName.trim()))
			throw new Exception("A model named " + newName + " exists already");
		File folder = modelFolder();
		if (folder == null)
			throw new Exception("No project is open");
		// The name changes before any column is written, so getColumnName already builds the new
		// column names. If a later write throws, the model keeps the new name, even if no file
		// exists under it.
		name = newName.trim();
		for (int i = 0; i < anchors.size(); i++) {
			DelayAnchor anchor = anchors.get(i);
			for (NodeType type : NodeType.values()) {
				TraceDataModel data = anchor.getDataFor(type);
				// Disabled values write no column, so columns left from an earlier save under this
				// name stay as they were.
				if (data == null || !data.isEnabled())
					continue;
				String column = getColumnName(i, type);
				writeColumn(getShotTable(), column, data.getShotValues());
				writeColumn(getReceiverTable(), column, data.getReceiverValues());
				// Cleared only after both tables have taken the values of this set.
				data.setModified(false);
			}
		}
		// The description is written last; if writeColumn throws, any earlier file of this name is
		// left unchanged.
		writeDescription(folder);
		notifyListeners(LAYERS_CHANGED);
	}

	/** writes the description file of the model */
	protected void writeDescription(File folder) throws Exception {
		// Makes the delaymodels folder on the first save; failing to make it is an error.
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new Exception("Cannot create " + folder.getPath());
		Properties properties = new Properties();
		properties.setProperty("name", name);
		properties.setProperty("value", Double.toString(value));
		properties.setProperty("layers", Integer.toString(anchors.size()));
		for (int i = 0; i < anchors.size(); i++) {
			DelayAnchor anchor = anchors.get(i);
			properties.setProperty("layer." + i + ".mode", anchor.getMode().name());
			properties.setProperty("layer." + i + ".visible", Boolean.toString(anchor.isVisible()));
			// A null note writes no key, and load() then reads the note back as an empty string.
			if (anchor.note != null)
				properties.setProperty("layer." + i + ".note", anchor.note);
			for (NodeType type : NodeType.values()) {
				TraceDataModel data = anchor.getDataFor(type);
				// Every node type gets a key, true or false, so load() finds an explicit value for
				// each.
				properties.setProperty("layer." + i + "." + type.name(),
						Boolean.toString(data != null && data.isEnabled()));
			}
		}
		properties.setProperty("extras", Integer.toString(extraNames.size()));
		for (int i = 0; i < extraNames.size(); i++)
			properties.setProperty("extra." + i, extraNames.get(i));
		// The file takes the current name; a save under a new name leaves the file of the old name
		// in place.
		try (OutputStream out = new FileOutputStream(new File(folder, name + EXTENSION))) {
			properties.store(out, "delay-time model");
		}
	}

	/** writes values into a column of a station table (made when missing) and into the project database */
	protected void writeColumn(Table_Abstract table, String column, double[] values) throws Exception {
		if (table == null || values == null)
			return;
		DatabaseConnection database = RefractionSession.getInstance().getDatabase();
		// Without a database connection, the values are only written into the table object.
		if (database != null)
			database.addColumnIfMissing(table.name(), column, DataType.Double);
		if (!table.column_exists(column))
			table.column_append(column, DataType.Double);
		int index = table.column_indexOfColumn(column);
		// Only rows present in both the values and the table are written: 5 values into a 3-row
		// table fill rows 0 to 2 and drop the rest.
		int rows = Math.min(values.length, table.row_count());
		for (int row = 0; row < rows; row++)
			table.putDouble(row, index, values[row]);
		if (database != null)
			database.updateTable(table, column);
	}

	/**
	 * Moves the values of a column of the model to a new column name in both station tables and stores it; the new
	 * name becomes one of the model's output columns. With the same name the column is only stored again.
	 */
	public void rename(String oldName, String newName) throws Exception {
		if (oldName == null || newName == null || oldName.isEmpty() || newName.isEmpty())
			return;
		// Each table is handled on its own; a table without the old column is skipped, so the new
		// column may end up in only one of them.
		for (Table_Abstract table : new Table_Abstract[] { getShotTable(), getReceiverTable() }) {
			if (table == null || !table.column_exists(oldName))
				continue;
			int source = table.column_indexOfColumn(oldName);
			double[] values = new double[table.row_count()];
			for (int row = 0; row < values.length; row++)
				values[row] = table.getDouble(row, source);
			writeColumn(table, newName, values);
		}
		// With the same name the entry stays, and the next check finds it already listed.
		if (!oldName.equals(newName))
			extraNames.remove(oldName);
		// A column that belongs to one of the model's layers is never listed as an extra.
		if (!extraNames.contains(newName) && !isLayerColumn(newName))
			extraNames.add(newName);
		// The description is only rewritten for a model already saved under its name; an unsaved
		// model keeps the change in memory only.
		if (isModelName(name))
			writeDescription(modelFolder());
		notifyListeners(LAYERS_CHANGED);
	}

	/** true when the column holds values of one of the model's layers */
	protected boolean isLayerColumn(String column) {
		for (int i = 0; i < anchors.size(); i++)
			for (NodeType type : NodeType.values())
				if (getColumnName(i, type).equals(column))
					return true;
		return false;
	}

	/**
	 * Makes this the selected delay-time model of the project (the model the delay-time jobs use).
	 *
	 * @param modelName the name of the model
	 * @param notify    true: the listeners are told
	 */
	public void select(String modelName, boolean notify) {
		RefractionSession session = RefractionSession.getInstance();
		// Without parameters or a name nothing is stored, but listeners are still told when notify
		// is true.
		if (session.getParameters() != null && modelName != null) {
			session.getParameters().string_put(SELECTED_KEY, modelName);
			// The session is saved right away, not at some later point.
			session.saveSession();
		}
		if (notify)
			notifyListeners(SELECTION_CHANGED);
	}

	/** lets go of the model: it tells nobody any more and its layers no longer tell it */
	public void dispose() {
		// After this, notifyListeners reaches nobody.
		listeners.clear();
		for (DelayAnchor anchor : anchors)
			anchor.removeListener(this);
	}

	/**
	 * Changes the elevations or velocities of a layer as an edit of the model settings dialog says
	 * ({@link DelayTimeModel#selectedPage}): a constant value, values from rangeStart to rangeEnd across the stations
	 * (by x), the values scaled by rate per thousand, the values of a column of the station tables, or (flag) the
	 * values marked as set or not set. Only the stations inside or outside the project polygon change when the page's
	 * usage says so; delay is added to each value set.
	 *
	 * @param edit   the edit
	 * @param anchor the layer
	 * @param trace  the values of the layer that change (its elevations or its velocities)
	 * @param delay  added to each value set
	 */
	public void applyValue(DelayTimeModel edit, DelayAnchor anchor, TraceDataModel trace, double delay)
			throws Exception {
		// When no page is chosen, the constant-value page applies.
		String page = edit.selectedPage == null ? edit.valuePageName : edit.selectedPage;
		// Only the value, range and rate pages carry a polygon usage; the column and flag pages
		// always change every station.
		PolygonUsage usage = PolygonUsage.NotUsed;
		if (page.equals(edit.valuePageName))
			usage = edit.valueUsage;
		else if (page.equals(edit.rangePageName))
			usage = edit.rangeUsage;
		else if (page.equals(edit.ratePageName))
			usage = edit.rateUsage;
		PolygonPaintable polygon = RefractionSession.getInstance().getPolygonPaintable();
		// A missing or invalid polygon turns the filter off instead of failing.
		if (polygon == null || !polygon.isValid())
			usage = PolygonUsage.NotUsed;
		// The x range spans shots and receivers together, so a range runs across the whole spread
		// rather than across each table.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		for (boolean shot : new boolean[] { true, false }) {
			double[][] xy = coordinates(shot);
			for (double x : xy[0]) {
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
			}
		}
		for (boolean shot : new boolean[] { true, false }) {
			Table_Abstract table = shot ? getShotTable() : getReceiverTable();
			if (table == null)
				continue;
			double[][] xy = coordinates(shot);
			// Looked up once per table; -1 when this is not the column page or the column is
			// missing.
			int source = page.equals(edit.sourcePageName) && table.column_exists(edit.sourceName)
					? table.column_indexOfColumn(edit.sourceName) : -1;
			for (int row = 0; row < table.row_count(); row++) {
				// Stations beyond the coordinate arrays (a table without x or y) are never
				// filtered out.
				if (usage != PolygonUsage.NotUsed && xy[0].length > row) {
					boolean inside = polygon.containsPoint(xy[0][row], xy[1][row]);
					// Keeps a station only when its side matches the usage: Inside keeps points
					// inside the polygon, any other usage keeps those outside.
					if (inside != (usage == PolygonUsage.Inside))
						continue;
				}
				// The flag page sets the active mark for elevation values and the flag for all
				// others; it writes no value and adds no delay.
				if (page.equals(edit.flagPageName)) {
					if (trace.getSource() == NodeType.Elevation)
						anchor.setActive(row, shot, edit.flagFirstSelected);
					else
						anchor.setFlag(row, shot, edit.flagFirstSelected);
					continue;
				}
				// Read for every row but used only by the rate page: 400 at a rate of 1100 becomes
				// 440.
				double current = shot ? trace.shotValueAt(row) : trace.receiverValueAt(row);
				double value;
				if (page.equals(edit.rangePageName)) {
					// Example: x from 0 to 1000, a station at 250 and a range of 10 to 30 give f =
					// 0.25 and a value of 15. When all x are equal or missing, f is 0 and every
					// station gets rangeStart.
					double f = maxX > minX && xy[0].length > row ? (xy[0][row] - minX) / (maxX - minX) : 0.0;
					value = edit.rangeStart + f * (edit.rangeEnd - edit.rangeStart);
				} else if (page.equals(edit.ratePageName))
					value = current * edit.rate / 1000.0;
				else if (page.equals(edit.sourcePageName)) {
					// Thrown at the first row that reaches here, so an empty table, or one the
					// polygon leaves empty, does not fail.
					if (source < 0)
						throw new Exception("The station tables have no column " + edit.sourceName);
					value = table.getDouble(row, source);
				} else
					value = edit.value;
				// The delay is added on every page that sets a value, the rate page included: 440
				// with a delay of 5 becomes 445.
				value += delay;
				// The source kind of the trace picks the setter; anything not elevation, velocity
				// or delay time is taken as thickness.
				if (trace.getSource() == NodeType.Elevation)
					anchor.setElevation(row, shot, value);
				else if (trace.getSource() == NodeType.Velocity)
					anchor.setVelocity(row, shot, value);
				else if (trace.getSource() == NodeType.DelayTime)
					anchor.setDelayTime(row, shot, value);
				else
					anchor.setThickness(row, shot, value);
			}
		}
		// The changed values are enabled afterward, so the next save() writes their columns.
		trace.setEnabled(true);
		notifyListeners(LAYERS_CHANGED);
	}

	/** x and y of the stations of one table (empty without coordinates) */
	protected double[][] coordinates(boolean shots) throws Exception {
		Table_Abstract table = shots ? getShotTable() : getReceiverTable();
		if (table == null)
			return new double[2][0];
		// Entries 1 and 2 of STATION_COLUMNS are read as x and y. Without either column, both
		// arrays are empty, which turns off the polygon and range steps in applyValue.
		int cx = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
		int cy = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
		if (cx < 0 || cy < 0)
			return new double[2][0];
		double[][] xy = new double[2][table.row_count()];
		for (int row = 0; row < table.row_count(); row++) {
			xy[0][row] = table.getDouble(row, cx);
			xy[1][row] = table.getDouble(row, cy);
		}
		return xy;
	}
}
