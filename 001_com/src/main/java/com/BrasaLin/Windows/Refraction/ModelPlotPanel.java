/*
 * Draws a RefractionModel as a line chart. Positions with a result are copied out under the
 * model's lock and then sorted. The value range is found over all branches, and each branch is
 * drawn as dots joined by lines. The positions are spaced evenly across the width, whatever their
 * distance from each other.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JPanel;

/**
 * A chart of a {@link RefractionModel}: its fitted positions in order along x (then y), and per refractor branch a
 * line of the branch's velocity or intercept time (ms) at each position.
 */
public class ModelPlotPanel extends JPanel
{
	/** what the chart's value axis shows */
	public enum Axis { Velocity, Time }

	/**
	 * Branch b takes color b modulo 6, so a seventh branch repeats blue.
	 */
	protected static final Color[] BRANCH_COLORS = { Color.BLUE, Color.RED, new Color(0, 140, 0), Color.MAGENTA,
			Color.ORANGE, Color.CYAN.darker() };
	/**
	 * Pixels left free on each side; the title and the min and max labels are drawn in this space.
	 */
	protected static final int MARGIN = 50;

	protected final RefractionModel model;
	protected final Axis axis;

	public ModelPlotPanel(RefractionModel model, Axis axis)
	{
		this.model = model;
		this.axis = axis;
		setBackground(Color.WHITE);
	}

	/** the fitted positions in order along x, then y */
	protected ArrayList<RefractionModel.Location> fittedLocations()
	{
		ArrayList<RefractionModel.Location> list = new ArrayList<>();
		// The locations are read while holding the model's lock; the sort below runs outside it.
		synchronized (model)
		{
			for (RefractionModel.Location location : model.locations)
				if (location.result != null)
					list.add(location);
		}
		// Ties on x are broken by y.
		list.sort(Comparator.comparingDouble((RefractionModel.Location l) -> l.x).thenComparingDouble(l -> l.y));
		return list;
	}

	/** the chart's value of a branch at a position; NaN when the position has no such branch */
	protected double value(RefractionModel.Location location, int branch)
	{
		double[] values = axis == Axis.Velocity ? location.result.velocities : location.result.intercepts;
		// Example: with 2 velocities, branch 2 gives NaN, which breaks that branch's line at this
		// position.
		return branch < values.length ? values[branch] : Double.NaN;
	}

	@Override
	protected void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);
		try
		{
			Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			ArrayList<RefractionModel.Location> locations = fittedLocations();
			int branches = 0;
			// Start at the extremes so the first value sets both. With no positions they stay
			// there, and the early return below skips drawing.
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (RefractionModel.Location location : locations)
			{
				int n = axis == Axis.Velocity ? location.result.velocities.length : location.result.intercepts.length;
				// branches is the largest branch count of any position, so shorter positions give
				// NaN for the extra branches.
				branches = Math.max(branches, n);
				for (int b = 0; b < n; b++)
				{
					min = Math.min(min, value(location, b));
					max = Math.max(max, value(location, b));
				}
			}
			int w = getWidth() - 2 * MARGIN, h = getHeight() - 2 * MARGIN;
			g.setColor(Color.BLACK);
			g.drawRect(MARGIN, MARGIN, w, h);
			g.drawString(axis == Axis.Velocity ? "Velocity" : "Intercept time (ms)", MARGIN, MARGIN - 8);
			// The frame and the title are drawn even when there is nothing to plot.
			if (locations.isEmpty() || w <= 0 || h <= 0)
				return;
			// A flat series would divide by zero in the y mapping. Widening by 1 on each side
			// turns all-1500 into 1499 to 1501, which puts the line at mid-height.
			if (max - min < 1e-9)
			{
				min -= 1.0;
				max += 1.0;
			}
			g.drawString(String.format("%.0f", max), 4, MARGIN + 4);
			g.drawString(String.format("%.0f", min), 4, MARGIN + h);
			int count = locations.size();
			g.setStroke(new BasicStroke(2.0f));
			for (int b = 0; b < branches; b++)
			{
				g.setColor(BRANCH_COLORS[b % BRANCH_COLORS.length]);
				// -1 means there is no earlier point to join.
				int lastX = -1, lastY = -1;
				for (int i = 0; i < count; i++)
				{
					double v = value(locations.get(i), b);
					if (Double.isNaN(v))
					{
						// Resetting on NaN keeps a line from being drawn across the gap.
						lastX = -1;
						continue;
					}
					// Example: 5 positions on w=400 land at 0, 100, 200, 300 and 400 past the
					// margin; a single position is centred.
					int px = MARGIN + (count == 1 ? w / 2 : (int) Math.round((double) i * w / (count - 1)));
					// max maps to the top and min to the bottom: v=max gives MARGIN and v=min
					// gives MARGIN+h.
					int py = MARGIN + (int) Math.round((max - v) / (max - min) * h);
					// A dot of 7 pixels centred on the point.
					g.fillOval(px - 3, py - 3, 7, 7);
					if (lastX >= 0)
						g.drawLine(lastX, lastY, px, py);
					lastX = px;
					lastY = py;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
