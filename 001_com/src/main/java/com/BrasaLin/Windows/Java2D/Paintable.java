package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.Range_Double;

/**
 * Something a {@link PlotCanvas} draws as one of its layers. The int argument is the layer number the
 * paintable was added with.
 */
public interface Paintable
{
	/** true when the content changed so that the cached plot image must be drawn again */
	boolean needsRender(int layer);

	/** number of extra passes the layer wants after the main pass (labels, symbols on top) */
	int getPassCount(int layer);

	/** called once before a redraw, before any layer is painted */
	void prepare(DrawContext context);

	/** draws the layer; context.pass tells which pass */
	void paint(DrawContext context, int layer);

	/** widens the ranges to the world extent of the layer */
	void expandBounds(Range_Double xRange, Range_Double yRange, int layer);

	/** widens the range to the data values the layer colours */
	void expandValueRange(Range_Double range, int layer);
}
