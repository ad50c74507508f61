/*
 * Converts between world coordinates and plot pixels with one linear map per axis. Callers change
 * the requested world area (setView, fit, zoom, pan, fixed ranges), the image size or the mode.
 * Each change runs update, which derives the shown area and the scale and offset used by every
 * toPixel and toLogical call. Basemap mode widens the shown area to the image's aspect ratio
 * around the requested centre. Normal and Basemap modes flip y, so larger values appear higher on
 * screen.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;

/**
 * The mapping between world coordinates (data units) and the pixels of a plot.
 * <p>
 * The transform shows the world rectangle [x, x+width] x [y, y+height] on an image of
 * pixelWidth x pixelHeight pixels: pixel = scale * world + offset on each axis.
 * <ul>
 * <li>{@link Mode#Normal}: the y axis points up (graphs),</li>
 * <li>{@link Mode#Inverted}: the y axis points down (time sections, gathers),</li>
 * <li>{@link Mode#Basemap}: y up and the same scale on both axes (maps); the shown world
 *     rectangle is widened on one axis so that the requested area stays centred and whole.</li>
 * </ul>
 * An axis range can be fixed with {@link #setXRange}/{@link #setYRange}; fixed ranges are kept when the
 * plot fits itself to its data.
 */
public class ViewTransform
{
	public enum Mode { Normal, Inverted, Basemap }

	protected Mode mode = Mode.Normal;

	// requested world area (before the basemap aspect correction)
	protected double requestX = 0, requestY = 0, requestWidth = 1, requestHeight = 1;
	// shown world area
	protected double x = 0, y = 0, width = 1, height = 1;
	protected int pixelWidth = 0, pixelHeight = 0;
	/**
	 * update derives these from the shown area and the image size; while the image has no size
	 * they keep their previous values.
	 */
	protected double scaleX = 1, offsetX = 0, scaleY = 1, offsetY = 0;

	/**
	 * Fixed ranges are stored separately, so fit can restore them whatever data it is given.
	 */
	protected boolean fixedX = false, fixedY = false;
	protected double fixedXMin, fixedXMax, fixedYMin, fixedYMax;

	/** fraction of the data extent added on each side when fitting */
	public double padding = 0.03;

	public ViewTransform()
	{
		update();
	}

	public void setMode(Mode value)
	{
		// A null mode is ignored and the current mode is kept.
		if (value == null) return;
		mode = value;
		update();
	}

	public Mode getMode()
	{
		return mode;
	}

	/** Sets the size in pixels of the image the transform draws into. */
	public void setPixelSize(int w, int h)
	{
		// Negative sizes become 0. A zero size makes update stop after copying the request, so
		// canRender stays false until a real size is set.
		pixelWidth = Math.max(0, w);
		pixelHeight = Math.max(0, h);
		update();
	}

	/** Shows the world rectangle with lower corner (x0, y0) and the given extent. */
	public void setView(double x0, double y0, double w, double h)
	{
		// The negated tests also reject NaN extents, and a rejected call changes nothing; the
		// corner itself is not checked.
		if (!(w > 0) || !(h > 0) || Double.isInfinite(w) || Double.isInfinite(h)) return;
		requestX = x0;
		requestY = y0;
		requestWidth = w;
		requestHeight = h;
		update();
	}

	/**
	 * Fixes (or releases) the x axis range; while fixed, {@link #fit} keeps it.
	 */
	public void setXRange(boolean fixed, double min, double max)
	{
		// A range with max <= min never fixes the axis, and releasing does not change the view;
		// the bounds are stored either way.
		fixedX = fixed && max > min;
		fixedXMin = min;
		fixedXMax = max;
		if (fixedX) setView(min, requestY, max - min, requestHeight);
	}

