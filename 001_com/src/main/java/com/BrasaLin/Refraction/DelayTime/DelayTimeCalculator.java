/*
 * Collects picks from the trace table refractor by refractor, solves each with solveLayer, keeps
 * the results in layers and writes them to the station tables. The singleton keeps that state
 * between calls. calculate(int, int) runs solve and writeTables together. clipOutliers needs an
 * earlier solve and only affects the next one, through excludedRows. predict and
 * calculate(Ensemble) read the last solution without changing it. computeStatics and
 * applyStaticsToTraces are separate static steps: the first turns the written delay times into
 * station statics, the second turns those into trace statics.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Delay times from first-break picks (time-term method). A pick of refractor L between a shot at station s and a
 * receiver at station r, offset x, is modelled as t = d(s) + d(r) + |x| / V(L): the delay times d (ms) of the two
 * stations on that refractor plus the travel along the refractor. One station number is one place: a shot and a
 * receiver at the same station share their delay time. The delay times and the slowness 1/V of each refractor are
 * the least-squares solution of all picks of the refractor (conjugate gradients on the normal equations, starting
 * at zero, so that parts the picks cannot tell apart are left at their smallest size).
 * Results go to the shot and receiver tables: {@link Pecos#getColNameDT}, {@link Pecos#getColNameVel},
 * {@link Pecos#getColNameCount}, {@link Pecos#getColNameError} of the refractor.
 */
public class DelayTimeCalculator
{
	/** value written for stations with too few picks */
	public static final double NO_VALUE = -999999.0;
	/** picks at or below this time (ms), or missing (-9999 …), are not used */
	public static final double MIN_PICK = 0.0;

	/**
	 * Single shared calculator, so layers and excludedRows persist across every caller of
	 * getInstance.
	 */
	private static DelayTimeCalculator instance;

	/** the solution of one refractor */
	public static class Layer
	{
		/**
		 * Refractor number, 1 or more.
		 */
		public int layer;
		/** refractor velocity, m/s */
		public double velocity;
		/**
		 * Every pick used in this refractor's system, whether or not its stations reached
		 * minimumPicks.
		 */
		public int pickCount;
		/** mean absolute misfit of the picks, ms */
		public double meanError;
		/** station number → delay time (ms), count of picks and summed absolute misfit */
		public final HashMap<Integer, Double> delays = new HashMap<>();
		public final HashMap<Integer, Integer> counts = new HashMap<>();
		public final HashMap<Integer, Double> errors = new HashMap<>();

		/** the predicted first-break time (ms) between two stations, NaN when one of them has no delay time */
		public double predict(int shotStation, int receiverStation, double offset)
		{
			// Station numbers are looked up in one map, so a shot and a receiver with the same
			// number share a delay. Stations below minimumPicks have no delay and give NaN.
			Double a = delays.get(shotStation);
			Double b = delays.get(receiverStation);
			if (a == null || b == null || !(velocity > 0))
				return Double.NaN;
			// The factor 1000 turns seconds per distance unit into ms. Example: delays 12 and 8
			// ms, offset 600 and velocity 2000 give 12 + 8 + 300 = 320 ms.
			return a + b + 1000.0 * Math.abs(offset) / velocity;
		}
	}

	/** the last solution, refractor by refractor (index 0 = refractor 1) */
	protected final ArrayList<Layer> layers = new ArrayList<>();
	/** trace-table rows whose picks were rejected as outliers */
	protected final HashSet<Long> excludedRows = new HashSet<>();

	public static synchronized DelayTimeCalculator getInstance()
	{
		if (instance == null)
			instance = new DelayTimeCalculator();
		return instance;
	}

	/**
	 * Returns the live list, which the next solve clears.
	 */
	public ArrayList<Layer> getLayers()
	{
		return layers;
	}

	/** the solution of refractor {@code layer} (1 ..), null when it was not solved */
	public Layer getLayer(int layer)
	{
		// Linear search. Refractor 0 (a pick on no refractor) never matches, since solve numbers
		// refractors from 1.
		for (Layer result : layers)
			if (result.layer == layer)
				return result;
		return null;
	}

