/*
 * Sets up the base AxisRenderer with false and adds nothing else.
 */
package com.BrasaLin.Windows.Java2D;

/**
 * The horizontal axis drawn above or below a plot image (trace positions, offsets, distances).
 */
public class PlotRenderer extends AxisRenderer
{
	public PlotRenderer()
	{
		super(false);
	}
}
