/*
 * A plain holder that callers fill before drawing. All fields are public, and only the label
 * placer and the pass number start with values.
 */
package com.BrasaLin.Windows.Java2D;

import java.awt.Graphics2D;

/**
 * What a {@link Paintable} gets to draw with: the graphics of the image, the world/pixel transform,
 * the colour source of the plot, the label placer that keeps labels apart, and the pass number
 * (0 for the main pass, 1.. for the extra passes a layer asks for).
 */
public class DrawContext
{
	public Graphics2D graphics;
	public ViewTransform transform;
	public RenderSource renderer;
	public LabelPlacer labelPlacer = new LabelPlacer();
	public int pass = 0;
}
