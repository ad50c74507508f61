/*
 * Checks how PointLayer.findNearestRecord picks a point, using small in-memory station tables. The
 * first test renders the layer on a canvas and sends a press and release a few pixels beside a
 * station through a ClickEventHandler. It then expects the world point of that click to find the
 * station's id. The second test shows that distances count in world units before any render and in
 * pixels after one. The third expects -1 from a layer with no table.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BaseEventHandler.EventType;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.InputEvent;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Hit-testing of a layer's points: a click into the plot finds the record of the nearest point,
 * measured on the screen.
 */
class PointLayerTest
{
	/** a station table: station number, x, y */
	static Table_Memory stations(double[][] xy) throws Exception
	{
		Table_Memory t = new Table_Memory("stations");
		// column_append returns the index of the new column, and the put calls use those indices.
		int cs = t.column_append("station", DataType.Int);
		int cx = t.column_append("x", DataType.Double);
		int cy = t.column_append("y", DataType.Double);
		for (int i = 0; i < xy.length; i++)
		{
			int row = t.row_increment();
			// Station numbers start at 101, so the third row holds station 103.
			t.putInt(row, cs, 101 + i);
			t.putDouble(row, cx, xy[i][0]);
			t.putDouble(row, cy, xy[i][1]);
		}
		return t;
	}

	@Test
	void clickIntoThePlotFindsTheNearestStation() throws Exception
	{
		PointLayer layer = new PointLayer();
		layer.setTable(stations(new double[][] {{0, 0}, {100, 50}, {200, 0}, {300, 80}}));
		layer.setIdColumn("station");
		PlotCanvas canvas = new PlotCanvas();
		canvas.addLayer(layer, -9999);
		ClickEventHandler click = new ClickEventHandler();
		canvas.addHandler(click);
		// The canvas is rendered before its view transform is read, because the click's pixel
		// position below is computed from that transform.
		BufferedImage image = canvas.renderImage(400, 300);
		assertTrue(image.getWidth() == 400);

		// click a few pixels beside the third station
		int px = canvas.getViewTransform().toPixelX(200) + 3, py = canvas.getViewTransform().toPixelY(0) - 2;
		// A press followed by a release at the same pixel is what the assertion on clicked
		// requires.
		click.handleEvent(new InputEvent(EventType.MousePressed, px, py, canvas.getViewTransform()));
		click.handleEvent(new InputEvent(EventType.MouseReleased, px, py, canvas.getViewTransform()));
		assertTrue(click.clicked);
		// With the id column set to "station", the result is the station number 103, not the row
		// index 2.
		assertEquals(103, layer.findNearestRecord(click.worldX, click.worldY));
	}

	@Test
	void distancesCountInPixelsOnceDrawn() throws Exception
	{
		// x spans 10 000 units, y only 10: (45, 0) is nearest to (50, 5) in world units, but on the screen
		// (0, 0) is two pixels away and (50, 5) half the plot's height
		PointLayer layer = new PointLayer();
		layer.setTable(stations(new double[][] {{0, 0}, {50, 5}, {10000, 10}}));
		// In world units (45, 0) lies sqrt(25 + 25) ≈ 7.1 from (50, 5) but 45 from (0, 0), so row
		// 1 wins; no id column is set, so row indices are returned.
		assertEquals(1, layer.findNearestRecord(45, 0));

		PlotCanvas canvas = new PlotCanvas();
		canvas.addLayer(layer, 0);
		canvas.renderImage(500, 500);
		// After the 500 by 500 render, the same query returns row 0, because distances are now
		// measured on the screen.
		assertEquals(0, layer.findNearestRecord(45, 0));
		// Far out on the x axis, (9000, 9) still finds row 2 at (10000, 10).
		assertEquals(2, layer.findNearestRecord(9000, 9));
	}

	@Test
	void anEmptyLayerHitsNothing()
	{
		// A layer that was never given a table returns -1 rather than a row.
		assertEquals(-1, new PointLayer().findNearestRecord(0, 0));
	}
}
