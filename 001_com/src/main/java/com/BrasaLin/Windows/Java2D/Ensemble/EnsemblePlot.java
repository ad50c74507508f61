/*
 * Draws gather layers off screen at a fixed pixel size. The renderer shares the axes object, so a
 * range fitted here is the one it draws with. Layers are added to canvas by the caller, and render
 * must be called after each change to update the image.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.ChartRenderer;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.LayerEntry;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.util.ArrayList;

/**
 * A gather plot drawn off screen into an image of a fixed size (for image export): the
 * {@link #axes} map traces along x and time downwards, the {@link #canvas} holds the layers and the
 * image. Fixed axis ranges set on the axes are kept; free axes fit the layers on every {@link #render()}.
 */
public class EnsemblePlot
{
	public final ViewTransform axes = new ViewTransform();
	public final ChartRenderer canvas;

	public EnsemblePlot(int width, int height)
	{
		axes.setMode(ViewTransform.Mode.Inverted);
		axes.setPixelSize(width, height);
		// The renderer gets this same transform and a new render source of its own.
		canvas = new ChartRenderer(axes, new RenderSource());
	}

	/** fits the free axes to the layers and draws them into the canvas image */
	public void render()
	{
		try
		{
			// The layer ranges must be computed before fit, which reads them for the axes that are
			// not fixed.
			canvas.computeRanges();
			axes.fit(canvas.getXRange(), canvas.getYRange());
			DrawContext context = new DrawContext();
			context.transform = axes;
			// The layer list is copied before iterating. Each layer is prepared with a context
			// that carries only the fitted transform.
			for (LayerEntry entry : new ArrayList<LayerEntry>(canvas.getLayers()))
				entry.source.prepare(context);
			// The canvas is marked dirty so that render draws again even when the layers did not
			// change.
			canvas.markDirty();
			canvas.render();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
