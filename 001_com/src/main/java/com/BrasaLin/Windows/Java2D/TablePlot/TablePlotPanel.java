/*
 * Draws up to count stacked strips; strip s shows the column named in columnNames[s] of the
 * current table as a line over all rows. Each paint reads every value again and finds the strip's
 * min and max, ignoring NaN. It then scales that span onto the strip height with the maximum at
 * the top. setColumnName only stores the name, while setCount and setTable repaint. A strip whose
 * name is missing, or not found in the table, shows only its label.
 */
package com.BrasaLin.Windows.Java2D.TablePlot;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JPanel;

/**
 * Columns of a table as curves over the row number, one strip per column, stacked from top to bottom
 * (e.g. delay time, elevation and velocity along a line). Each strip is scaled to its column's range
 * and labelled with the column name and the range.
 */
public class TablePlotPanel extends JPanel
{
	protected static final Color[] COLORS = {new Color(200, 0, 0), new Color(0, 110, 220), new Color(0, 140, 0), new Color(160, 0, 160)};

	/**
	 * Grows on demand in setColumnName, starting with four slots.
	 */
	protected String[] columnNames = new String[4];
	protected int count = 0;
	protected Table_Abstract table;

	public TablePlotPanel()
	{
		setBackground(Color.white);
		setPreferredSize(new Dimension(300, 240));
	}

	/** the column shown in a strip */
	public void setColumnName(int strip, String column)
	{
		if (strip < 0) return;
		// Grows the array to hold this strip; for example, strip 6 gives length 7, and the new
		// slots stay null.
		if (strip >= columnNames.length) columnNames = java.util.Arrays.copyOf(columnNames, strip + 1);
		// No repaint here; the name shows at the next repaint, such as the one from setCount or
		// setTable.
		columnNames[strip] = column;
	}

	/** the number of strips (the first ones of the named columns) */
	public void setCount(int strips)
	{
		// Capped at the length of the names array, so names are set before setCount; for example,
		// 6 strips with 4 slots give 4.
		count = Math.max(0, Math.min(strips, columnNames.length));
		repaint();
	}

	public void setTable(Table_Abstract value)
	{
		table = value;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g0)
	{
		super.paintComponent(g0);
		if (table == null || count == 0) return;
		Graphics2D g = (Graphics2D) g0.create();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			FontMetrics fm = g.getFontMetrics();
			int rows = table.row_count();
			// Integer division leaves any leftover pixels blank at the bottom, and margin leaves
			// room for the label line.
			int stripHeight = getHeight() / count, margin = fm.getHeight() + 2, width = getWidth() - 8;
			for (int s = 0; s < count; s++)
			{
				int top = s * stripHeight;
				g.setColor(Color.lightGray);
				g.drawRect(2, top + 1, getWidth() - 5, stripHeight - 3);
				String name = columnNames[s];
				int column = name == null ? -1 : table.column_indexOfColumn(name);
				g.setColor(Color.darkGray);
				if (column < 0 || rows == 0)
				{
					g.drawString(name == null ? "" : name, 6, top + fm.getAscent() + 2);
					continue;
				}
				double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
				double[] v = new double[rows];
				for (int r = 0; r < rows; r++)
				{
					v[r] = table.getDouble(r, column);
					if (Double.isNaN(v[r])) continue;
					min = Math.min(min, v[r]);
					max = Math.max(max, v[r]);
				}
				// If every value is NaN, min stays above max, so the strip keeps its frame but
				// gets no label and no curve.
				if (min > max) continue;
				// A constant column gets span 1, so its line is drawn along the top of the strip.
				double span = max > min ? max - min : 1;
				g.drawString(name + "  " + Tools_Strings.doubleToString(min, span) + " .. " + Tools_Strings.doubleToString(max, span), 6,
					top + fm.getAscent() + 2);
				int plotTop = top + margin, plotHeight = Math.max(1, stripHeight - margin - 6);
				Path2D.Double curve = new Path2D.Double();
				boolean started = false;
				for (int r = 0; r < rows; r++)
				{
					if (Double.isNaN(v[r])) continue;
					// Rows spread evenly across the width; for example, 5 rows over width 400 put
					// row 2 at x = 204, and a single row sits in the middle.
					double x = 4 + (rows > 1 ? width * r / (double) (rows - 1) : width / 2.0);
					double y = plotTop + plotHeight * (max - v[r]) / span;
					// NaN rows are skipped, and the line joins their neighbours across the gap.
					if (started) curve.lineTo(x, y);
					else curve.moveTo(x, y);
					started = true;
				}
				// Colours repeat every four strips.
				g.setColor(COLORS[s % COLORS.length]);
				g.draw(curve);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		finally
		{
			g.dispose();
		}
	}
}
