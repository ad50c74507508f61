/*
 * Holds the wizard's choices as public fields that its pages set directly, and turns them into one
 * static per station. computeStatic() combines baseElevation(), datumElevation() and
 * weatheringTime(), which all read the model through grid. commit() runs it over every row of both
 * station tables, levels the results and writes the column. The counts and summary tables are
 * copies taken by initialize(), so it must run again after the model's stations or layers change.
 * The value grid.getTotalDelay gives is used throughout as the surface elevation of a station.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Refraction.RefractionSession;

/**
 * The choices of the delay-time model wizard of {@link com.BrasaLin.Windows.Refraction.DelayTime.DelayTimePanel3}
 * (name page {@link ModelNamePanel}, model page {@link DelayModelPanel}, datum page {@link ModelInputPanel}, summary
 * page {@link OutputPage}) and the computation they lead to: the static correction (ms) of every shot and receiver
 * from the surface to a datum through the layers of a delay-time model, written into the column
 * {@link #modelName} of both station tables by {@link #commit()}.
 * <p>
 * The weathering is the part of the model between the surface and a base ({@link ModelKind}); its one-way
 * vertical time is taken out and the time from the base to the datum ({@link ElevationMode}) at the replacement
 * velocity {@link #fixedValue} is put in: static = -(t_weathering + (E_base - E_datum) / V_replacement).
 */
public class DelayTimeWizardData {

	/** where the base of the weathering lies */
	public enum ModelKind {
		FixedElevation("Fixed elevation"),
		FixedDepth("Fixed depth below the surface"),
		LayerSurface("Base of a layer of the model"),
		Surface("Smoothed surface");

		/** the text of the choice; also the name of the card that edits it */
		public final String Description;

		ModelKind(String description) {
			Description = description;
		}
	}

	/** where the datum lies */
	public enum ElevationMode {
		FixedElevation("Datum at a fixed elevation"),
		FixedDepth("Datum at a fixed depth below the surface");

		/** the text of the choice; also the name of the card that edits it */
		public final String Description;

		ElevationMode(String description) {
			Description = description;
		}
	}

	/** value written for a station whose static cannot be computed */
	public static final double NO_VALUE = -9999.0;

	protected final DelayModel grid;

	/** column of the station tables the statics are written to */
	public String modelName = "";
	/** how the statics are levelled */
	public DelayTimeSettings2.DelayMode mode = DelayTimeSettings2.DelayMode.None;
	/** column whose mean the statics are tied to (TieToAnother) */
	public String tieTarget = "";

	// model page
	public ModelKind modelKind = ModelKind.LayerSurface;
	/**
	 * Depth of the base below the surface, used by ModelKind.FixedDepth.
	 */
	public double fixedDepth = 200.0;
	/**
	 * Elevation of the base, used by ModelKind.FixedElevation.
	 */
	public double fixedElevation = 0.0;
	/** layer (1 = top) whose base is the base of the weathering (LayerSurface) */
	public int layerIndex = 1;
	/** true: the weathering has the constant velocity {@link #duration} instead of the layers' velocities */
	public boolean useCustomValues = false;
	public double duration = 100.0;
	/** datum depth below the surface (ElevationMode.FixedDepth) */
	public double offset = 0.0;
	/** smoothing distance of the smoothed surface (m) */
	public double surfaceValue = 100.0;
	/** depth of the base below the smoothed surface */
	public double surfaceOffset = 0.0;

	// datum page
	public ElevationMode elevationMode = ElevationMode.FixedElevation;
	/** replacement velocity (m/s) between the base and the datum */
	public double fixedValue = 200.0;
	/** largest magnitude of a static (ms); 0 = no limit */
	public double limit = 0.0;
	/** datum elevation (ElevationMode.FixedElevation) */
	public double elevation = 0.0;

	/**
	 * Set by initialize(); mean() sums exactly this many values per side.
	 */
	public int shotCount;
	public int receiverCount;

