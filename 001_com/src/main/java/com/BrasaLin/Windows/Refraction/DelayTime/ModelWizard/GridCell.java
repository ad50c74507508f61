/*
 * Samples a delay-time model along a straight map line into a section. apply fixes the line and
 * builds a Stations index of all shots and receivers that have coordinates. At each sample it
 * interpolates the surface and every layer's elevation from the nearest stations. paint draws the
 * resulting arrays as polylines of elevation against distance, and expandBounds sizes the view
 * from the same arrays. apply stores a key of its arguments in computed and paint copies it into
 * painted, so needsRender asks for a redraw only after apply runs with different arguments.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * One page of the section view of a delay-time model: the section of the model along a line drawn on the map of
 * the stations. Every {@code spacing} metres along the line the surface elevation and the elevation of each layer
 * of the model are taken from the stations (nearest station for steps, inverse-distance mean of the nearest four for
 * linear interpolation). Drawn with the distance along the line across and the elevation up; on the map the line is
 * drawn in {@link #color}.
 */
public class GridCell implements Paintable {

	/** the number of the page */
	public int index;
	/** colour of the page (its line on the map, its layers in the section) */
	public Color color = Color.black;
	/** the line of the section: start x, start y, end x, end y (map coordinates) */
	public double startIndex, endIndex, stepIndex, sideIndex;

	protected DelayModel model;
	protected double[] distances = new double[0];
	protected double[] surface = new double[0];
	/** per layer, the elevation at each distance (NaN where the layer has none) */
	protected final ArrayList<double[]> layers = new ArrayList<double[]>();
	protected String painted = "";
	protected String computed = "";

	public GridCell(DelayModel model) {
		this.model = model;
	}

	/** true once a line has been applied */
	public boolean hasSection() {
		return distances.length > 0;
	}

	public double[] getDistances() {
		return distances;
	}

	public double[] getSurface() {
		return surface;
	}

	/** the elevations of one layer along the section */
	public double[] getLayer(int anchorIndex) {
		return layers.get(anchorIndex);
	}

	/**
	 * Takes the section of a model along a line.
	 *
	 * @param linear  true: inverse-distance mean of the nearest four stations; false: nearest station (steps)
	 * @param spacing distance between two samples along the line (m)
	 */
	public void apply(DelayModel model, double x0, double y0, double x1, double y1, boolean linear, double spacing)
			throws Exception {
		this.model = model;
		startIndex = x0;
		endIndex = y0;
		stepIndex = x1;
		sideIndex = y1;
		// Results are cleared first, so a null model or a model without located stations leaves an
		// empty section and hasSection false.
		layers.clear();
		distances = new double[0];
		surface = new double[0];
		computed = x0 + " " + y0 + " " + x1 + " " + y1 + " " + linear + " " + spacing;
		if (model == null)
			return;
		double length = Math.hypot(x1 - x0, y1 - y0);
		// The floor on spacing keeps the division finite for zero or negative spacing.
		spacing = Math.max(1e-6, spacing);
		// The end point is sampled only when the length is a multiple of spacing: length 100 and
		// spacing 30 give 4 samples at 0, 30, 60 and 90.
		int samples = 1 + (int) Math.floor(length / spacing);
		Stations stations = new Stations(model);
		if (stations.size() == 0)
			return;
		int anchorCount = model.getAnchorCount();
		distances = new double[samples];
		surface = new double[samples];
		for (int a = 0; a < anchorCount; a++)
			layers.add(new double[samples]);
		for (int s = 0; s < samples; s++) {
			double d = s * spacing;
			// A zero-length line gives one sample at its start instead of dividing by zero.
			double f = length > 0 ? d / length : 0.0;
			double x = x0 + f * (x1 - x0), y = y0 + f * (y1 - y0);
			distances[s] = d;
			// Steps use the single nearest station; linear uses up to four, and fewer when the
			// model has fewer stations.
			int[] nearest = stations.nearest(x, y, linear ? 4 : 1);
			double[] weights = stations.weights(nearest, x, y);
			surface[s] = stations.mean(nearest, weights, -1);
			for (int a = 0; a < anchorCount; a++)
				layers.get(a)[s] = stations.mean(nearest, weights, a);
		}
	}

	/** the stations of both tables with their coordinates */
	protected static class Stations {
		final DelayModel model;
		final ArrayList<double[]> xy = new ArrayList<double[]>();
		/**
		 * For each entry of xy, rows holds the side (0 shot, 1 receiver) and the row in that
		 * table, so mean can read the station's values back.
		 */
		final ArrayList<int[]> rows = new ArrayList<int[]>();

		Stations(DelayModel model) throws Exception {
			this.model = model;
			for (int side = 0; side < 2 && model != null; side++) {
				Table_Abstract table = side == 0 ? model.getShotTable() : model.getReceiverTable();
				if (table == null)
					continue;
				int cx = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
				int cy = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
				if (cx < 0 || cy < 0)
					continue;
				for (int row = 0; row < table.row_count(); row++) {
					xy.add(new double[] { table.getDouble(row, cx), table.getDouble(row, cy) });
					rows.add(new int[] { side, row });
				}
			}
		}