	/**
	 * Computes the delay times of the open project from its trace table and writes them to its shot and receiver
	 * tables (DelayTimeMenu). Stations with fewer than {@code minimumPicks} picks get no delay time; refractors
	 * before {@code firstLayer} are left as they are. True when at least one refractor was solved.
	 */
	public boolean calculate(int minimumPicks, int firstLayer)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable_Wrapper data = session.getTraceData();
			// Without open trace data, or with none behind the wrapper, nothing changes.
			if (data == null || data.traceTable() == null)
				return false;
			DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
			// The trace table is only read here; the results stay in memory until writeTables.
			boolean solved = solve(data.traceTable(), settings, minimumPicks, firstLayer);
			if (!solved)
				return false;
			// Only the refractors of this solve are written; the columns of other refractors keep
			// their old values.
			writeTables(session.getDatabase(), session.shotTable(), session.receiverTable());
			// Announced after writing, so listeners see the new columns.
			Messenger.broadcast(Messenger.Message.ColumnsModified, this, null);
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/** solves every refractor from firstLayer on; the picks are indexed into refractors by the settings */
	public boolean solve(ITraceTable traces, DelayTimeSettings settings, int minimumPicks, int firstLayer)
			throws Exception
	{
		// Integer.MAX_VALUE leaves the last refractor to the indexer's layerCount.
		return solve(traces, settings, minimumPicks, firstLayer, Integer.MAX_VALUE);
	}

	/** solves refractors firstLayer .. lastLayer, leaving out the picks of {@link #getExcludedRows()} */
	public boolean solve(ITraceTable traces, DelayTimeSettings settings, int minimumPicks, int firstLayer,
			int lastLayer) throws Exception
	{
		// The old solution is dropped even when a column below is missing and false is returned.
		layers.clear();
		int shotColumn = traces.column_indexOfColumn(settings.getShotColumn());
		int receiverColumn = traces.column_indexOfColumn(settings.getReceiverColumn());
		int offsetColumn = traces.column_indexOfColumn(settings.getOffsetColumn());
		int pickColumn = traces.column_indexOfColumn(settings.getPickColumn());
		if (shotColumn < 0 || receiverColumn < 0 || offsetColumn < 0 || pickColumn < 0)
			return false;
		// A new indexer on each call, so it follows the current settings.
		AnalysisIndexer indexer = settings.createIndexer();
		int layerCount = Math.min(lastLayer, indexer.layerCount());
		long rows = traces.rowCount();
		// Refractor numbers below 1 are raised to 1, and each refractor rescans every trace row.
		for (int layer = Math.max(1, firstLayer); layer <= layerCount; layer++)
		{
			ArrayList<double[]> picks = new ArrayList<>();
			for (long row = 0; row < rows; row++)
			{
				double time = traces.getDouble(row, pickColumn);
				double offset = traces.getDouble(row, offsetColumn);
				// The negated comparison also skips NaN times. Excluded rows stay out until
				// excludedRows is changed.
				if (!(time > MIN_PICK) || excludedRows.contains(row) || indexer.layerOf(offset, time) != layer)
					continue;
				// Each pick is {shot station, receiver station, |offset|, time}; station numbers
				// held as doubles are exact for int values.
				picks.add(new double[] { traces.getInt(row, shotColumn), traces.getInt(row, receiverColumn),
						Math.abs(offset), time });
			}
			// A minimumPicks below 1 is raised to 1. A refractor that returns null is simply
			// missing from layers.
			Layer result = solveLayer(layer, picks, Math.max(1, minimumPicks));
			if (result != null)
				layers.add(result);
		}
		return !layers.isEmpty();
	}

