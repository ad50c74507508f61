package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The refractor model of the open project as the delay-time solution left it in the shot and receiver tables: per
 * refractor L the pick count ({@link Pecos#getColNameCount}), the mean misfit ({@link Pecos#getColNameError}) and the
 * delay time ({@link Pecos#getColNameDT}) of each station. {@link #compute} gives the distribution of one of these
 * quantities over the stations as a histogram (DelayTimePanel shows it to choose a cut-off). Results are kept until
 * {@link #update()} is called after the tables changed.
 */
public class RefractionModel
{
	/** the quantities a histogram can be made of */
	public static final String OPTION_PICKS = "Pick count";
	public static final String OPTION_MISFIT = "Misfit (ms)";
	public static final String OPTION_DELAY = "Delay time (ms)";
	/** most histogram bins */
	public static final int MAX_BINS = 100;

	/** a histogram: counts[i] stations have a value in bin i (bin i holds values in (i, i+1], the first also 0) */
	public static class Result
	{
		public final int[] counts;
		/** the option, refractor and side it was made of */
		public final String option;
		public final int layer;
		public final boolean shots;

		public Result(String option, int layer, boolean shots, int[] counts)
		{
			this.option = option;
			this.layer = layer;
			this.shots = shots;
			this.counts = counts;
		}

		/** the largest count of a bin */
		public int getMaxValue()
		{
			int max = 0;
			for (int c : counts)
				max = Math.max(max, c);
			return max;
		}
	}

	protected final HashMap<String, Result> results = new HashMap<>();

	/** the names of the quantities {@link #compute} can show */
	public ArrayList<String> getOptionNames()
	{
		ArrayList<String> names = new ArrayList<>();
		names.add(OPTION_PICKS);
		names.add(OPTION_MISFIT);
		names.add(OPTION_DELAY);
		return names;
	}

	/** the station-table column that holds the option's values for refractor layer */
	public static String columnOf(String option, int layer)
	{
		if (OPTION_MISFIT.equals(option))
			return Pecos.getColNameError(layer);
		if (OPTION_DELAY.equals(option))
			return Pecos.getColNameDT(layer);
		return Pecos.getColNameCount(layer);
	}

	/**
	 * The histogram of the option's values of refractor layer over the stations of the shot table (shots true) or
	 * of the receiver table: one bin per unit (pick, ms), up to {@link #MAX_BINS} bins, larger values in the last.
	 * Stations without a value (no delay time on that refractor) are left out. Null when the table or the column is
	 * missing.
	 */
	public synchronized Result compute(String option, int layer, boolean shots)
	{
		if (option == null)
			option = OPTION_PICKS;
		String key = option + "|" + layer + "|" + shots;
		Result cached = results.get(key);
		if (cached != null)
			return cached;
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			Table_Abstract table = shots ? session.shotTable() : session.receiverTable();
			String column = columnOf(option, layer);
			if (table == null || !table.column_exists(column))
				return null;
			int c = table.column_indexOfColumn(column);
			int dt = table.column_indexOfColumn(Pecos.getColNameDT(layer));
			ArrayList<Double> values = new ArrayList<>();
			double max = 0;
			for (int row = 0; row < table.row_count(); row++)
			{
				if (dt >= 0 && table.getDouble(row, dt) <= com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator.NO_VALUE)
					continue;
				double v = Math.abs(table.getDouble(row, c));
				values.add(v);
				max = Math.max(max, v);
			}
			int bins = Math.max(1, Math.min(MAX_BINS, (int) Math.ceil(max)));
			int[] counts = new int[bins];
			for (double v : values)
			{
				int bin = (int) Math.ceil(v) - 1;
				counts[Math.max(0, Math.min(bins - 1, bin))]++;
			}
			Result result = new Result(option, layer, shots, counts);
			results.put(key, result);
			return result;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/** forgets the histograms made so far (the station tables changed) */
	public synchronized void update()
	{
		results.clear();
	}


	// Time reduction of a trace display (PathRecorder): a path drawn on traces shown with their times reduced is
	// turned back into true times by adding what the reduction took away.

	/** the display's times are reduced by the direct wave at {@link #velocity} (offset / velocity) */
	public boolean addDirectTime = false;
	/** reduction velocity (m/s, or ft/s in a project in feet) of the direct-wave reduction */
	public double velocity = 1500.0;
	/** the display's times are reduced by the moveout trend of the project at {@link #timeParameters} */
	public boolean addRefractionTime = false;

	/** the map position (x = first, y = second) whose moveout trend reduces the display's times */
	public static class TimeParameters
	{
		public double first;
		public double second;
	}

	public final TimeParameters timeParameters = new TimeParameters();

	/**
	 * The time (ms) of the open project's moveout trend at a map position for a source-receiver offset
	 * ({@link RefractionSession#getMoveoutTrend()}).
	 */
	public float getTime(double x, double y, float offset, boolean checkRange) throws Exception
	{
		return RefractionSession.getInstance().getMoveoutTrend().getTime(x, y, offset, checkRange);
	}
}