	/** the layers of the model (model page) */
	public Table_Abstract tableData;
	/** the layers of the model at the shots (datum page) */
	public Table_Abstract firstRows;
	/** the layers of the model at the receivers (datum page) */
	public Table_Abstract secondRows;

	public DelayTimeWizardData(DelayModel grid) {
		this.grid = grid;
		initialize();
	}

	public ModelGrid getGrid() {
		return grid;
	}

	/** reads the station counts and the layer tables of the model again */
	public void initialize() {
		try {
			// Without a model the counts are 0, and the three tables have their columns but no
			// rows.
			shotCount = grid == null ? 0 : grid.getShotCount();
			receiverCount = grid == null ? 0 : grid.getReceiverCount();
			// The counts must already be set here, because mean() sums over them.
			firstRows = layerTable(true);
			secondRows = layerTable(false);
			tableData = layerTable(null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** the choices back to their defaults (the name is typed again) */
	public void reset() {
		// Only these fields return to their defaults; the model-page and datum-page choices keep
		// their values.
		modelName = "";
		mode = DelayTimeSettings2.DelayMode.None;
		tieTarget = "";
		useCustomValues = false;
		limit = 0.0;
	}

	/**
	 * A table of the model's layers: role, and mean elevation and velocity over the shots (true), the receivers
	 * (false) or both (null).
	 */
	protected Table_Abstract layerTable(Boolean shots) throws Exception {
		Table_Memory table = new Table_Memory("layers");
		table.column_append("Layer", DataType.Int);
		table.column_append("Role", DataType.Text);
		table.column_append("Mean elevation", DataType.Double);
		table.column_append("Mean velocity", DataType.Double);
		int count = grid == null ? 0 : grid.getAnchorCount();
		// Rows are made before they are filled; putInt and putDouble write into existing rows.
		table.row_countset(count);
		for (int i = 0; i < count; i++) {
			DelayAnchor anchor = grid.getAnchor(i);
			table.putInt(i, 0, i + 1);
			table.putString(i, 1, anchor.getMode().toString());
			table.putDouble(i, 2, mean(anchor.getDataFor(NodeType.Elevation), shots));
			table.putDouble(i, 3, mean(anchor.getDataFor(NodeType.Velocity), shots));
		}
		return table;
	}

	protected double mean(TraceDataModel data, Boolean shots) throws Exception {
		if (data == null || !data.isEnabled())
			return 0.0;
		double sum = 0.0;
		int n = 0;
		// null sums both sides into one mean weighted by station count: 2 shots at 100 and 3
		// receivers at 110 give 530 / 5 = 106.
		if (shots == null || shots)
			for (int i = 0; i < shotCount; i++, n++)
				sum += data.shotValueAt(i);
		if (shots == null || !shots)
			for (int i = 0; i < receiverCount; i++, n++)
				sum += data.receiverValueAt(i);
		// Disabled or missing values, or no stations, give 0.
		return n > 0 ? sum / n : 0.0;
	}

	/** the elevation of the base of the weathering at a station */
	public double baseElevation(int station, boolean shot) throws Exception {
		// The surface is read on every call, though only FixedDepth uses it.
		double surface = grid.getTotalDelay(station, shot);
		switch (modelKind) {
			case FixedElevation:
				return fixedElevation;
			case FixedDepth:
				return surface - fixedDepth;
			case Surface:
				return smoothedSurface(station, shot) - surfaceOffset;
			default:
				// The layer number is clamped to 1 through the anchor count: 5 with three layers
				// uses layer 3, and 0 uses layer 1, read from anchor index layer - 1.
				int layer = Math.max(1, Math.min(layerIndex, grid.getAnchorCount()));
				if (grid.getAnchorCount() == 0)
					throw new Exception("The model has no layer");
				return grid.getAnchor(layer - 1).readElevation(station, shot);
		}
	}

	/** the mean surface elevation of the stations (both tables) within surfaceValue of a station */
	protected double smoothedSurface(int station, boolean shot) throws Exception {
		Table_Abstract own = shot ? grid.getShotTable() : grid.getReceiverTable();
		int cx = own.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
		int cy = own.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
		// Without coordinates, the station's own surface is used unsmoothed.
		if (cx < 0 || cy < 0)
			return grid.getTotalDelay(station, shot);
		double x = own.getDouble(station, cx), y = own.getDouble(station, cy);
		double sum = 0.0;
		int n = 0;
		for (boolean side : new boolean[] { true, false }) {
			Table_Abstract table = side ? grid.getShotTable() : grid.getReceiverTable();
			int tx = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
			int ty = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
			for (int row = 0; row < table.row_count(); row++) {
				double dx = table.getDouble(row, tx) - x, dy = table.getDouble(row, ty) - y;
				// With a non-negative distance, the station itself (distance 0) is always counted,
				// so n is at least 1.
				if (Math.sqrt(dx * dx + dy * dy) <= surfaceValue) {
					sum += grid.getTotalDelay(row, side);
					n++;
				}
			}
		}
		// Falls back to the station's own surface when no station lies within reach.
		return n > 0 ? sum / n : grid.getTotalDelay(station, shot);
	}

	/** the datum elevation at a station */
	public double datumElevation(int station, boolean shot) throws Exception {
		// A fixed-depth datum follows the surface, offset below it.
		if (elevationMode == ElevationMode.FixedDepth)
			return grid.getTotalDelay(station, shot) - offset;
		return elevation;
	}

	/**
	 * The one-way vertical time (ms) from the surface of a station down to an elevation through the layers of the
	 * model (each layer reaches from the base of the one above, or the surface, down to its own elevation; a base
	 * layer reaches down without end).
	 */
	public double weatheringTime(int station, boolean shot, double base) throws Exception {
		double top = grid.getTotalDelay(station, shot);
		double time = 0.0;
		// Layers are taken from the top (index 0) down, and the loop stops once the top has
		// reached the base.
		for (int i = 0; i < grid.getAnchorCount() && top > base; i++) {
			DelayAnchor anchor = grid.getAnchor(i);
			TraceDataModel elevations = anchor.getDataFor(NodeType.Elevation);
			TraceDataModel velocities = anchor.getDataFor(NodeType.Velocity);
			// A Base layer, or one without enabled elevations, reaches all the way down to the
			// base.
			boolean bottomless = anchor.getMode() == ModelType.Base || elevations == null || !elevations.isEnabled();
			// A layer ending above the base stops at its own elevation; one reaching below is cut
			// off at the base.
			double bottom = bottomless ? base : Math.max(base, anchor.readElevation(station, shot));
			// A layer with disabled velocities gets 0, which fails below only if the layer has
			// some thickness.
			double velocity = useCustomValues ? duration
					: (velocities != null && velocities.isEnabled() ? (shot ? velocities.shotValueAt(station)
							: velocities.receiverValueAt(station)) : 0.0);
			// A layer whose elevation is at or above the current top adds no time and needs no
			// velocity.
			if (bottom < top) {
				if (velocity <= 0.0)
					throw new Exception("Layer " + (i + 1) + " has no velocity");
				// Example: surface 120, first layer down to 110 at 500 gives 20 ms; a Base layer
				// at 1000 from 110 to a base of 100 adds 10 ms, 30 ms in all.
				time += 1000.0 * (top - bottom) / velocity;
				top = bottom;
			}
		}
		return time;
	}

	/** the static correction (ms) of one station from its surface to the datum */
	public double computeStatic(int station, boolean shot) throws Exception {
		double base = baseElevation(station, shot);
		double datum = datumElevation(station, shot);
		if (fixedValue <= 0.0)
			throw new Exception("The replacement velocity must be positive");
		// Example: 30 ms of weathering, base 100, datum 0 and a replacement velocity of 2000 give
		// -(30 + 50) = -80 ms.
		double value = -(weatheringTime(station, shot, base) + 1000.0 * (base - datum) / fixedValue);
		// The static is clipped to ±limit: with a limit of 60, -80 becomes -60.
		if (limit > 0.0)
			value = Math.max(-limit, Math.min(limit, value));
		return value;
	}

	/**
	 * Computes the statics of all shots and receivers, levels them as {@link #mode} says and writes them into the
	 * column {@link #modelName} of the station tables (made when missing). The caller stores the column.
	 */
	public void commit() throws Exception {
		if (modelName == null || modelName.isEmpty())
			throw new Exception("The wizard has no column name");
		// Each table is levelled on its own, so shots and receivers get separate shifts.
		for (boolean shot : new boolean[] { true, false }) {
			Table_Abstract table = shot ? grid.getShotTable() : grid.getReceiverTable();
			if (table == null)
				continue;
			double[] values = new double[table.row_count()];
			double sum = 0.0;
			int n = 0;
			for (int row = 0; row < values.length; row++) {
				try {
					// A station that throws does not stop the others; its NaN is left out of sum
					// and n.
					values[row] = computeStatic(row, shot);
					sum += values[row];
					n++;
				} catch (Exception e) {
					values[row] = Double.NaN;
				}
			}
			double shift = 0.0;
			// ZeroMean example: statics -10, -20 and -30 have mean -20, so the shift is +20,
			// giving 10, 0 and -10. None leaves the shift at 0.
			if (mode == DelayTimeSettings2.DelayMode.ZeroMean && n > 0)
				shift = -sum / n;
			// Tying needs tieTarget in this table; without it the statics are written unshifted.
			if (mode == DelayTimeSettings2.DelayMode.TieToAnother && n > 0 && table.column_exists(tieTarget)) {
				int tie = table.column_indexOfColumn(tieTarget);
				double tieSum = 0.0;
				for (int row = 0; row < values.length; row++)
					tieSum += table.getDouble(row, tie);
				// Moves the mean of the statics to the mean of the tie column: a tie mean of -5
				// and a static mean of -20 give a shift of +15.
				shift = tieSum / Math.max(1, values.length) - sum / n;
			}
			if (!table.column_exists(modelName))
				table.column_append(modelName, DataType.Double);
			int column = table.column_indexOfColumn(modelName);
			// The shift is never applied to NO_VALUE rows.
			for (int row = 0; row < values.length; row++)
				table.putDouble(row, column, Double.isNaN(values[row]) ? NO_VALUE : values[row] + shift);
		}
	}

	/** history line: what was made */
	public String summaryLine() {
		// Without a model, the name is empty and the count is 0.
		return "Delay-time model " + (grid == null ? "" : grid.getName()) + ": statics into " + modelName + ", "
				+ (grid == null ? 0 : grid.getAnchorCount()) + " layers";
	}

	/** history line: the base of the weathering */
	public String detailLine() {
		switch (modelKind) {
			case FixedElevation:
				return "Base: " + modelKind.Description + " " + fixedElevation;
			case FixedDepth:
				return "Base: " + modelKind.Description + " " + fixedDepth;
			case Surface:
				return "Base: " + modelKind.Description + " over " + surfaceValue + " m, " + surfaceOffset + " below";
			default:
				return "Base: " + modelKind.Description + " " + layerIndex
						+ (useCustomValues ? ", weathering velocity " + duration : "");
		}
	}

	/** history line: the datum and the replacement velocity */
	public String headerLine() {
		String datum = elevationMode == ElevationMode.FixedDepth ? offset + " below the surface"
				: "elevation " + elevation;
		return "Datum " + datum + ", replacement velocity " + fixedValue + (limit > 0.0 ? ", limit " + limit : "");
	}
}
