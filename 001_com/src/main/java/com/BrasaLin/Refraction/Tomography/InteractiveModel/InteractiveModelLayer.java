/*
 * Collects a travel-time path point by point, turns it into a stack of constant-velocity layers in
 * finish, and paints that stack as shaded bands through the Paintable interface. The calls run in
 * order: reset, then addPoint for each point along the path, then finish. paint, prepare and
 * expandBounds read only the arrays and maxOffset that finish built. The methods that rebuild,
 * paint or measure those arrays are synchronized on the instance. reset and finish raise the
 * changed flag, and needsRender reports it once.
 */
package com.BrasaLin.Refraction.Tomography.InteractiveModel;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * The layered earth that a travel-time path implies, drawn as a depth section. The path (offset, time in ms) starts
 * at the origin; each of its segments is a refractor branch with velocity v = offset step / time step and an
 * intercept time. {@link #finish()} turns the branches into layer thicknesses by the intercept-time formula
 * t_i = sum_{j<i} 2 h_j sqrt(1/v_j^2 - 1/v_i^2), so layer j has velocity v_j above depth sum h. The section runs
 * over the offsets of the path, depth downwards (view mode Inverted).
 */
public class InteractiveModelLayer implements Paintable
{
	/** each interface is drawn from the offset where its branch starts (a wedge) instead of across the section */
	public boolean wedge = false;

	/**
	 * Kept in the order added; finish reads them as a path, so offsets are expected to increase.
	 */
	protected final ArrayList<float[]> points = new ArrayList<>();
	/** per layer: velocity, depth of its base (the last layer has no base), offset where its branch starts */
	protected double[] velocities = new double[0];
	protected double[] depths = new double[0];
	protected double[] starts = new double[0];
	/**
	 * The largest offset that finish has walked; only reset lowers it again.
	 */
	protected double maxOffset = 0.0;
	protected boolean changed = true;

	public synchronized void reset()
	{
		points.clear();
		velocities = new double[0];
		depths = new double[0];
		starts = new double[0];
		maxOffset = 0.0;
		changed = true;
	}

	/** adds a path point (offset, time in ms) */
	public synchronized void addPoint(float offset, float time)
	{
		points.add(new float[] { offset, time });
	}

	/**
	 * Works out the layers from the path. Branches that are not faster than the one above (no head wave) end the
	 * model.
	 */
	public synchronized void finish()
	{
		ArrayList<double[]> branches = new ArrayList<>();
		double x0 = 0.0, t0 = 0.0;
		for (float[] p : points)
		{
			// Steps are measured from the previous point, including a point whose own step was
			// skipped.
			double dx = p[0] - x0, dt = p[1] - t0;
			if (dx > 0.0 && dt > 0.0)
			{
				// Time is in ms, so v is in offset units per second.
				double v = 1000.0 * dx / dt;
				// The intercept is in ms. Example: path (100, 50), (300, 100) gives branch 1 with
				// v = 2000 and intercept 0, then branch 2 with v = 4000 and intercept 50 - 25 =
				// 25.
				double intercept = t0 - 1000.0 * x0 / v;
				// The first branch that is no faster than the previous one stops the walk, so
				// later points do not count toward maxOffset either.
				if (!branches.isEmpty() && v <= branches.get(branches.size() - 1)[0])
					break;
				branches.add(new double[] { v, intercept, x0 });
			}
			x0 = p[0];
			t0 = p[1];
			maxOffset = Math.max(maxOffset, p[0]);
		}
		int n = branches.size();
		velocities = new double[n];
		starts = new double[n];
		// n branches give n - 1 interfaces; an empty path leaves all three arrays empty.
		depths = new double[Math.max(0, n - 1)];
		double depth = 0.0;
		for (int i = 0; i < n; i++)
		{
			velocities[i] = branches.get(i)[0];
			starts[i] = branches.get(i)[2];
			if (i == 0)
				continue;
			// intercept of branch i (s) minus what the layers above layer i-1 take
			double rest = Math.max(0.0, branches.get(i)[1]) / 1000.0;
			double vi = velocities[i];
			// Removes the two-way delay of each layer above layer i-1; layer j's thickness is
			// depths[j] minus the depth of the interface above it.
			for (int j = 0; j < i - 1; j++)
				rest -= 2.0 * (depths[j] - (j == 0 ? 0.0 : depths[j - 1])) * slowness(velocities[j], vi);
			// Example: rest 0.025 s and slowness(2000, 4000) = 4.33e-4 give h = 0.025 / 8.66e-4,
			// or about 28.9.
			double h = Math.max(0.0, rest / (2.0 * slowness(velocities[i - 1], vi)));
			depth += h;
			depths[i - 1] = depth;
		}
		changed = true;
	}

	/** sqrt(1/v_upper^2 - 1/v_lower^2) */
	protected static double slowness(double upper, double lower)
	{
		// The 1e-30 floor keeps the root positive, so the division in finish never divides by
		// zero.
		return Math.sqrt(Math.max(1e-30, 1.0 / (upper * upper) - 1.0 / (lower * lower)));
	}

	@Override
	public boolean needsRender(int layer)
	{
		// Reading the flag clears it, so each change triggers a single render.
		boolean result = changed;
		changed = false;
		return result;
	}

	@Override
	public int getPassCount(int layer)
	{
		return 0;
	}

	@Override
	public void prepare(DrawContext context)
	{
		// the section runs at least to the deepest interface's width, so a model without offsets is still seen
		if (maxOffset <= 0.0 && depths.length > 0)
			maxOffset = depths[depths.length - 1];
	}

	@Override
	public synchronized void paint(DrawContext context, int layer)
	{
		try
		{
			Graphics2D g = context.graphics;
			ViewTransform t = context.transform;
			double top = 0.0;
			for (int i = 0; i < velocities.length; i++)
			{
				// The last layer has no base, so it is drawn a quarter of its top depth thick (a
				// quarter of maxOffset when its top is 0), and never less than 1. Example: top
				// 28.9 gives base of about 36.1.
				double base = i < depths.length ? depths[i] : top + Math.max(1.0, 0.25 * (top > 0 ? top : maxOffset));
				// Shading deepens with layer index. Example: with two layers the shades are 0.25
				// and 0.625.
				float shade = (float) Math.min(1.0, 0.25 + 0.75 * i / Math.max(1, velocities.length));
				g.setColor(new Color(0.9f - 0.5f * shade, 0.8f - 0.3f * shade, 0.6f));
				// In wedge mode, a band starts at the offset where its branch begins.
				int x0 = t.toPixelX(wedge ? starts[i] : 0.0), x1 = t.toPixelX(maxOffset);
				int y0 = t.toPixelY(top), y1 = t.toPixelY(base);
				// min and abs handle the inverted y axis; each band is at least one pixel tall.
				g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.max(1, Math.abs(y1 - y0)));
				g.setColor(Color.BLACK);
				if (i < depths.length)
					g.drawLine(x0, y1, x1, y1);
				// The velocity is rounded to a whole number and placed 5 pixels in from the band's
				// left edge, at mid-height.
				g.drawString(String.format("%.0f", velocities[i]), Math.min(x0, x1) + 5, (y0 + y1) / 2);
				top = base;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public synchronized void expandBounds(Range_Double xRange, Range_Double yRange, int layer)
	{
		if (velocities.length == 0)
			return;
		xRange.expandRange(0.0);
		xRange.expandRange(maxOffset);
		yRange.expandRange(0.0);
		double bottom = depths.length > 0 ? depths[depths.length - 1] : 0.0;
		// The depth is extended by the same amount paint adds for the last layer, so its band lies
		// within the bounds.
		yRange.expandRange(bottom + Math.max(1.0, 0.25 * (bottom > 0 ? bottom : maxOffset)));
	}

	@Override
	public synchronized void expandValueRange(Range_Double range, int layer)
	{
		// The value range covers all layer velocities.
		range.expandRange(velocities);
	}
}
