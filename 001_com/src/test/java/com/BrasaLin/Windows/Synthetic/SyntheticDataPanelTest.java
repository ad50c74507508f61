/*
 * Tests the synthetic-data panel and its signal model. One test generates and redraws by hand,
 * renders the chart to a 400 x 300 image, and checks for dark pixels at the nearest trace's first
 * break and for none beside the last trace well before its arrival. The other two tests use the
 * model alone. They check that first breaks follow distance over velocity plus a delay, and that
 * gain scales only the samples inside a polygon outline.
 */
package com.BrasaLin.Windows.Synthetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The synthetic-data panel of P3 computes a gather from its generator parameters and draws it.
 */
class SyntheticDataPanelTest
{
	@Test
	void panelDrawsTheGeneratedGather()
	{
		SyntheticDataPanel panel = new SyntheticDataPanel();
		// the parameter grids are keyed by the hidden (empty) strings, so the constructor stops at the first
		// grid; the chart and the generator step are driven here as the generate button does
		if (panel.chartPanel == null) panel.chartPanel = new com.BrasaLin.Windows.Java2D.MapPanel(false);
		panel.signalModel.generateSignal(5000.0, 30.0, 1000.0, 1000.0);
		panel.redraw();

		SignalModel model = panel.signalModel;
		assertTrue(model.getTraceCount() > 1);
		assertTrue(model.getSampleCount() > 10);

		PlotCanvas canvas = panel.chartPanel.getCanvas();
		// Inverted mode is the transform the drawing is expected to use.
		assertEquals(ViewTransform.Mode.Inverted, canvas.getViewTransform().getMode());
		BufferedImage image = canvas.renderImage(400, 300);

		// the wiggle of the nearest trace is drawn at the first-break time of the source trace
		ViewTransform t = canvas.getViewTransform();
		// Trace position and first-break time go through the same view transform as the drawing.
		// darkPixelsAround with r = 4 then checks a 9 x 9 pixel box around that point.
		int x = t.toPixelX(model.getTraceX(0));
		int y = t.toPixelY(model.getFirstBreak(0));
		assertTrue(darkPixelsAround(image, x, y, 4) > 0, "wiggle at the first break");
		// below the wavelet of the last trace (it arrives late) the trace is a straight line: nothing beside it
		int xl = t.toPixelX(model.getTraceX(model.getTraceCount() - 1));
		// A quarter of the last trace's first-break time lies well before its wavelet. The 3 x 3
		// box 3 px to the right of the trace line must hold no dark pixel.
		int yEarly = t.toPixelY(model.getFirstBreak(model.getTraceCount() - 1) / 4);
		assertEquals(0, darkPixelsAround(image, xl + 3, yEarly, 1), "no energy before the first break");
	}

	@Test
	void firstBreaksFollowTheVelocityAndTheDelay()
	{
		SignalModel model = new SignalModel();
		model.setGeometry(0, 1000, 0, 0, 5000);
		model.generateSignal(2000, 30, 1000, 1000);
		// The expected values fit a line from 0 to 1000 m at 2000 m/s: the last break is 1000 /
		// 2000 s = 500 ms.
		assertEquals(0.0, model.getFirstBreak(0), 1e-9);
		int last = model.getTraceCount() - 1;
		assertEquals(500.0, model.getFirstBreak(last), 1e-9);
		// the Ricker peak lies at the first break
		int k = (int) Math.round(model.getFirstBreak(last) / model.getSampleInterval());
		assertEquals(1.0, model.getSample(last, k), 1e-6);

		model.applyDelay(20);
		assertEquals(520.0, model.getFirstBreak(last), 1e-9);
		// The break moves from 500 to 520 ms while the peak moves 20 samples, so in this setup one
		// sample is 1 ms.
		assertEquals(1.0, model.getSample(last, k + 20), 1e-6);
	}

	@Test
	void gainActsOnlyInsideTheOutline()
	{
		SignalModel model = new SignalModel();
		model.setGeometry(0, 470, 0, 0, 5000);
		model.generateSignal(1000, 30, 600, 1000);
		PolygonPaintable outline = new PolygonPaintable();
		// around the first trace only, 0..600 ms
		outline.xCoords = new double[] {-5, 5, 5, -5};
		outline.yCoords = new double[] {-1, -1, 601, 601};
		// Both samples are read before the gain, to compare with afterwards; sample 10 of trace 1
		// lies outside the outline.
		float inside = model.getSample(0, 0), outside = model.getSample(1, 10);
		model.applyGain(outline, 3.0);
		assertEquals(3 * inside, model.getSample(0, 0), 1e-6);
		// A tolerance of 0.0 requires the outside sample to be left exactly unchanged.
		assertEquals(outside, model.getSample(1, 10), 0.0);
	}

	private static int darkPixelsAround(BufferedImage image, int x, int y, int r)
	{
		int n = 0;
		for (int i = x - r; i <= x + r; i++)
			for (int j = y - r; j <= y + r; j++)
			{
				// Pixels beyond the image edges are skipped, so a box near an edge counts only the
				// pixels that exist.
				if (i < 0 || j < 0 || i >= image.getWidth() || j >= image.getHeight()) continue;
				int rgb = image.getRGB(i, j);
				// A pixel is dark when its red, green and blue values add up to less than 200 out
				// of a possible 765.
				int sum = ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);
				if (sum < 200) n++;
			}
		return n;
	}
}
