/*
 * Combines three roles over one shared object. It caches histograms of station-table quantities
 * until update clears them. It holds the time reduction of a trace display, and it keeps an
 * editable set of moveout-path positions drawn as two Paintable layers. Editing runs select or
 * setPath, then compute fits the selected path into branch velocities and intercepts, while
 * readFile fits every position it loads. Every edit sets changed, which needsRender turns into one
 * true answer per layer. paint records the map transform that later pixel picks in selectNearest
 * and removeAt depend on.
 */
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
public class RefractionModel implements com.BrasaLin.Windows.Java2D.Paintable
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
		/**
		 * compute always makes between 1 and MAX_BINS entries.
		 */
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

	/**
	 * Keyed by "option|layer|shots", for example "Misfit (ms)|2|true"; entries stay until update.
	 */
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
		// An unknown option falls through to the pick-count column, the same as null.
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
		// The same Result object is returned again; null answers are not cached, so they are
		// recomputed on every call.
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
			// When this index is negative the delay filter below is skipped and every row is
			// counted.
			int dt = table.column_indexOfColumn(Pecos.getColNameDT(layer));
			ArrayList<Double> values = new ArrayList<>();
			double max = 0;
			for (int row = 0; row < table.row_count(); row++)
			{
				// The filter applies to every option, so pick counts and misfits also cover only
				// stations with a delay on this refractor.
				if (dt >= 0 && table.getDouble(row, dt) <= com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator.NO_VALUE)
					continue;
				// Absolute values, so a negative delay falls into the bin of its size.
				double v = Math.abs(table.getDouble(row, c));
				values.add(v);
				max = Math.max(max, v);
			}
			// Example: a largest value of 37.2 gives 38 bins, 250 gives 100, and all zeros give 1.
			int bins = Math.max(1, Math.min(MAX_BINS, (int) Math.ceil(max)));
			int[] counts = new int[bins];
			for (double v : values)
			{
				// ceil minus 1 puts 3.0 in bin 2 and 3.1 in bin 3; 0 gives -1, clamped to bin 0,
				// and values past the last bin are clamped into it.
				int bin = (int) Math.ceil(v) - 1;
				counts[Math.max(0, Math.min(bins - 1, bin))]++;
			}
			Result result = new Result(option, layer, shots, counts);
			results.put(key, result);
			return result;
		}
		catch (Exception e)
		{
			// A failure is logged and gives null, which is not cached.
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/** forgets the histograms made so far (the station tables changed) */
	public synchronized void update()
	{
		// Without this call compute keeps returning histograms of the old tables.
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
		// Any exception from the moveout trend reaches the caller; reduction catches it.
		return RefractionSession.getInstance().getMoveoutTrend().getTime(x, y, offset, checkRange);
	}
	// Moveout paths (RefractionPanel2): at chosen map positions the user draws on the gather a path of refractor
	// branches (offset, true time in ms) starting at the origin; compute() turns each branch into a velocity and an
	// intercept time. The positions are kept in the project (file MODEL_FILE) and drawn on the map (Layer.Map), the
	// selected position's branches on the gather (Layer.Branch).

	/** the layers the model is drawn as: the positions on a map, the selected position's branches on a gather */
	public enum Layer { Map, Branch }

	/** file of the moveout paths in the project folder */
	public static final String MODEL_FILE = "moveout_paths.txt";
	/** map pick tolerance (pixels) of selectNearest / removeAt */
	public static final int PICK_PIXELS = 10;

	/** the fit of a path: per branch the apparent velocity and the intercept time (ms) at offset 0 */
	public static class BranchFit
	{
		public final double[] velocities;
		public final double[] intercepts;

		public BranchFit(int count)
		{
			velocities = new double[count];
			intercepts = new double[count];
		}
	}

	/** a map position with its drawn path (offsets, true times in ms) and the fit of the path (null until computed) */
	public static class Location
	{
		public double x;
		public double y;
		/**
		 * offsets and times are parallel arrays; setPath and readFile always give them equal
		 * lengths.
		 */
		public float[] offsets = new float[0];
		public float[] times = new float[0];
		/**
		 * setPath clears it; compute and readFile fill it.
		 */
		public BranchFit result;

		public Location(double x, double y)
		{
			this.x = x;
			this.y = y;
		}
	}

	/** the positions of the model */
	public final ArrayList<Location> locations = new ArrayList<>();
	/** the selected position (its path is the one set and drawn), null when none */
	public Location selection;
	/** the last path set: it is given to positions selected later that have none */
	public boolean hasSaved = false;
	/**
	 * savedX holds the offsets and savedY the times of the last path set.
	 */
	public float[] savedX = new float[0];
	public float[] savedY = new float[0];
	/** the branches' fitted lines are drawn (over offsets 0 .. segmentLength) besides the drawn path */
	public boolean branches = false;
	/** the offset up to which the fitted branch lines are drawn */
	public double segmentLength = 40.0;
	/** the transform the map layer was last drawn with (for picks in pixels) */
	protected com.BrasaLin.Windows.Java2D.ViewTransform mapTransform;
	/**
	 * Starts true, so both layers render the first time they are asked.
	 */
	protected boolean changed = true;

	/** selects a position: its map position becomes the one whose moveout trend reduces the display's times */
	protected void select(Location location)
	{
		// The time-reduction position follows the selection, so the display reduction uses the
		// selected position's trend.
		selection = location;
		if (location != null)
		{
			timeParameters.first = location.x;
			timeParameters.second = location.y;
			// Only positions without a path inherit the saved one; clones keep the position and
			// the saved path independent.
			if (location.offsets.length == 0 && hasSaved)
			{
				location.offsets = savedX.clone();
				location.times = savedY.clone();
			}
		}
		changed = true;
	}

	/** the position nearest to (x, y), null when there is none */
	protected Location nearest(double x, double y)
	{
		Location best = null;
		// Fit status is ignored here; on equal distances the earlier position in the list wins.
		double bestDistance = Double.MAX_VALUE;
		for (Location location : locations)
		{
			double d = Math.hypot(location.x - x, location.y - y);
			if (d < bestDistance)
			{
				bestDistance = d;
				best = location;
			}
		}
		return best;
	}

	/** whether a position lies within PICK_PIXELS of the pixel on the map last drawn (any position if not drawn) */
	protected boolean nearPixel(Location location, int pixelX, int pixelY)
	{
		if (location == null)
			return false;
		if (mapTransform == null)
			return true;
		// The distance is measured in screen pixels, so a position 7 px away is hit and one 11 px
		// away is not.
		return Math.hypot(mapTransform.toPixelX(location.x) - pixelX, mapTransform.toPixelY(location.y) - pixelY) <= PICK_PIXELS;
	}

	/**
	 * Selects the position drawn at the pixel (pixelX, pixelY) of the map, or else a new position at the world point
	 * (x, y).
	 */
	public synchronized void selectNearest(int pixelX, int pixelY, double x, double y)
	{
		// The nearest position is found in world units, then accepted only if it is drawn near the
		// clicked pixel.
		Location location = nearest(x, y);
		if (!nearPixel(location, pixelX, pixelY))
		{
			location = new Location(x, y);
			locations.add(location);
		}
		select(location);
	}

	/** selects the position within radius (world units) of (x, y), or else a new position there */
	public synchronized void setSelection(double x, double y, double radius)
	{
		Location location = nearest(x, y);
		// nearest is null when the list is empty, which also creates a new position.
		if (location == null || Math.hypot(location.x - x, location.y - y) > radius)
		{
			location = new Location(x, y);
			locations.add(location);
		}
		select(location);
	}

	/** removes the position drawn nearest to the world point (within PICK_PIXELS of it on the map last drawn) */
	public synchronized void removeAt(double x, double y)
	{
		Location location = nearest(x, y);
		if (location == null)
			return;
		// The world point is converted to pixels with the last map transform before the test;
		// without a transform the nearest position is removed regardless of distance.
		if (mapTransform != null && !nearPixel(location, mapTransform.toPixelX(x), mapTransform.toPixelY(y)))
			return;
		locations.remove(location);
		// The selection is cleared, so the removed position's path is no longer drawn on the
		// gather.
		if (location == selection)
			selection = null;
		changed = true;
	}

	/** drops all positions (the saved path stays, for the positions selected next) */
	public synchronized void reset()
	{
		locations.clear();
		selection = null;
		changed = true;
	}

	/**
	 * Sets the path of the selected position (a new position at the time-reduction position when none is selected):
	 * the first count points (offset, true time in ms), which also become the saved path.
	 */
	public synchronized void setPath(int count, float[] offsets, float[] times)
	{
		// Clamped to 0 up to the shorter array: count 5 with arrays of 4 and 6 gives 4, and a
		// negative count gives 0, which leaves hasSaved false.
		int n = Math.max(0, Math.min(count, Math.min(offsets.length, times.length)));
		savedX = java.util.Arrays.copyOf(offsets, n);
		savedY = java.util.Arrays.copyOf(times, n);
		hasSaved = n > 0;
		if (selection == null)
		{
			// The new position is placed at the current time-reduction position.
			Location location = new Location(timeParameters.first, timeParameters.second);
			locations.add(location);
			selection = location;
		}
		selection.offsets = savedX.clone();
		selection.times = savedY.clone();
		// The old fit no longer matches the path, so it is dropped until compute runs again.
		selection.result = null;
		changed = true;
	}

	/** fits the branches of a path that starts at the origin: velocity = offset step / time step, intercept at 0 */
	public static BranchFit fit(float[] offsets, float[] times)
	{
		// Example: offsets 100, 300 and times 50, 110 give a first branch of 2000 at intercept 0
		// and a second of 200/60*1000 ≈ 3333 at 50 − 30 = 20 ms, and 20 + 90 = 110 checks.
		int n = Math.min(offsets.length, times.length);
		BranchFit fit = new BranchFit(n);
		double x0 = 0.0, t0 = 0.0;
		for (int i = 0; i < n; i++)
		{
			double dx = offsets[i] - x0, dt = times[i] - t0;
			// A time that does not rise gives velocity 0 and intercept t0; timeAt and paint skip
			// such branches.
			double velocity = dt > 0.0 ? 1000.0 * dx / dt : 0.0;
			fit.velocities[i] = velocity;
			fit.intercepts[i] = velocity > 0.0 ? t0 - 1000.0 * x0 / velocity : t0;
			x0 = offsets[i];
			t0 = times[i];
		}
		return fit;
	}

	/** the number of positions (with fitted true: only those whose path has been fitted) */
	public synchronized int pointCount(boolean fitted)
	{
		int count = 0;
		for (Location location : locations)
			if (!fitted || (location.result != null && location.result.velocities.length > 0))
				count++;
		return count;
	}

	/**
	 * The model's first-arrival time (ms) at a midpoint for an offset: of the fitted position nearest to (x, y), the
	 * earliest of its branch lines (intercept + offset / velocity). NaN when no position is fitted.
	 */
	public synchronized double timeAt(double x, double y, double offset)
	{
		Location best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Location location : locations)
		{
			double d = Math.hypot(location.x - x, location.y - y);
			// Only fitted positions compete, so a fitted one is used even when an unfitted
			// position lies closer.
			if (location.result != null && d < bestDistance)
			{
				bestDistance = d;
				best = location;
			}
		}
		double time = Double.NaN;
		if (best != null)
			for (int i = 0; i < best.result.velocities.length; i++)
				if (best.result.velocities[i] > 0.0)
				{
					// Taking the absolute offset makes negative offsets give the same times; with
					// the fit above, offset 200 gives 100 and 80 ms, and 80 is returned.
					double t = best.result.intercepts[i] + 1000.0 * Math.abs(offset) / best.result.velocities[i];
					if (Double.isNaN(time) || t < time)
						time = t;
				}
		return time;
	}

	/** fits the path of the selected position (nothing without a selection) */
	public synchronized void compute()
	{
		if (selection == null)
			return;
		selection.result = fit(selection.offsets, selection.times);
		changed = true;
	}

	/** the model's positions as text: per line x, y, point count, then the points (offset time) */
	public synchronized void writeFile(String fileName) throws Exception
	{
		try (java.io.PrintWriter out = new java.io.PrintWriter(new java.io.FileWriter(fileName)))
		{
			for (Location location : locations)
			{
				StringBuilder line = new StringBuilder();
				// Each line reads "x y n o1 t1 o2 t2 …" with n pairs, which readFile parses back.
				line.append(location.x).append(' ').append(location.y).append(' ').append(location.offsets.length);
				for (int i = 0; i < location.offsets.length; i++)
					line.append(' ').append(location.offsets[i]).append(' ').append(location.times[i]);
				out.println(line);
			}
		}
	}

	/** reads positions written by writeFile (replacing the model's), each fitted; nothing is selected */
	public synchronized void readFile(String fileName) throws Exception
	{
		ArrayList<Location> read = new ArrayList<>();
		for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(fileName)))
		{
			String[] parts = line.trim().split("\\s+");
			// Blank lines split into a single token and are skipped.
			if (parts.length < 3)
				continue;
			Location location = new Location(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
			int n = Integer.parseInt(parts[2]);
			location.offsets = new float[n];
			location.times = new float[n];
			for (int i = 0; i < n; i++)
			{
				location.offsets[i] = Float.parseFloat(parts[3 + 2 * i]);
				location.times[i] = Float.parseFloat(parts[4 + 2 * i]);
			}
			location.result = fit(location.offsets, location.times);
			read.add(location);
		}
		// The model is replaced only after every line has parsed, so a parse error leaves the
		// previous positions in place.
		locations.clear();
		locations.addAll(read);
		// timeParameters are not changed here; they keep the last selection's position.
		selection = null;
		changed = true;
	}

	/** reads the model of the project folder (empty when the project has none) */
	public synchronized void loadFromProject(String projectPath) throws Exception
	{
		java.io.File file = projectPath == null ? null : new java.io.File(projectPath, MODEL_FILE);
		// A missing file resets the positions but keeps the saved path.
		if (file != null && file.isFile())
			readFile(file.getPath());
		else
			reset();
	}

	/** writes the model into the project folder */
	public synchronized void saveToProject(String projectPath) throws Exception
	{
		if (projectPath == null)
			throw new Exception("No project is open");
		writeFile(new java.io.File(projectPath, MODEL_FILE).getPath());
	}

	/** the time the display reduction took away at an offset (what PathRecorder adds back) */
	protected double reduction(double offset)
	{
		double time = 0.0;
		try
		{
			// Example: offset 300 at velocity 1500 removes 200 ms.
			if (addDirectTime && velocity > 0.0)
				time += 1000.0 * offset / velocity;
			// If the trend lookup throws, the error is logged and the direct part already added is
			// still returned.
			if (addRefractionTime)
				time += getTime(timeParameters.first, timeParameters.second, (float) offset, true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return time;
	}

	@Override
	public synchronized boolean needsRender(int layer)
	{
		// each layer (map, gather) is told of a change once
		if (changed)
		{
			// One change is fanned out to every layer, so the map and the gather each learn of it.
			java.util.Arrays.fill(changedLayers, true);
			changed = false;
		}
		if (layer < 0 || layer >= changedLayers.length)
			return false;
		// Reading the flag clears it, so each layer gets true once per change.
		boolean result = changedLayers[layer];
		changedLayers[layer] = false;
		return result;
	}

	/** per layer: a change not yet reported by needsRender */
	protected final boolean[] changedLayers = new boolean[Layer.values().length];

	@Override
	public int getPassCount(int layer)
	{
		return 0;
	}

	@Override
	public synchronized void prepare(com.BrasaLin.Windows.Java2D.DrawContext context)
	{
		// a selection removed from the positions is no longer drawn
		if (selection != null && !locations.contains(selection))
			selection = null;
	}

	@Override
	public synchronized void paint(com.BrasaLin.Windows.Java2D.DrawContext context, int layer)
	{
		try
		{
			java.awt.Graphics2D g = context.graphics;
			com.BrasaLin.Windows.Java2D.ViewTransform t = context.transform;
			if (layer == Layer.Map.ordinal())
			{
				// Kept so that selectNearest and removeAt can test picks in screen pixels against
				// the map last drawn.
				mapTransform = t;
				for (Location location : locations)
				{
					int px = t.toPixelX(location.x), py = t.toPixelY(location.y);
					// Red marks the selection, gray an unfitted position and blue a fitted one.
					g.setColor(location == selection ? java.awt.Color.RED : location.result == null ? java.awt.Color.GRAY : java.awt.Color.BLUE);
					// An 11-pixel circle centered on the position.
					g.fillOval(px - 5, py - 5, 11, 11);
					g.setColor(java.awt.Color.BLACK);
					g.drawOval(px - 5, py - 5, 11, 11);
				}
			}
			else if (layer == Layer.Branch.ordinal() && selection != null && selection.offsets.length > 0)
			{
				g.setStroke(new java.awt.BasicStroke(2.0f));
				g.setColor(java.awt.Color.GREEN.darker());
				double x0 = 0.0, y0 = 0.0;
				for (int i = 0; i < selection.offsets.length; i++)
				{
					// The same reduction as the display is subtracted, so the true-time path lines
					// up with the reduced traces; the path starts at the origin.
					double x1 = selection.offsets[i], y1 = selection.times[i] - reduction(x1);
					g.drawLine(t.toPixelX(x0), t.toPixelY(y0), t.toPixelX(x1), t.toPixelY(y1));
					g.fillOval(t.toPixelX(x1) - 3, t.toPixelY(y1) - 3, 7, 7);
					// A branch velocity is written at its segment midpoint only when it is
					// positive.
					if (selection.result != null && selection.result.velocities[i] > 0.0)
						g.drawString(String.format("%.0f", selection.result.velocities[i]), t.toPixelX(0.5 * (x0 + x1)) + 4,
								t.toPixelY(0.5 * (y0 + y1)) - 4);
					x0 = x1;
					y0 = y1;
				}
				if (branches && selection.result != null)
				{
					g.setStroke(new java.awt.BasicStroke(1.0f));
					g.setColor(java.awt.Color.MAGENTA);
					for (int i = 0; i < selection.result.velocities.length; i++)
					{
						double v = selection.result.velocities[i];
						if (v <= 0.0)
							continue;
						// Each fitted branch line runs from offset 0 to segmentLength, and both
						// ends are reduced like the path.
						double t0 = selection.result.intercepts[i] - reduction(0.0);
						double t1 = selection.result.intercepts[i] + 1000.0 * segmentLength / v - reduction(segmentLength);
						g.drawLine(t.toPixelX(0.0), t.toPixelY(t0), t.toPixelX(segmentLength), t.toPixelY(t1));
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public synchronized void expandBounds(com.SoldeBex.Shared.Range_Double xRange, com.SoldeBex.Shared.Range_Double yRange, int layer)
	{
		// The map layer grows by the positions; any other layer grows by the selection's reduced
		// path points.
		if (layer == Layer.Map.ordinal())
			for (Location location : locations)
			{
				xRange.expandRange(location.x);
				yRange.expandRange(location.y);
			}
		else if (selection != null)
			for (int i = 0; i < selection.offsets.length; i++)
			{
				xRange.expandRange(selection.offsets[i]);
				yRange.expandRange(selection.times[i] - reduction(selection.offsets[i]));
			}
	}

	@Override
	public void expandValueRange(com.SoldeBex.Shared.Range_Double range, int layer)
	{
		// Zero velocities from branches that did not rise widen the range as well.
		if (selection != null && selection.result != null)
			range.expandRange(selection.result.velocities);
	}

	/**
	 * Adds a new position at (x, y), even where one exists already, and selects it: the next {@link #setPath} gives
	 * it its path (MoveoutTrendAction adds one position per map bin).
	 */
	public synchronized void addLocation(double x, double y)
	{
		// Positions are not merged, so repeated calls at one point add several positions there.
		Location location = new Location(x, y);
		locations.add(location);
		select(location);
	}
}
