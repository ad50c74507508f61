/*
 * compute() runs an ordinary least-squares plane fit and, if asked, repeats it with biweights from
 * the latest residuals, then grids the result through the inherited buildGridPadded for drawing.
 * fitWeighted writes the coefficients only after its determinant check, so a failed refit leaves
 * the previous plane in place. paint() draws only while enabled and fitted.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.DrawContext;

/**
 * The plane z = intercept + coefficientX * x + coefficientY * y fitted to scattered points by least
 * squares (three coefficients), optionally robust: the fit is repeated with the points weighted by
 * their residuals (Tukey's biweight over six median absolute residuals), so that outliers stop
 * pulling the plane. Drawn as the gridded plane with the points (see {@link InterpolatedSurface}).
 */
public class FitModelThree extends InterpolatedSurface
{
	/** iterations of the robust refit */
	public static final int ROBUST_ITERATIONS = 10;

	/** draw the model */
	public boolean enabled = true;
	/** {@link #compute} also grids the plane for drawing (off: only the coefficients) */
	public boolean useGrid = true;

	public double intercept, coefficientX, coefficientY;
	/** true after a successful fit */
	public boolean fitted = false;

	/**
	 * Fits the plane and grids it over the points' extent widened by padding, with cells of the given
	 * size.
	 *
	 * @param robust true to down-weight outliers
	 */
	public void compute(double padding, double spacing, boolean robust)
	{
		try
		{
			// Reset first, so a failed fit hides the model even when older coefficients remain.
			fitted = false;
			if (xs == null || xs.length < 3) return;
			double[] weights = new double[xs.length];
			java.util.Arrays.fill(weights, 1.0);
			if (!fitWeighted(weights)) return;
			fitted = true;
			if (robust)
				for (int iteration = 0; iteration < ROBUST_ITERATIONS; iteration++)
				{
					double[] residuals = new double[xs.length];
					for (int i = 0; i < xs.length; i++)
						residuals[i] = Math.abs(values[i] - interpolateAt(xs[i], ys[i]));
					double[] sorted = residuals.clone();
					java.util.Arrays.sort(sorted);
					// Six times the median absolute residual (the upper middle for an even count).
					// With a median of 0.5 the scale is 3: a residual of 1.5 gets u = 0.5 and
					// weight 0.5625, one of 3 or more weight 0.
					double scale = 6 * sorted[sorted.length / 2];
					// A scale near zero, reached when at least half the residuals vanish, stops
					// the passes before it is divided by.
					if (!(scale > 1e-12)) break;
					for (int i = 0; i < xs.length; i++)
					{
						double u = residuals[i] / scale;
						weights[i] = u < 1 ? (1 - u * u) * (1 - u * u) : 0;
					}
					if (!fitWeighted(weights)) break;
				}
			if (useGrid) buildGridPadded(padding, spacing);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** one weighted least-squares fit; false when the points don't fix a plane */
	protected boolean fitWeighted(double[] w)
	{
		// centre the coordinates for a well conditioned system
		double cx = 0, cy = 0, sw = 0;
		for (int i = 0; i < xs.length; i++)
		{
			cx += w[i] * xs[i];
			cy += w[i] * ys[i];
			sw += w[i];
		}
		// All weights zero, every point rejected, leaves no centre.
		if (!(sw > 0)) return false;
		cx /= sw;
		cy /= sw;
		Matrix a = new Matrix(3, 3), b = new Matrix(3, 1);
		for (int i = 0; i < xs.length; i++)
		{
			double[] row = {1, xs[i] - cx, ys[i] - cy};
			for (int r = 0; r < 3; r++)
			{
				for (int c = 0; c < 3; c++)
					a.elements[r][c] += w[i] * row[r] * row[c];
				b.elements[r][0] += w[i] * row[r] * values[i];
			}
		}
		double det = a.elements[0][0] * (a.elements[1][1] * a.elements[2][2] - a.elements[1][2] * a.elements[2][1])
			- a.elements[0][1] * (a.elements[1][0] * a.elements[2][2] - a.elements[1][2] * a.elements[2][0])
			+ a.elements[0][2] * (a.elements[1][0] * a.elements[2][1] - a.elements[1][1] * a.elements[2][0]);
		double size = a.elements[0][0] * a.elements[1][1] * a.elements[2][2];
		// Refuses a near-singular system, e.g. collinear points, relative to the diagonal product,
		// before Matrix.solve is called.
		if (!(Math.abs(det) > 1e-12 * Math.max(size, 1e-300))) return false;
		Matrix s = a.solve(b);
		coefficientX = s.elements[1][0];
		coefficientY = s.elements[2][0];
		// Undoes the centring: a centred intercept of 10 with coefficientX 2 and centre x 100
		// gives 10 - 200 = -190, and the plane still gives 10 at x = 100.
		intercept = s.elements[0][0] - coefficientX * cx - coefficientY * cy;
		return true;
	}

	/** the plane at (x, y) */
	@Override
	public double interpolateAt(double x, double y)
	{
		return intercept + coefficientX * x + coefficientY * y;
	}

	@Override
	public void paint(DrawContext context, int sequence)
	{
		if (enabled && fitted) super.paint(context, sequence);
	}

	/** a model without points yet (see {@link #compute}) */
	public FitModelThree()
	{
	}

	/**
	 * A model laid on a grid: columns × rows nodes of square cells from the origin, all at zero until
	 * {@link #compute} fits the plane to points and grids it over their extent.
	 */
	public FitModelThree(double originX, double originY, double cellSize, int columns, int rows)
	{
		this.originX = originX;
		this.originY = originY;
		this.cellSize = cellSize;
		// Indexed [column][row], with at least one node each way.
		this.grid = new double[Math.max(1, columns)][Math.max(1, rows)];
	}
}
