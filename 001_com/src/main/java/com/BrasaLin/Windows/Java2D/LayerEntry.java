/*
 * Pairs a paintable with the layer number it was added under; the renderer keeps these entries and
 * passes each number back to the paintable's calls.
 */
package com.BrasaLin.Windows.Java2D;

/**
 * One layer of a plot: the paintable and the layer number it was added with (layers are drawn in
 * ascending order).
 */
public class LayerEntry
{
	public Paintable source;
	public int layer;

	public LayerEntry()
	{
	}

	public LayerEntry(Paintable source, int layer)
	{
		this.source = source;
		this.layer = layer;
	}
}
