/*
 * Pure unit tests of the plotting classes, with no window shown. They cover the round trip from
 * world to pixel coordinates and back in every ViewTransform mode, and the direction of the y
 * axis. They check equal x and y scales in Basemap mode, and how fit pads a data range but keeps a
 * fixed one. They test tick placement and formatting in AxisRenderer, and that PlotCanvas paints
 * its layers in ascending layer order and adds the same layer only once.
 */
package com.BrasaLin.Windows.Java2D;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Shared.Range_Double;

import org.junit.jupiter.api.Test;

/**
 * Rules of the plotting framework: world/pixel mapping, fitting, axis ticks.
 */
class ViewTransformTest
{
	@Test
	void worldToPixelAndBackInEveryMode()
	{
		// Every mode must survive the round trip, so a newly added mode is tested too.
		for (ViewTransform.Mode mode : ViewTransform.Mode.values())
		{
			ViewTransform t = new ViewTransform();
			t.setMode(mode);
			t.setPixelSize(400, 200);
			// The view starts at (100, -50) and is 1000 by 500, so the points include its two
			// opposite corners.
			t.setView(100, -50, 1000, 500);
			for (double[] p : new double[][] {{100, -50}, {600, 200}, {1100, 450}, {350.5, 12.25}})
			{
				double px = t.toPixelXDouble(p[0]), py = t.toPixelYDouble(p[1]);
				// A pixel is 1000 / 400 = 2.5 units wide, so one pixel of rounding is allowed in
				// x; y allows 500 / 200 * 2 = 5 units.
				assertEquals(p[0], t.toLogicalX((int) Math.round(px)), 1000.0 / 400, mode.name());
				assertEquals(p[1], t.toLogicalY((int) Math.round(py)), 500.0 / 200 * 2, mode.name());
			}
		}
	}

	@Test
	void yAxisDirectionAndBasemapAspect()
	{
		ViewTransform t = new ViewTransform();
		t.setPixelSize(200, 100);
		t.setView(0, 0, 10, 10);
		assertEquals(100, t.toPixelY(0));   // Normal: y up
		assertEquals(0, t.toPixelY(10));
		t.setMode(ViewTransform.Mode.Inverted);
		assertEquals(0, t.toPixelY(0));     // time down
		assertEquals(100, t.toPixelY(10));
		t.setMode(ViewTransform.Mode.Basemap);
		// Here 10 units span 100 pixels in y, so equal scales give 0.1 unit per pixel, and the 200
		// pixel width shows 20 units: roughly -5..15, which holds 0..10 around the centre 5.
		assertEquals(Math.abs(t.getScaleX()), Math.abs(t.getScaleY()), 1e-12);
		// the requested area stays whole and centred
		assertTrue(t.getX() <= 0 && t.getMaxX() >= 10 && t.getY() <= 0 && t.getMaxY() >= 10);
		assertEquals(5.0, (t.getX() + t.getMaxX()) / 2, 1e-9);
	}

	@Test
	void fitKeepsFixedRangesAndPadsDataRanges() throws Exception
	{
		ViewTransform t = new ViewTransform();
		t.setPixelSize(100, 100);
		// A padding of 0.1 widens the data range 0..100 by 10 on each side, giving x from -10 with
		// width 120.
		t.padding = 0.1;
		// The fixed y range 0..2000 is kept as it is: the data range 5..50 and the padding do not
		// touch it.
		t.setYRange(true, 0, 2000);
		Range_Double x = new Range_Double(), y = new Range_Double();
		x.expandRange(0.0);
		x.expandRange(100.0);
		y.expandRange(5.0);
		y.expandRange(50.0);
		t.fit(x, y);
		assertEquals(-10, t.getX(), 1e-9);
		assertEquals(120, t.getWidth(), 1e-9);
		assertEquals(0, t.getY(), 1e-9);
		assertEquals(2000, t.getHeight(), 1e-9);
	}

	@Test
	void axisTicksAreNiceAndInsideTheRange()
	{
		// A step of 20 puts ticks on both ends of 0..100. Over -0.73..1.2 the step is 0.5, and
		// only the multiples inside the range are returned.
		assertArrayEquals(new double[] {0, 20, 40, 60, 80, 100}, AxisRenderer.ticks(0, 100, 5), 1e-9);
		assertArrayEquals(new double[] {-0.5, 0, 0.5, 1.0}, AxisRenderer.ticks(-0.73, 1.2, 4), 1e-9);
		// 1300 / 7 ≈ 186 rounds up to the nice step 200.
		assertEquals(200.0, AxisRenderer.tickStep(1000, 2300, 7), 1e-9);
		// An empty range such as 5..5 gives no ticks at all.
		assertEquals(0, AxisRenderer.ticks(5, 5, 4).length);
		// The step sets the number of decimals: a step of 0.05 shows 0.25 as "0.25", and a step of
		// 200 shows 1200 with no decimals.
		assertEquals("0.25", AxisRenderer.format(0.25, 0.05));
		assertEquals("1200", AxisRenderer.format(1200, 200));
	}

	@Test
	void layersAreDrawnInLayerOrderAndAddedOnce()
	{
		PlotCanvas canvas = new PlotCanvas();
		java.util.List<String> order = new java.util.ArrayList<String>();
		Paintable a = new Recorder("a", order), b = new Recorder("b", order);
		canvas.addLayer(a, 5);
		canvas.addLayer(b, 1);
		// Adding a again does not add a second entry, so the count stays at 2. Both 5 and 7 are
		// above b's 1, so b is painted first either way.
		canvas.addLayer(a, 7);
		assertEquals(2, canvas.getLayerCount());
		canvas.renderImage(50, 50);
		assertEquals(java.util.List.of("b", "a"), order);
	}

	/**
	 * A stub layer that only records the order in which it is painted, and reports the unit square
	 * as its bounds.
	 */
	private static class Recorder implements Paintable
	{
		final String name;
		final java.util.List<String> order;

		Recorder(String name, java.util.List<String> order)
		{
			this.name = name;
			this.order = order;
		}

		public boolean needsRender(int layer) { return false; }
		public int getPassCount(int layer) { return 0; }
		public void prepare(DrawContext context) { }
		public void paint(DrawContext context, int layer) { order.add(name); }
		public void expandBounds(Range_Double x, Range_Double y, int layer) { x.expandRange(0.0); x.expandRange(1.0); y.expandRange(0.0); y.expandRange(1.0); }
		public void expandValueRange(Range_Double range, int layer) { }
	}
}
