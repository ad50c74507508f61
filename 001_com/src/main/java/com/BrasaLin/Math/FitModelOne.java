/*
 * Evaluates a moving-least-squares surface node by node. setData and setParameters both recompute
 * the Gaussian width from the points' bounding box; interpolateAt takes the nearest sampleCount
 * points, fits a weighted plane centred on the node and returns its intercept plus the offset.
 * Singular fits fall back to the weighted mean, vanishing weights to the nearest point.
 */
package com.BrasaLin.Math;


import java.util.Arrays;

/**
 * A smooth surface through scattered points by local plane fits: at every grid node a plane is fitted
 * by weighted least squares to the nearest points (at most {@code sample} of them), each weighted by a
 * Gaussian of its distance whose width is a percentage of the points' extent; the surface value is
 * that plane at the node plus a constant offset. Drawn like {@link InterpolatedSurface}.
 */
public class FitModelOne extends InterpolatedSurface
{
	protected double offset = 0;
	protected double widthPercent = 10;
	protected int sampleCount = 100;
	protected double width = 1;

	/**
	 * @param offset        added to every fitted value
	 * @param widthPercent  Gaussian width in percent of the larger side of the points' extent
	 * @param sample        the most points a local fit uses
	 */
	public void setParameters(double offset, double widthPercent, double sample)
	{
		this.offset = offset;
		this.widthPercent = Math.max(1e-6, widthPercent);
		// At least three points, the fewest that can fix a plane.
		this.sampleCount = Math.max(3, (int) Math.round(sample));
		updateWidth();
	}

	@Override
	public void setData(double[] x, double[] y, double[] value)
	{
		super.setData(x, y, value);
		updateWidth();
	}

	/** the Gaussian width from the points' extent and the width percentage */
	protected void updateWidth()
	{
		double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		if (xs != null)
			for (int i = 0; i < xs.length; i++)
			{
				x0 = Math.min(x0, xs[i]);
				x1 = Math.max(x1, xs[i]);
				y0 = Math.min(y0, ys[i]);
				y1 = Math.max(y1, ys[i]);
			}
		// The larger side of the bounding box: points spanning 2000 by 500 at 10 % give a width of
		// 200, so a point 200 away weighs e^-1, about 0.37, and one 400 away about 0.018. No
		// points or a single point give the tiny floor.
		double extent = xs == null || xs.length == 0 ? 0 : Math.max(x1 - x0, y1 - y0);
		width = Math.max(1e-9, extent * widthPercent / 100.0);
	}

	@Override
	public double interpolateAt(double x, double y)
	{
		int n = xs.length;
		double[] d2 = new double[n];
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++)
		{
			double dx = xs[i] - x, dy = ys[i] - y;
			d2[i] = dx * dx + dy * dy;
			order[i] = i;
		}
		int m = Math.min(n, sampleCount);
		// Sorting only matters when the sample is smaller than the point set; otherwise every
		// point is used and the order is irrelevant.
		if (m < n) Arrays.sort(order, (a, b) -> Double.compare(d2[a], d2[b]));
		// weighted plane fit about the node: z = a + b (x - node) + c (y - node)
		double[][] s = new double[3][3];
		double[] r = new double[3];
		double sw = 0, swz = 0;
		for (int k = 0; k < m; k++)
		{
			int i = order[k];
			double w = Math.exp(-d2[i] / (width * width));
			// Coordinates are taken relative to the node, so the first unknown is the surface
			// value at the node itself.
			double[] row = {1, xs[i] - x, ys[i] - y};
			for (int p = 0; p < 3; p++)
			{
				for (int q = 0; q < 3; q++)
					s[p][q] += w * row[p] * row[q];
				r[p] += w * row[p] * values[i];
			}
			sw += w;
			swz += w * values[i];
		}
		// Reached when every weight underflowed, e.g. a node far beyond the points; then the
		// nearest of all points is used. At least one point is expected.
		if (!(sw > 1e-300))
		{
			int nearest = 0;
			for (int i = 1; i < n; i++)
				if (d2[i] < d2[nearest]) nearest = i;
			return offset + values[nearest];
		}
		double a = solveIntercept(s, r);
		if (Double.isNaN(a)) a = swz / sw;
		return a + offset;
	}

	/** the first unknown of the 3x3 system (Cramer's rule); NaN when it is singular */
	protected static double solveIntercept(double[][] s, double[] r)
	{
		double det = det3(s[0][0], s[0][1], s[0][2], s[1][0], s[1][1], s[1][2], s[2][0], s[2][1], s[2][2]);
		// Treated as singular when the determinant is tiny next to the diagonal product, e.g. when
		// all weighted points lie on one line.
		if (!(Math.abs(det) > 1e-12 * Math.abs(s[0][0] * s[1][1] * s[2][2]) + 1e-300)) return Double.NaN;
		// r takes the place of the first column.
		return det3(r[0], s[0][1], s[0][2], r[1], s[1][1], s[1][2], r[2], s[2][1], s[2][2]) / det;
	}

	protected static double det3(double a, double b, double c, double d, double e, double f, double g, double h, double i)
	{
		return a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
	}
}
