/*
 * Draws a delay-time model on a MapPanel canvas through the inner ModelLayer. It can show a map of
 * shot and receiver positions with the section lines of the given GridCell pages, a profile of
 * surface and layer elevations along receiver x, or both. setModel puts the layer on the canvas,
 * and setModel and refresh (which setCells calls) bump the layer's state counter before redrawing
 * so that needsRender reports a change. expandBounds and paint read the station tables through
 * coordinates on each call, and their exceptions go to ExceptionMonitor instead of out of the
 * drawing callbacks.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * A view of a delay-time model: the map of its stations (shots red, receivers blue) with the section lines of the
 * pages ({@link GridCell}) in their colours, and/or the profile of the model: the surface and the elevation of each
 * visible layer over the receivers, ordered by x.
 */
public class DelayViewPanel extends JPanel {

	/** the plot of the view */
	public MapPanel plotPanel;
	protected final boolean showMap;
	protected final boolean showProfile;
	protected DelayModel model;
	protected ArrayList<GridCell> cells = new ArrayList<GridCell>();
	protected final ModelLayer layer = new ModelLayer();

	/**
	 * @param showMap     draw the map of the stations and the section lines
	 * @param showProfile draw the profile of the model over the receivers
	 */
	public DelayViewPanel(boolean showMap, boolean showProfile) {
		this.showMap = showMap;
		this.showProfile = showProfile;
		try {
			setLayout(new BorderLayout());
			plotPanel = new MapPanel(true);
			if (showMap)
				plotPanel.getCanvas().getViewTransform().setMode(ViewTransform.Mode.Basemap);
			add(plotPanel, BorderLayout.CENTER);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** shows a model (its layer replaces the layers of the plot) */
	public void setModel(DelayModel model) {
		try {
			this.model = model;
			// Removing before adding keeps the layer on the canvas only once, however often a
			// model is set.
			plotPanel.getCanvas().removeLayer(layer);
			plotPanel.getCanvas().addLayer(layer, 0);
			layer.state++;
			plotPanel.getCanvas().resetView();
			plotPanel.getCanvas().redraw();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** the pages whose section lines the map shows */
	public void setCells(ArrayList<GridCell> cells) {
		// The list is copied, so later changes to the caller's list show only after another
		// setCells.
		this.cells = new ArrayList<GridCell>(cells);
		refresh();
	}

	/** draws the view again */
	public void refresh() {
		try {
			layer.state++;
			plotPanel.getCanvas().redraw();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** the drawing of the model */
	protected class ModelLayer implements Paintable {
		/**
		 * state counts requested redraws and painted holds the state last drawn; they differ until
		 * paint runs, which is what needsRender reports.
		 */
		int state = 0;
		int painted = -1;

		@Override
		public boolean needsRender(int l) {
			return painted != state;
		}

		@Override
		public int getPassCount(int l) {
			return 0;
		}

		@Override
		public void prepare(DrawContext context) {
		}

		@Override
		public void paint(DrawContext context, int l) {
			painted = state;
			if (context.pass > 0 || model == null)
				return;
			try {
				if (showMap)
					paintMap(context);
				if (showProfile)
					paintProfile(context);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		@Override
		public void expandBounds(Range_Double xRange, Range_Double yRange, int l) {
			if (model == null)
				return;
			try {
				for (int side = 0; side < 2; side++) {
					// Side 0 reads the shots and side 1 the receivers; the x values of both always
					// widen the x range.
					double[][] xy = coordinates(side == 0);
					for (int i = 0; i < xy[0].length; i++) {
						xRange.expandRange(xy[0][i]);
						if (showMap)
							yRange.expandRange(xy[1][i]);
						else if (side == 1) {
							yRange.expandRange(model.getTotalDelay(i, false));
							for (int a = 0; a < model.getAnchorCount(); a++)
								if (hasElevation(a))
									yRange.expandRange(model.getAnchor(a).readElevation(i, false));
						}
					}
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		@Override
		public void expandValueRange(Range_Double range, int l) {
			// the view colours no values
		}
	}

	/** x and y of the stations of one table (empty without a table or coordinates) */
	protected double[][] coordinates(boolean shots) throws Exception {
		Table_Abstract table = shots ? model.getShotTable() : model.getReceiverTable();
		if (table == null)
			return new double[2][0];
		// Entries 1 and 2 of STATION_COLUMNS are read as x and y; a table missing either column
		// yields no stations instead of an error.
		int cx = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
		int cy = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
		if (cx < 0 || cy < 0)
			return new double[2][0];
		double[][] xy = new double[2][table.row_count()];
		for (int row = 0; row < table.row_count(); row++) {
			xy[0][row] = table.getDouble(row, cx);
			xy[1][row] = table.getDouble(row, cy);
		}
		return xy;
	}

	protected boolean hasElevation(int anchor) {
		TraceDataModel data = model.getAnchor(anchor).getDataFor(NodeType.Elevation);
		// A layer takes part in the profile and its bounds only when it has elevation data, that
		// data is enabled and the layer is visible.
		return data != null && data.isEnabled() && model.getAnchor(anchor).isVisible();
	}

	protected void paintMap(DrawContext context) throws Exception {
		ViewTransform t = context.transform;
		Graphics2D g = context.graphics;
		for (int side = 0; side < 2; side++) {
			double[][] xy = coordinates(side == 0);
			g.setColor(side == 0 ? Color.red : Color.blue);
			// Each station is a 5×5 pixel square; the offset of 2 puts the station's pixel at its
			// centre.
			for (int i = 0; i < xy[0].length; i++)
				g.fillRect(t.toPixelX(xy[0][i]) - 2, t.toPixelY(xy[1][i]) - 2, 5, 5);
		}
		for (GridCell cell : cells) {
			if (!cell.hasSection())
				continue;
			g.setColor(cell.color);
			// The section line runs from (startIndex, endIndex) to (stepIndex, sideIndex), the
			// start and end points that GridCell.apply stores.
			g.drawLine(t.toPixelX(cell.startIndex), t.toPixelY(cell.endIndex), t.toPixelX(cell.stepIndex),
					t.toPixelY(cell.sideIndex));
		}
	}

	protected void paintProfile(DrawContext context) throws Exception {
		ViewTransform t = context.transform;
		Graphics2D g = context.graphics;
		double[] x = coordinates(false)[0];
		Integer[] order = new Integer[x.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Receivers are visited in order of x so each segment joins neighbours along the profile,
		// whatever their row order.
		java.util.Arrays.sort(order, (a, b) -> Double.compare(x[a], x[b]));
		// a = -1 stands for the surface, drawn dark grey; layer a gets hue 0.12 × a, so layer 2
		// has hue 0.24.
		for (int a = -1; a < model.getAnchorCount(); a++) {
			if (a >= 0 && !hasElevation(a))
				continue;
			g.setColor(a < 0 ? Color.darkGray : Color.getHSBColor(0.12f * a, 0.8f, 0.8f));
			for (int k = 1; k < order.length; k++) {
				double y0 = a < 0 ? model.getTotalDelay(order[k - 1], false)
						: model.getAnchor(a).readElevation(order[k - 1], false);
				double y1 = a < 0 ? model.getTotalDelay(order[k], false) : model.getAnchor(a).readElevation(order[k], false);
				g.drawLine(t.toPixelX(x[order[k - 1]]), t.toPixelY(y0), t.toPixelX(x[order[k]]), t.toPixelY(y1));
			}
		}
	}
}
