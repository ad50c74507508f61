/*
 * Shows several PlotCanvas pages in a scrolled grid, each inside a frame with a titled border.
 * pages and frames are parallel lists filled once by the constructor, so an index means the same
 * page in both. layoutPages only rearranges the frames. updateLayout and setProfile set the world
 * ranges of every page's ViewTransform and then call resetView, so the new ranges take effect;
 * with auto scale on, all pages get the same range.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * A set of plots (pages) laid out in a grid with a given number of columns, in a scroll pane. Each
 * page is a {@link PlotCanvas} with a titled frame. With auto scale on, {@link #updateLayout()} shows
 * all pages over the same world area (the extent of all their layers); otherwise each page fits
 * its own layers.
 */
public class PageViewer extends JScrollPane
{
	/**
	 * Fixed at construction; every other method only walks or indexes these lists.
	 */
	protected final ArrayList<PlotCanvas> pages = new ArrayList<PlotCanvas>();
	protected final ArrayList<JPanel> frames = new ArrayList<JPanel>();
	protected final JPanel grid = new JPanel();
	protected int columns = 1;
	protected boolean autoScale = true;
	/** the least size of a page in pixels */
	public Dimension pageSize = new Dimension(260, 200);

	/**
	 * @param pageCount the number of pages
	 */
	public PageViewer(int pageCount)
	{
		try
		{
			// At least one page is always built, even for a count of zero or less.
			for (int i = 0; i < Math.max(1, pageCount); i++)
			{
				PlotCanvas canvas = new PlotCanvas();
				canvas.setPreferredSize(pageSize);
				JPanel frame = new JPanel(new java.awt.BorderLayout());
				frame.setBorder(BorderFactory.createTitledBorder(""));
				frame.add(canvas, java.awt.BorderLayout.CENTER);
				pages.add(canvas);
				frames.add(frame);
			}
			setViewportView(grid);
			layoutPages();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** the number of pages side by side */
	public void setColumns(int count)
	{
		// Counts below 1 become 1.
		columns = Math.max(1, count);
		layoutPages();
	}

	/** true: all pages show the same world area; false: each page fits its own layers */
	public void setAutoScale(boolean value)
	{
		// Nothing is redrawn here; the choice takes effect at the next updateLayout.
		autoScale = value;
	}

	/** the plot of a page (null outside the pages) */
	public PlotCanvas getPlot(int index)
	{
		// Returns null for an index outside the pages, so callers must check the result.
		return index >= 0 && index < pages.size() ? pages.get(index) : null;
	}

	public void setPageTitle(int index, String title)
	{
		if (index < 0 || index >= frames.size()) return;
		((TitledBorder) frames.get(index).getBorder()).setTitle(title == null ? "" : title);
		frames.get(index).repaint();
	}

	/** the axis mode of every page */
	public void setMode(ViewTransform.Mode mode)
	{
		for (PlotCanvas page : pages)
			page.getViewTransform().setMode(mode);
		// The pages are refitted because the new mode changes how the ranges are shown.
		updateLayout();
	}

	/** removes the layers of all pages */
	public void clearPages()
	{
		for (PlotCanvas page : pages)
			page.clearLayers();
	}

	/**
	 * Shows the pages again after their layers changed: with auto scale every page gets the
	 * common extent of all layers, else each page fits its own.
	 */
	public void updateLayout()
	{
		try
		{
			if (autoScale)
			{
				// The union of the extents of every layer on every page, so every page shows the
				// same world area.
				Range_Double x = new Range_Double(), y = new Range_Double();
				for (PlotCanvas page : pages)
					for (LayerEntry entry : page.renderer.getLayers())
						entry.source.expandBounds(x, y, entry.layer);
				for (PlotCanvas page : pages)
				{
					// A range no layer widened is passed as not valid, with 0 to 1 as placeholder
					// bounds.
					page.getViewTransform().setXRange(x.rangeValid(), x.rangeValid() ? x.rangeMin() : 0, x.rangeValid() ? x.rangeMax() : 1);
					page.getViewTransform().setYRange(y.rangeValid(), y.rangeValid() ? y.rangeMin() : 0, y.rangeValid() ? y.rangeMax() : 1);
					page.resetView();
				}
			}
			else
				for (PlotCanvas page : pages)
				{
					// Marking both ranges as not valid lets each page fit its own layers.
					page.getViewTransform().setXRange(false, 0, 1);
					page.getViewTransform().setYRange(false, 0, 1);
					page.resetView();
				}
			layoutPages();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void layoutPages()
	{
		grid.removeAll();
		// Zero rows lets GridLayout add rows as needed: 5 pages in 2 columns give 3 rows, with one
		// page in the last row; cells are 4 px apart.
		grid.setLayout(new GridLayout(0, columns, 4, 4));
		for (JPanel frame : frames)
			grid.add(frame);
		grid.revalidate();
		grid.repaint();
	}

	/**
	 * Shows a profile (a section along a line) in every page over the profile's own extent, with the vertical axis
	 * running as the kind of profile asks; the pages keep their layers.
	 */
	public void setProfile(Paintable profile, com.BrasaLin.Windows.Java2D.UserEventHandler.PlotType.Kind kind)
	{
		try
		{
			if (profile == null) return;
			Range_Double x = new Range_Double(), y = new Range_Double();
			// Layer number 0 is passed because the profile is not one of the pages' layers.
			profile.expandBounds(x, y, 0);
			for (PlotCanvas page : pages)
			{
				// The mode is set before the ranges, so resetView uses the orientation that
				// belongs to the kind of profile.
				if (kind != null) page.getViewTransform().setMode(kind.mode);
				page.getViewTransform().setXRange(x.rangeValid(), x.rangeValid() ? x.rangeMin() : 0, x.rangeValid() ? x.rangeMax() : 1);
				page.getViewTransform().setYRange(y.rangeValid(), y.rangeValid() ? y.rangeMin() : 0, y.rangeValid() ? y.rangeMax() : 1);
				page.resetView();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