	/**
	 * Least-squares solution of one refractor from its picks {shot station, receiver station, |offset|, time ms};
	 * null when there are too few picks to give a velocity.
	 */
	public static Layer solveLayer(int layerNumber, ArrayList<double[]> picks, int minimumPicks)
	{
		// Unknowns are numbered in order of first appearance, shot before receiver within a pick.
		// A station number seen as both shot and receiver gets one unknown.
		HashMap<Integer, Integer> unknown = new HashMap<>();
		for (double[] pick : picks)
		{
			unknown.putIfAbsent((int) pick[0], unknown.size());
			unknown.putIfAbsent((int) pick[1], unknown.size());
		}
		int n = unknown.size() + 1; // delay times, then the slowness (ms per distance unit)
		int m = picks.size();
		// At least three picks are needed. Fewer picks than unknowns is still solved, with the
		// system then underdetermined.
		if (m < 3 || unknown.isEmpty())
			return null;
		int[] a = new int[m];
		int[] b = new int[m];
		double[] x = new double[m];
		double[] t = new double[m];
		double scale = 0;
		for (int i = 0; i < m; i++)
		{
			double[] pick = picks.get(i);
			a[i] = unknown.get((int) pick[0]);
			b[i] = unknown.get((int) pick[1]);
			x[i] = pick[2];
			t[i] = pick[3];
			// scale is the largest |offset|, so the scaled offset column lies in 0 .. 1.
			scale = Math.max(scale, x[i]);
		}
		// When all offsets are zero (or NaN) the slowness cannot be determined, so there is no
		// result.
		if (!(scale > 0))
			return null;
		// the offset column is scaled to the size of the other columns (1) for a well-conditioned system
		double[] solution = new double[n];
		// Because the solution starts at zero, the residual t - A·solution starts as t; it is then
		// updated in step with the solution.
		double[] residual = t.clone();
		// s = Aᵀ·residual is the gradient of the normal equations, and p is the search direction.
		double[] s = transposeTimes(residual, a, b, x, scale, n);
		double[] p = s.clone();
		double gamma = dot(s, s);
		// Iteration stops once |s|² falls below 1e-24 of its starting value, or after 20 n steps.
		double tolerance = 1e-24 * Math.max(gamma, 1e-300);
		for (int iteration = 0; iteration < 20 * n && gamma > tolerance; iteration++)
		{
			double[] q = times(p, a, b, x, scale);
			double qq = dot(q, q);
			// A direction with A·p = 0 cannot reduce the residual, so the iteration ends.
			if (!(qq > 0))
				break;
			// Step length that minimises |residual| along p.
			double alpha = gamma / qq;
			for (int j = 0; j < n; j++)
				solution[j] += alpha * p[j];
			for (int i = 0; i < m; i++)
				residual[i] -= alpha * q[i];
			s = transposeTimes(residual, a, b, x, scale, n);
			double next = dot(s, s);
			// beta keeps successive directions conjugate with respect to AᵀA.
			double beta = next / gamma;
			gamma = next;
			for (int j = 0; j < n; j++)
				p[j] = s[j] + beta * p[j];
		}
		// Dividing by scale undoes the offset scaling, since the unknown multiplied offset /
		// scale.
		double slowness = solution[n - 1] / scale;
		// A non-positive or NaN slowness gives no physical velocity, so the refractor is dropped.
		if (!(slowness > 0))
			return null;
		Layer result = new Layer();
		result.layer = layerNumber;
		// The slowness is in ms per distance unit. Example: 0.5 ms/m gives 2000 m/s.
		result.velocity = 1000.0 / slowness;
		result.pickCount = m;
		double sumError = 0;
		HashMap<Integer, Integer> counts = new HashMap<>();
		HashMap<Integer, Double> errors = new HashMap<>();
		for (int i = 0; i < m; i++)
		{
			// residual holds t minus the predicted time at the final solution, so its magnitude is
			// the pick misfit in ms.
			double error = Math.abs(residual[i]);
			sumError += error;
			// Each pick counts for both of its stations, and its misfit is added to both.
			for (double station : new double[] { picks.get(i)[0], picks.get(i)[1] })
			{
				counts.merge((int) station, 1, Integer::sum);
				errors.merge((int) station, error, Double::sum);
			}
		}
		// Mean over all picks of the refractor.
		result.meanError = sumError / m;
		for (java.util.Map.Entry<Integer, Integer> entry : unknown.entrySet())
		{
			int count = counts.getOrDefault(entry.getKey(), 0);
			result.counts.put(entry.getKey(), count);
			// A station's error is the mean misfit of its picks. Counts and errors are stored for
			// every station, delays only for stations with enough picks.
			result.errors.put(entry.getKey(), count > 0 ? errors.get(entry.getKey()) / count : 0.0);
			if (count >= minimumPicks)
				result.delays.put(entry.getKey(), solution[entry.getValue()]);
		}
		return result;
	}

	private static double[] times(double[] v, int[] a, int[] b, double[] x, double scale)
	{
		// A·v: each pick's predicted time from the delays of its two stations plus the scaled
		// offset times the last entry.
		double[] out = new double[a.length];
		int last = v.length - 1;
		for (int i = 0; i < a.length; i++)
			out[i] = v[a[i]] + v[b[i]] + x[i] / scale * v[last];
		return out;
	}

