/*
 * Caches the points of a table in parallel arrays and draws them as symbols, lines, labels and a
 * legend. Every setter that changes which data is read calls invalidate, which clears loaded and
 * sets changed. load then rebuilds xs, ys, records and the optional values and labels the next
 * time prepare, paint, a bounds query or a hit test needs them. The text setters only set changed,
 * without a reload. paint records the view scale so that findNearestRecord can measure in screen
 * pixels.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * The rows of a table drawn as points: x and y come from two columns (by default "x" and "y", else
 * the first two columns), an optional value column colours the points through the plot's colour
 * source, an optional label column writes a label beside each point and an optional id column gives
 * the record numbers that {@link #findNearestRecord} returns (the row index without one). Points can
 * be joined by lines in row order. The layer's name, units and description make its legend entry.
 */
public class PointLayer implements Paintable
{
	public static final String DEFAULT_X_COLUMN = "x";
	public static final String DEFAULT_Y_COLUMN = "y";

	public boolean visible = true;
	public boolean drawSymbols = true;
	public boolean drawLines = false;
	public boolean drawLabels = true;
	/** false draws the filled symbols hollow */
	public boolean filled = true;
	/** draws a dark rim around every symbol */
	public boolean outlined = false;
	public Java2D_PointSymbol symbol = Java2D_PointSymbol.FilledSquare;
	public int symbolSize = 5;
	public Color color = Color.black;

	protected Table_Abstract table;
	protected String xColumn, yColumn, valueColumn, labelColumn, idColumn;
	protected String name = "", description = "", units = "";

	// the points read from the table
	protected double[] xs = new double[0], ys = new double[0], values;
	protected String[] labels;
	protected int[] records = new int[0];
	/**
	 * changed starts true, so the first needsRender asks for a paint.
	 */
	protected boolean loaded = false, changed = true;

	// pixels per world unit of the last paint (hit tests measure in pixels when known)
	protected double pixelScaleX = 0, pixelScaleY = 0;

	public PointLayer()
	{
		// reset also invalidates, so a new layer has no points until a table is set.
		reset();
	}

	/** forgets the table, the columns and the texts */
	public void reset()
	{
		table = null;
		xColumn = DEFAULT_X_COLUMN;
		yColumn = DEFAULT_Y_COLUMN;
		valueColumn = labelColumn = idColumn = null;
		name = description = units = "";
		invalidate();
	}

	public void setTable(Table_Abstract value)
	{
		table = value;
		invalidate();
	}

	public void setXColumn(String column)
	{
		xColumn = column;
		invalidate();
	}

	public void setYColumn(String column)
	{
		yColumn = column;
		invalidate();
	}

	/** the column whose values colour the points (null: all points in {@link #color}) */
	public void setValueColumn(String column)
	{
		valueColumn = column;
		invalidate();
	}

	/** the column written beside the points */
	public void setLabelColumn(String column)
	{
		labelColumn = column;
		invalidate();
	}

	/** the column that holds the record numbers of the rows */
	public void setIdColumn(String column)
	{
		idColumn = column;
		invalidate();
	}

	public void setName(String value)
	{
		// Legend texts only: the cached points stay valid, but a repaint is needed.
		name = value == null ? "" : value;
		changed = true;
	}

	public void setDescription(String value)
	{
		description = value == null ? "" : value;
		changed = true;
	}

	public void setUnits(String value)
	{
		units = value == null ? "" : value;
		changed = true;
	}

	protected void invalidate()
	{
		loaded = false;
		changed = true;
	}