		int size() {
			return xy.size();
		}

		/** the indices of the n stations nearest to (x, y), nearest first */
		int[] nearest(double x, double y, int n) {
			// best stays sorted by distance through an insertion step: a closer station shifts the
			// farther ones down one place and the last drops out.
			n = Math.min(n, xy.size());
			int[] best = new int[n];
			double[] dist = new double[n];
			java.util.Arrays.fill(dist, Double.MAX_VALUE);
			for (int i = 0; i < xy.size(); i++) {
				double d = Math.hypot(xy.get(i)[0] - x, xy.get(i)[1] - y);
				for (int k = 0; k < n; k++) {
					if (d < dist[k]) {
						System.arraycopy(dist, k, dist, k + 1, n - k - 1);
						System.arraycopy(best, k, best, k + 1, n - k - 1);
						dist[k] = d;
						best[k] = i;
						break;
					}
				}
			}
			return best;
		}

		/** inverse-distance weights (a station on the point takes it all) */
		double[] weights(int[] indices, double x, double y) {
			double[] w = new double[indices.length];
			for (int k = 0; k < indices.length; k++) {
				double d = Math.hypot(xy.get(indices[k])[0] - x, xy.get(indices[k])[1] - y);
				// A station within 1e-9 of the point takes all the weight, so 1/d never divides by
				// zero; otherwise distances 1 and 3 give weights 1 and 1/3, and the mean becomes
				// (v1 + v2/3) / (4/3).
				if (d < 1e-9) {
					java.util.Arrays.fill(w, 0.0);
					w[k] = 1.0;
					return w;
				}
				w[k] = 1.0 / d;
			}
			return w;
		}

		/** weighted mean of the surface (anchor -1) or of a layer's elevation; NaN where no station has one */
		double mean(int[] indices, double[] w, int anchor) {
			double sum = 0.0, total = 0.0;
			for (int k = 0; k < indices.length; k++) {
				int[] sr = rows.get(indices[k]);
				boolean shot = sr[0] == 0;
				try {
					double v;
					if (anchor < 0)
						v = model.getTotalDelay(sr[1], shot);
					else {
						TraceDataModel data = model.getAnchor(anchor).getDataFor(NodeType.Elevation);
						// Layers without enabled elevation data add nothing, so their samples
						// become NaN and are left out of drawing and bounds.
						if (data == null || !data.isEnabled())
							continue;
						v = model.getAnchor(anchor).readElevation(sr[1], shot);
					}
					sum += w[k] * v;
					total += w[k];
				} catch (Exception e) {
					// a station without the value adds nothing
				}
			}
			// When no station contributed, total stays 0 and NaN marks a gap.
			return total > 0 ? sum / total : Double.NaN;
		}
	}

	@Override
	public boolean needsRender(int layer) {
		return !painted.equals(computed);
	}

	@Override
	public int getPassCount(int layer) {
		return 0;
	}

	@Override
	public void prepare(DrawContext context) {
	}

	@Override
	public void paint(DrawContext context, int layer) {
		try {
			painted = computed;
			if (context.pass > 0 || distances.length == 0)
				return;
			Graphics2D g = context.graphics;
			g.setStroke(new BasicStroke(2f));
			g.setColor(Color.darkGray);
			polyline(context, surface);
			for (int a = 0; a < layers.size(); a++) {
				// A layer is skipped only when the model reports it hidden; an index at or past
				// the model's current anchor count is still drawn.
				if (model != null && a < model.getAnchorCount() && !model.getAnchor(a).isVisible())
					continue;
				// Neighbouring layers alternate between the page colour and a darker shade of it.
				g.setColor(a % 2 == 0 ? color : color.darker());
				polyline(context, layers.get(a));
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void polyline(DrawContext context, double[] values) {
		ViewTransform t = context.transform;
		for (int s = 1; s < values.length; s++) {
			// A segment is drawn only when both ends have a value, so NaN samples break the line.
			if (Double.isNaN(values[s - 1]) || Double.isNaN(values[s]))
				continue;
			context.graphics.drawLine(t.toPixelX(distances[s - 1]), t.toPixelY(values[s - 1]), t.toPixelX(distances[s]),
					t.toPixelY(values[s]));
		}
	}

	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
		for (int s = 0; s < distances.length; s++) {
			xRange.expandRange(distances[s]);
			if (!Double.isNaN(surface[s]))
				yRange.expandRange(surface[s]);
			for (double[] values : layers)
				if (!Double.isNaN(values[s]))
					yRange.expandRange(values[s]);
		}
	}

	@Override
	public void expandValueRange(Range_Double range, int layer) {
		// the section colours no values
	}
}