	private static double[] transposeTimes(double[] r, int[] a, int[] b, double[] x, double scale, int n)
	{
		// Aᵀ·r: each pick's residual goes to both of its station unknowns and, weighted by the
		// scaled offset, to the slowness unknown.
		double[] out = new double[n];
		for (int i = 0; i < r.length; i++)
		{
			out[a[i]] += r[i];
			out[b[i]] += r[i];
			out[n - 1] += x[i] / scale * r[i];
		}
		return out;
	}

	private static double dot(double[] u, double[] v)
	{
		double sum = 0;
		for (int i = 0; i < u.length; i++)
			sum += u[i] * v[i];
		return sum;
	}

	/**
	 * Returns the live set, so callers can clear or edit it to change which rows the next solve
	 * uses.
	 */
	public HashSet<Long> getExcludedRows()
	{
		return excludedRows;
	}

	/**
	 * Rejects the picks whose misfit against the last solution exceeds {@code limit} ms (they are left out of the
	 * next solve); the number of picks newly rejected.
	 */
	public int clipOutliers(ITraceTable traces, DelayTimeSettings settings, double limit) throws Exception
	{
		int shotColumn = traces.column_indexOfColumn(settings.getShotColumn());
		int receiverColumn = traces.column_indexOfColumn(settings.getReceiverColumn());
		int offsetColumn = traces.column_indexOfColumn(settings.getOffsetColumn());
		int pickColumn = traces.column_indexOfColumn(settings.getPickColumn());
		if (shotColumn < 0 || receiverColumn < 0 || offsetColumn < 0 || pickColumn < 0)
			return 0;
		// Uses the current settings; if they differ from those of the last solve, a pick can be
		// compared with a different refractor than the one it was fitted on.
		AnalysisIndexer indexer = settings.createIndexer();
		int rejected = 0;
		for (long row = 0; row < traces.rowCount(); row++)
		{
			// Rows already excluded are skipped, so they are not counted twice.
			if (excludedRows.contains(row))
				continue;
			double time = traces.getDouble(row, pickColumn);
			double offset = traces.getDouble(row, offsetColumn);
			if (!(time > MIN_PICK))
				continue;
			Layer layer = getLayer(indexer.layerOf(offset, time));
			// Picks on a refractor that was not solved are kept.
			if (layer == null)
				continue;
			double predicted = layer.predict(traces.getInt(row, shotColumn), traces.getInt(row, receiverColumn), offset);
			// Picks whose stations lack a delay (a NaN prediction) are kept. Example: picked 335
			// ms, predicted 320 ms and limit 10 give a misfit of 15, so the row is excluded.
			if (!Double.isNaN(predicted) && Math.abs(time - predicted) > limit)
			{
				// The solution itself is not changed; solve must run again to use the reduced
				// picks.
				excludedRows.add(row);
				rejected++;
			}
		}
		return rejected;
	}

	/** writes the last solution into the shot and receiver tables (keyed by their station column) */
	public void writeTables(DatabaseConnection database, Table_Abstract shots, Table_Abstract receivers)
			throws Exception
	{
		for (Table_Abstract table : new Table_Abstract[] { shots, receivers })
		{
			if (table == null)
				continue;
			// Rows are matched by the station number in STATION_COLUMNS[0]; a table without that
			// column is skipped.
			int stationColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
			if (stationColumn < 0)
				continue;
			for (Layer layer : layers)
			{
				// Four columns per refractor, named by Pecos for that refractor number.
				String[] names = { Pecos.getColNameDT(layer.layer), Pecos.getColNameVel(layer.layer),
						Pecos.getColNameCount(layer.layer), Pecos.getColNameError(layer.layer) };
				int[] columns = new int[names.length];
				for (int k = 0; k < names.length; k++)
				{
					// The column is added to the database table and to the in-memory table
					// separately, then looked up by name.
					if (database != null)
						database.addColumnIfMissing(table.name(), names[k], DataType.Double);
					if (!table.column_exists(names[k]))
						table.column_append(names[k], DataType.Double);
					columns[k] = table.column_indexOfColumn(names[k]);
				}
				for (int row = 0; row < table.row_count(); row++)
				{
					int station = table.getInt(row, stationColumn);
					// Stations not in the solution, or with too few picks, get NO_VALUE for delay
					// and velocity but still get their pick count and error (0 when absent).
					Double delay = layer.delays.get(station);
					table.putDouble(row, columns[0], delay == null ? NO_VALUE : delay);
					// The velocity is the refractor's single velocity, repeated for each station.
					table.putDouble(row, columns[1], delay == null ? NO_VALUE : layer.velocity);
					table.putDouble(row, columns[2], layer.counts.getOrDefault(station, 0));
					table.putDouble(row, columns[3], layer.errors.getOrDefault(station, 0.0));
				}
				// Each column is then written back to the database, when there is one.
				if (database != null)
					for (String name : names)
						database.updateTable(table, name);
			}
		}
	}