	/**
	 * Fixes (or releases) the y axis range; while fixed, {@link #fit} keeps it.
	 */
	public void setYRange(boolean fixed, double min, double max)
	{
		fixedY = fixed && max > min;
		fixedYMin = min;
		fixedYMax = max;
		if (fixedY) setView(requestX, min, requestWidth, max - min);
	}

	/**
	 * Shows the given data extent with some padding; fixed axis ranges are kept, empty
	 * ranges leave the axis as it is and ranges of zero width are widened.
	 */
	public void fit(Range_Double xRange, Range_Double yRange)
	{
		try
		{
			// Starts from the current request, so an axis with no valid data and no fixed range
			// keeps its present view.
			double x0 = requestX, w = requestWidth, y0 = requestY, h = requestHeight;
			if (fixedX) { x0 = fixedXMin; w = fixedXMax - fixedXMin; }
			else if (xRange != null && xRange.rangeValid())
			{
				double[] r = padded(xRange.rangeMin(), xRange.rangeMax());
				x0 = r[0];
				w = r[1] - r[0];
			}
			if (fixedY) { y0 = fixedYMin; h = fixedYMax - fixedYMin; }
			else if (yRange != null && yRange.rangeValid())
			{
				double[] r = padded(yRange.rangeMin(), yRange.rangeMax());
				y0 = r[0];
				h = r[1] - r[0];
			}
			setView(x0, y0, w, h);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected double[] padded(double min, double max)
	{
		double span = max - min;
		if (span <= 0)
		{
			// A zero or negative span is replaced by a tenth of the value's magnitude, at least 1,
			// centred on the value: min = max = 50 gives 47.5 .. 52.5, and 0 gives -0.5 .. 0.5.
			span = Math.max(Math.abs(min) * 0.1, 1.0);
			return new double[] {min - span / 2, max + span / 2};
		}
		// Padding is a fraction of the span added on each side: 10 .. 110 with 0.03 becomes 7 ..
		// 113.
		return new double[] {min - padding * span, max + padding * span};
	}

	/** Zooms by the given factor (> 1 zooms in) keeping the world point under the pixel in place. */
	public void zoom(double factor, int px, int py)
	{
		zoom(factor, factor, px, py);
	}

	/** Zooms each axis by its own factor (1 leaves an axis as it is) about the world point under the pixel. */
	public void zoom(double factorX, double factorY, int px, int py)
	{
		if (!(factorX > 0) || !(factorY > 0) || !canRender()) return;
		double wx = toLogicalX(px), wy = toLogicalY(py);
		double w = width / factorX, h = height / factorY;
		// fx and fy are the fractions of the shown area that lie before the pointer; keeping them
		// fixed keeps the point under the pixel. Factor 2 with x 0, width 100 and the pointer at
		// world 25 gives width 50 and a new x of 25 - 0.25 * 50 = 12.5.
		double fx = (wx - x) / width, fy = (wy - y) / height;
		setView(wx - fx * w, wy - fy * h, w, h);
	}

	/** Moves the view so that the content follows a mouse move of (dx, dy) pixels. */
	public void pan(int dx, int dy)
	{
		if (!canRender()) return;
		// Dividing by the scale turns pixels into world units. In the y-up modes scaleY is
		// negative, so dragging down raises y and the content moves down with the pointer. The
		// shown area goes back in as the request; in Basemap mode it already matches the image
		// aspect, so it is not widened again.
		setView(x - dx / scaleX, y - dy / scaleY, width, height);
	}

	protected void update()
	{
		x = requestX;
		y = requestY;
		width = requestWidth;
		height = requestHeight;
		if (pixelWidth <= 0 || pixelHeight <= 0) return;
		if (mode == Mode.Basemap)
		{
			// The smaller pixels-per-unit ratio makes both requested extents fit: a 100 x 100
			// request on 800 x 400 pixels gives s = 4, a shown area of 200 x 100, and x moved 50
			// to the left so the request stays centred.
			double s = Math.min(pixelWidth / requestWidth, pixelHeight / requestHeight);
			width = pixelWidth / s;
			height = pixelHeight / s;
			x = requestX + (requestWidth - width) / 2;
			y = requestY + (requestHeight - height) / 2;
		}
		scaleX = pixelWidth / width;
		offsetX = -x * scaleX;
		if (mode == Mode.Inverted)
		{
			scaleY = pixelHeight / height;
			offsetY = -y * scaleY;
		}
		else
		{
			// The negative scale flips y: world y + height maps to pixel 0 at the top and world y
			// to pixelHeight at the bottom.
			scaleY = -pixelHeight / height;
			offsetY = (y + height) * pixelHeight / height;
		}
	}

	public double toPixelXDouble(double wx) { return scaleX * wx + offsetX; }
	public double toPixelYDouble(double wy) { return scaleY * wy + offsetY; }
	public int toPixelX(double wx) { return (int) Math.round(toPixelXDouble(wx)); }
	public int toPixelY(double wy) { return (int) Math.round(toPixelYDouble(wy)); }
	/**
	 * These are exact inverses of toPixelXDouble and toPixelYDouble. The int pixel versions round,
	 * so a world-pixel-world round trip can shift by up to half a pixel in world units.
	 */
	public double toLogicalX(int px) { return (px - offsetX) / scaleX; }
	public double toLogicalY(int py) { return (py - offsetY) / scaleY; }

	public double getScaleX() { return scaleX; }
	public double getScaleY() { return scaleY; }
	public double getOffsetX() { return offsetX; }
	public double getOffsetY() { return offsetY; }

	/** lower x of the shown world area */
	public double getX() { return x; }
	/** lower y of the shown world area */
	public double getY() { return y; }
	public double getWidth() { return width; }
	public double getHeight() { return height; }
	public double getMaxX() { return x + width; }
	public double getMaxY() { return y + height; }
	public int getPixelWidth() { return pixelWidth; }
	public int getPixelHeight() { return pixelHeight; }

	/** outlines the world rectangle between the corners (x0, y0) and (x1, y1) */
	public void drawRegion(java.awt.Graphics2D g, double x0, double y0, double x1, double y1)
	{
		int px0 = toPixelX(x0), px1 = toPixelX(x1), py0 = toPixelY(y0), py1 = toPixelY(y1);
		g.drawRect(Math.min(px0, px1), Math.min(py0, py1), Math.abs(px1 - px0), Math.abs(py1 - py0));
	}

	/** true when the image has a size and the world area is not empty */
	public boolean canRender()
	{
		return pixelWidth > 0 && pixelHeight > 0 && width > 0 && height > 0;
	}

	/** magnitude of the view position, used as the tolerance unit when comparing positions */
	public double getPositionScale()
	{
		// Takes the largest of |x|, |y| and the view size, so a view far from the origin gets a
		// unit in proportion to its coordinates: x 500000, y 0 and width 100 give 500000.
		return Math.max(Math.max(Math.abs(x), Math.abs(y)), getSizeScale());
	}

	/** magnitude of the view size, used as the tolerance unit when comparing sizes */
	public double getSizeScale()
	{
		return Math.max(width, height);
	}

	// flags the plotting classes read at the start of their loops: the loops run on
	private static boolean continueState = true;
	private static boolean stopState = false;

	public static boolean continueFlag() { return continueState; }
	public static boolean stopFlag() { return stopState; }


	/** fixes (or releases) the range of the primary (horizontal) axis: min .. max when fixed */
	public void setPrimaryRange(double min, double max, boolean fixed)
	{
		// Note the argument order: here fixed comes last, while setXRange takes it first.
		setXRange(fixed, min, max);
	}

	/** fixes (or releases) the range of the secondary (vertical) axis: min .. max when fixed */
	public void setSecondaryRange(double min, double max, boolean fixed)
	{
		setYRange(fixed, min, max);
	}
}