	/** reads the points from the table (rows whose coordinates can't be read are left out) */
	protected void load()
	{
		if (loaded) return;
		// loaded is set first, so a table that fails is not read again on every call; the layer
		// stays empty until invalidate.
		loaded = true;
		xs = ys = new double[0];
		records = new int[0];
		values = null;
		labels = null;
		if (table == null) return;
		try
		{
			int n = table.row_count();
			int cx = column(xColumn, 0), cy = column(yColumn, 1);
			// Without usable x and y columns the layer stays empty instead of failing.
			if (cx < 0 || cy < 0) return;
			int cv = column(valueColumn, -1), cl = column(labelColumn, -1), ci = column(idColumn, -1);
			double[] x = new double[n], y = new double[n], v = cv >= 0 ? new double[n] : null;
			String[] l = cl >= 0 ? new String[n] : null;
			int[] r = new int[n];
			int count = 0;
			for (int row = 0; row < n; row++)
			{
				try
				{
					double px = table.getDouble(row, cx), py = table.getDouble(row, cy);
					// Rows with NaN coordinates are dropped, so from here on point index and row
					// index can differ; records keeps the mapping.
					if (Double.isNaN(px) || Double.isNaN(py)) continue;
					x[count] = px;
					y[count] = py;
					if (v != null) v[count] = table.getDouble(row, cv);
					if (l != null) l[count] = table.getString(row, cl);
					// Without an id column the row index serves as the record number.
					r[count] = ci >= 0 ? table.getInt(row, ci) : row;
					count++;
				}
				catch (Exception rowError)
				{
					// A row that throws is logged and skipped, and the remaining rows still load.
					ExceptionMonitor.add(rowError);
				}
			}
			// Trims the arrays to the rows actually kept: 10 rows with 2 skipped leave arrays of
			// 8.
			xs = java.util.Arrays.copyOf(x, count);
			ys = java.util.Arrays.copyOf(y, count);
			records = java.util.Arrays.copyOf(r, count);
			if (v != null) values = java.util.Arrays.copyOf(v, count);
			if (l != null) labels = java.util.Arrays.copyOf(l, count);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** the index of a named column; without a name (or when the default x/y column is absent) the fallback index */
	protected int column(String columnName, int fallback) throws Exception
	{
		// Worked cases: "x" missing from a table with columns a, b falls back to column 0; any
		// other missing name returns -1; a null name with fallback -1 returns -1.
		if (columnName != null && columnName.length() > 0)
		{
			int index = table.column_indexOfColumn(columnName);
			if (index >= 0) return index;
			boolean isDefault = DEFAULT_X_COLUMN.equals(columnName) || DEFAULT_Y_COLUMN.equals(columnName);
			if (!isDefault) return -1;
		}
		// The fallback column must exist: a one-column table gives -1 for the y fallback 1.
		return fallback < table.column_count() ? fallback : -1;
	}

	/**
	 * The record of the point nearest to the world position (x, y), or -1 when the layer has no points.
	 * Distances are measured in pixels of the last paint, so that both axes count alike on the screen;
	 * before the first paint in world units.
	 */
	public int findNearestRecord(double x, double y)
	{
		load();
		// Before any paint the scales are 0, so distances fall back to world units.
		double sx = pixelScaleX > 0 ? pixelScaleX : 1, sy = pixelScaleY > 0 ? pixelScaleY : 1;
		int best = -1;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < xs.length; i++)
		{
			// Scaling each axis by its pixels per unit makes distances count as they look on
			// screen. With scaleX 0.01 and scaleY 10, a point 100 units off in x is 1 pixel away,
			// and one 1 unit off in y is 10 pixels away.
			double dx = (xs[i] - x) * sx, dy = (ys[i] - y) * sy;
			double d = dx * dx + dy * dy;
			// Strict < keeps the first of equally near points.
			if (d < bestDistance)
			{
				bestDistance = d;
				best = i;
			}
		}
		return best < 0 ? -1 : records[best];
	}

	@Override
	public boolean needsRender(int layer)
	{
		return changed;
	}

	@Override
	public int getPassCount(int layer)
	{
		return 1;
	}

	@Override
	public void prepare(DrawContext context)
	{
		load();
	}

	@Override
	public void paint(DrawContext context, int layer)
	{
		try
		{
			// Cleared before the visibility check, so a hidden layer also stops requesting
			// renders.
			changed = false;
			if (!visible) return;
			load();
			ViewTransform t = context.transform;
			// Absolute values, because findNearestRecord only uses a scale that is greater than
			// zero.
			pixelScaleX = Math.abs(t.getScaleX());
			pixelScaleY = Math.abs(t.getScaleY());
			Graphics2D g = context.graphics;
			if (context.pass == 0)
			{
				// Lines join the points in load order, which is row order without the skipped
				// rows; a single point draws no line.
				if (drawLines && xs.length > 1)
				{
					Path2D.Double path = new Path2D.Double();
					path.moveTo(t.toPixelXDouble(xs[0]), t.toPixelYDouble(ys[0]));
					for (int i = 1; i < xs.length; i++)
						path.lineTo(t.toPixelXDouble(xs[i]), t.toPixelYDouble(ys[i]));
					g.setColor(color);
					g.draw(path);
				}
				if (drawSymbols) paintSymbols(context);
			}
			else
			{
				// Any pass other than 0 writes the labels and the legend, after pass 0 has drawn
				// the symbols.
				if (drawLabels && labels != null) paintLabels(context);
				paintLegend(context);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** the symbol actually drawn: the hollow form of a filled symbol when {@link #filled} is off */
	protected Java2D_PointSymbol drawnSymbol()
	{
		Java2D_PointSymbol s = symbol == null ? Java2D_PointSymbol.FilledSquare : symbol;
		// Only the two filled shapes are swapped for hollow forms here; any other symbol is drawn
		// as it is.
		if (!filled && s == Java2D_PointSymbol.FilledSquare) return Java2D_PointSymbol.HollowSquare;
		if (!filled && s == Java2D_PointSymbol.FilledOval) return Java2D_PointSymbol.HollowOval;
		return s;
	}

	protected void paintSymbols(DrawContext context)
	{
		ViewTransform t = context.transform;
		Graphics2D g = context.graphics;
		Java2D_PointSymbol s = drawnSymbol();
		// A size of 0 or less still draws a symbol of one pixel.
		int size = Math.max(1, symbolSize);
		int w = t.getPixelWidth(), h = t.getPixelHeight();
		for (int i = 0; i < xs.length; i++)
		{
			int px = t.toPixelX(xs[i]), py = t.toPixelY(ys[i]);
			// Points more than one symbol size outside the view are skipped; nearer ones are
			// drawn, so partly visible symbols still show.
			if (px < -size || py < -size || px > w + size || py > h + size) continue;
			if (outlined)
			{
				g.setColor(Color.darkGray);
				// The rim is the same symbol two pixels larger and drawn first, so the coloured
				// symbol covers all of it but the edge.
				s.draw(g, px, py, size + 2);
			}
			// Values colour the points only when the context has a renderer; without one all
			// points use color.
			g.setColor(values != null && context.renderer != null ? context.renderer.getColor(values[i]) : color);
			s.draw(g, px, py, size);
		}
	}

	protected void paintLabels(DrawContext context)
	{
		ViewTransform t = context.transform;
		Graphics2D g = context.graphics;
		FontMetrics fm = g.getFontMetrics();
		g.setColor(color);
		for (int i = 0; i < xs.length; i++)
		{
			String text = labels[i];
			if (text == null || text.length() == 0) continue;
			// The text starts just right of the symbol (half its size plus 2 pixels) and is
			// centred vertically by raising its top by half the ascent.
			float x = t.toPixelX(xs[i]) + symbolSize / 2f + 2, y = t.toPixelY(ys[i]) - fm.getAscent() / 2f;
			float w = fm.stringWidth(text), hgt = fm.getHeight();
			if (x > t.getPixelWidth() || y > t.getPixelHeight() || x + w < 0 || y + hgt < 0) continue;
			// With a label placer, a label that the placer refuses is skipped.
			if (context.labelPlacer == null || context.labelPlacer.tryPlace(x, y, w, hgt))
				g.drawString(text, x, y + fm.getAscent());
		}
	}

	/** the legend entry: symbol, name [units] and description, placed from the top left corner down */
	protected void paintLegend(DrawContext context)
	{
		if (name.length() == 0 && description.length() == 0) return;
		Graphics2D g = context.graphics;
		FontMetrics fm = g.getFontMetrics();
		String text = name + (units.length() > 0 ? " [" + units + "]" : "")
			+ (description.length() > 0 ? (name.length() > 0 ? " - " : "") + description : "");
		float w = fm.stringWidth(text) + 16, hgt = fm.getHeight();
		// Tries slots from y 4 downward, hgt + 2 apart, until the placer accepts one. The bound
		// keeps at least one slot on a tiny view: hgt 12 and height 0 give the limit 20, so only y
		// 4 is tried.
		for (float y = 4; y + hgt < Math.max(hgt + 8, context.transform.getPixelHeight()); y += hgt + 2)
		{
			if (context.labelPlacer != null && !context.labelPlacer.tryPlace(4, y, w, hgt)) continue;
			g.setColor(color);
			// The legend symbol is capped at 9 pixels, whatever symbolSize is.
			drawnSymbol().draw(g, 10, (int) (y + hgt / 2), Math.min(symbolSize, 9));
			g.drawString(text, 20, y + fm.getAscent());
			return;
		}
	}

	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int layer)
	{
		if (!visible) return;
		load();
		for (int i = 0; i < xs.length; i++)
		{
			xRange.expandRange(xs[i]);
			yRange.expandRange(ys[i]);
		}
	}

	@Override
	public void expandValueRange(Range_Double range, int layer)
	{
		if (!visible) return;
		load();
		// NaN values are left out so that they don't widen the colour range.
		if (values != null)
			for (double v : values)
				if (!Double.isNaN(v)) range.expandRange(v);
	}
}