	/**
	 * Compares the picks of an ensemble with the last solution (DelayTimePickWidget): for every trace whose pick
	 * falls on a solved refractor, its {@link EnsembleTrace.DelayTimePickError} gets the refractor and the absolute
	 * difference between picked and predicted time; the other traces get refractor 0.
	 */
	public void calculate(Ensemble ensemble)
	{
		try
		{
			DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			// Header entries are found by the settings' column names; if any is missing, every
			// trace is only reset.
			int shot = entryOf(dictionary, settings.getShotColumn());
			int receiver = entryOf(dictionary, settings.getReceiverColumn());
			int offsetEntry = entryOf(dictionary, settings.getOffsetColumn());
			int pickEntry = entryOf(dictionary, settings.getPickColumn());
			AnalysisIndexer indexer = settings.createIndexer();
			for (int t = 0; t < ensemble.traceCount(); t++)
			{
				EnsembleTrace trace = ensemble.trace(t);
				EnsembleTrace.DelayTimePickError error = trace.delayTimePickErrorData();
				// Reset first, so a trace that gets no comparison does not keep an error from an
				// earlier call.
				error.sourceIndex = 0;
				error.pickError = 0;
				if (shot < 0 || receiver < 0 || offsetEntry < 0 || pickEntry < 0)
					continue;
				double time = trace.header().getDouble(pickEntry);
				double offset = trace.header().getDouble(offsetEntry);
				if (!(time > MIN_PICK))
					continue;
				// Same indexing as solve, using the trace's offset and pick time.
				Layer layer = getLayer(indexer.layerOf(offset, time));
				if (layer == null)
					continue;
				double predicted = layer.predict(trace.header().getInt(shot), trace.header().getInt(receiver), offset);
				if (Double.isNaN(predicted))
					continue;
				error.sourceIndex = layer.layer;
				// Stored as a float. Example: picked 335 and predicted 320 give 15 ms.
				error.pickError = (float) Math.abs(time - predicted);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** the header entry (any group) whose name is the column name, -1 when none */
	protected static int entryOf(EnsembleHeaderDictionary dictionary, String column) throws Exception
	{
		// Searches the entries in dictionary order and returns the first match's own index field,
		// not the loop position.
		for (int i = 0; i < dictionary.size(); i++)
		{
			EnsembleHeaderDictionary.Entry entry = dictionary.getEntry(i);
			// The comparison ignores case.
			if (entry != null && column.equalsIgnoreCase(entry.value))
				return entry.index;
		}
		return -1;
	}

	/**
	 * Station statics (ms) from the delay times of refractor {@code layer} (delay-time method): the weathering
	 * thickness under a station is z = d V0 V1 / sqrt(V1² - V0²) (d delay time, V0 weathering velocity, V1 the
	 * station's refractor velocity), and the static that moves the station to the datum elevation D through the
	 * replacement velocity Vr is -(z / V0 + (E - z - D) / Vr), E the station elevation. Written to the column
	 * {@code column} of the table; stations without a delay time get {@link #NO_VALUE}. Returns the number of
	 * stations that got a static.
	 */
	public static int computeStatics(Table_Abstract table, int layer, double datum, double weatheringVelocity,
			double replacementVelocity, String column) throws Exception
	{
		int delayColumn = table.column_indexOfColumn(Pecos.getColNameDT(layer));
		int velocityColumn = table.column_indexOfColumn(Pecos.getColNameVel(layer));
		// The elevation column is STATION_COLUMNS[3].
		int elevationColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[3]);
		// Missing delay, velocity or elevation columns, or non-positive velocities, give 0 without
		// touching the table.
		if (delayColumn < 0 || velocityColumn < 0 || elevationColumn < 0 || !(weatheringVelocity > 0)
				|| !(replacementVelocity > 0))
			return 0;
		if (!table.column_exists(column))
			table.column_append(column, DataType.Double);
		int staticColumn = table.column_indexOfColumn(column);
		int count = 0;
		for (int row = 0; row < table.row_count(); row++)
		{
			double delay = table.getDouble(row, delayColumn);
			double velocity = table.getDouble(row, velocityColumn);
			double value = NO_VALUE;
			// A refractor no faster than the weathering velocity has no real thickness, so the
			// station gets NO_VALUE; NO_VALUE velocities also fail this test.
			if (delay != NO_VALUE && velocity > weatheringVelocity)
			{
				// The factor 0.001 turns the delay from ms into s. Example: d = 20, V0 = 500 and
				// V1 = 2000 give 0.02 · 500 · 2000 / 1936.5 ≈ 10.33.
				double thickness = 0.001 * delay * weatheringVelocity * velocity
						/ Math.sqrt(velocity * velocity - weatheringVelocity * weatheringVelocity);
				double elevation = table.getDouble(row, elevationColumn);
				// The factor -1000 gives ms with the sign described above. Continuing the example
				// with E = 105, D = 100 and Vr = 2000: 10.33 / 500 + (105 - 10.33 - 100) / 2000 ≈
				// 0.0180 s, so the static is about -18.0 ms.
				value = -1000.0 * (thickness / weatheringVelocity + (elevation - thickness - datum) / replacementVelocity);
				count++;
			}
			// Every row is written, so a station without a static has any earlier value replaced
			// by NO_VALUE.
			table.putDouble(row, staticColumn, value);
		}
		return count;
	}

	/**
	 * Total statics of the traces: the static of the trace's shot station plus that of its receiver station (the
	 * {@code column} of the shot and receiver tables) into the trace-table column of the same name. Traces whose
	 * stations have no static get 0 (no correction). Returns the number of traces that got a static.
	 */
	public static long applyStaticsToTraces(ITraceTable traces, Table_Abstract shots, Table_Abstract receivers,
			DelayTimeSettings settings, String column) throws Exception
	{
		// Stations whose static is NO_VALUE, and tables without the column, are absent from these
		// maps.
		HashMap<Integer, Double> shotStatics = stationValues(shots, column);
		HashMap<Integer, Double> receiverStatics = stationValues(receivers, column);
		int shotColumn = traces.column_indexOfColumn(settings.getShotColumn());
		int receiverColumn = traces.column_indexOfColumn(settings.getReceiverColumn());
		// Without the station columns no trace column is created.
		if (shotColumn < 0 || receiverColumn < 0)
			return 0;
		int staticColumn = traces.column_append(column, DataType.Float);
		long count = 0;
		for (long row = 0; row < traces.rowCount(); row++)
		{
			Double a = shotStatics.get(traces.getInt(row, shotColumn));
			Double b = receiverStatics.get(traces.getInt(row, receiverColumn));
			float value = 0;
			// Both stations need a static; otherwise the trace gets 0, which also replaces any
			// earlier value.
			if (a != null && b != null)
			{
				// Summed as doubles, then stored as a float in the trace column.
				value = (float) (a + b);
				count++;
			}
			traces.putFloat(row, staticColumn, value);
		}
		traces.saveCurrentSection();
		return count;
	}

	/** station number → value of a column, for the rows that hold a value */
	protected static HashMap<Integer, Double> stationValues(Table_Abstract table, String column) throws Exception
	{
		HashMap<Integer, Double> values = new HashMap<>();
		if (table == null || !table.column_exists(column))
			return values;
		// Keyed by the station column STATION_COLUMNS[0]; a station on several rows keeps its last
		// value.
		int stationColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
		int valueColumn = table.column_indexOfColumn(column);
		for (int row = 0; row < table.row_count(); row++)
		{
			double value = table.getDouble(row, valueColumn);
			// Exact comparison with NO_VALUE, the value computeStatics writes for a station
			// without a static.
			if (value != NO_VALUE)
				values.put(table.getInt(row, stationColumn), value);
		}
		return values;
	}
}
