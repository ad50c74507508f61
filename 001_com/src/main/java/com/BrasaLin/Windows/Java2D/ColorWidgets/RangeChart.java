/*
 * Paints a horizontal colour bar that samples its own render source from the range minimum to the
 * range maximum, with the end values printed below it. Mouse press, drag and release record pixel
 * columns in dragStart and dragEnd, and paint shades the span between them. On release, applyDrag
 * turns the columns into values, sets them as the source's enabled range and notifies the
 * listener. A drag value of -1 means no drag is in progress.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Windows.Java2D.RenderSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The colour bar of a {@link RenderSource}: the colours from the low to the high end of the
 * effective value range (left to right) with the two end values. Dragging the mouse across the bar
 * selects a sub-range: it becomes the user range of the render source and the listener is told.
 */
public class RangeChart extends JComponent
{
	/** told when the range of the chart was changed with the mouse */
	public interface Listener
	{
		/** show the new range in the fields */
		void updateFields(Object chart);

		/** the range changed; redraw what uses it */
		void onModelChanged(Object chart);
	}

	protected static final int MARGIN = 4;

	/**
	 * The chart owns this source, and callers reach it through getRenderSource to set its colours
	 * and range before painting.
	 */
	protected final RenderSource renderSource = new RenderSource();
	protected final Listener listener;
	protected int dragStart = -1, dragEnd = -1;

	public RangeChart(Listener listener)
	{
		this.listener = listener;
		setPreferredSize(new Dimension(120, 40));
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Press sets both ends, so a plain click is a drag of zero width, which applyDrag
				// ignores.
				dragStart = dragEnd = e.getX();
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				dragEnd = e.getX();
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				dragEnd = e.getX();
				applyDrag();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public RenderSource getRenderSource()
	{
		return renderSource;
	}

	/** the value at a pixel column of the bar */
	protected double valueAt(int x)
	{
		double min = renderSource.getRangeMin(), max = renderSource.getRangeMax();
		int width = Math.max(1, getWidth() - 2 * MARGIN);
		// Positions are clamped to the bar, so dragging past either end stops at the range end.
		// Example: a 128-pixel-wide chart has a 120-pixel bar, and x = 64 gives t = 0.5, the
		// middle of the range.
		double t = Math.max(0, Math.min(1, (x - MARGIN) / (double) width));
		return min + t * (max - min);
	}

	/** makes the dragged part of the bar the user range */
	protected void applyDrag()
	{
		try
		{
			// Drags shorter than 3 pixels are treated as clicks and leave the range unchanged.
			if (Math.abs(dragEnd - dragStart) >= 3)
			{
				double a = valueAt(dragStart), b = valueAt(dragEnd);
				// min and max are sorted, so dragging right to left gives the same range as left
				// to right.
				renderSource.setRange(Math.min(a, b), Math.max(a, b));
				renderSource.setRangeEnabled(true);
				if (listener != null)
				{
					// The fields are updated before the model-changed call, so code reacting to
					// the change sees the new values shown.
					listener.updateFields(this);
					listener.onModelChanged(this);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		// The drag state is cleared even after a failure, so the shading always disappears on
		// release.
		dragStart = dragEnd = -1;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g0)
	{
		// A copy of the graphics is used so that colour changes do not leak to other painting, and
		// the finally block disposes it.
		Graphics2D g = (Graphics2D) g0.create();
		try
		{
			FontMetrics fm = g.getFontMetrics();
			int width = getWidth() - 2 * MARGIN;
			// The bar leaves room for one line of text below it and is never shorter than 4
			// pixels.
			int barHeight = Math.max(4, getHeight() - fm.getHeight() - 2 * MARGIN);
			if (width <= 0) return;
			double min = renderSource.getRangeMin(), max = renderSource.getRangeMax();
			for (int x = 0; x < width; x++)
			{
				// Column 0 gets the colour of min and column width-1 the colour of max. The
				// Math.max guard avoids dividing by zero when the bar is one pixel wide.
				g.setColor(renderSource.getColor(min + (max - min) * x / Math.max(1, width - 1)));
				g.drawLine(MARGIN + x, MARGIN, MARGIN + x, MARGIN + barHeight);
			}
			g.setColor(Color.darkGray);
			g.drawRect(MARGIN, MARGIN, width - 1, barHeight);
			String low = Tools_Strings.doubleToString(min, max - min);
			String high = Tools_Strings.doubleToString(max, max - min);
			int baseline = MARGIN + barHeight + fm.getAscent() + 1;
			g.drawString(low, MARGIN, baseline);
			g.drawString(high, MARGIN + width - fm.stringWidth(high), baseline);
			if (dragStart >= 0 && dragEnd >= 0)
			{
				g.setColor(new Color(0, 0, 0, 60));
				// The shading uses the raw mouse columns, not the values clamped by valueAt, so it
				// can extend past the bar's ends.
				g.fillRect(Math.min(dragStart, dragEnd), MARGIN, Math.abs(dragEnd - dragStart), barHeight);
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
