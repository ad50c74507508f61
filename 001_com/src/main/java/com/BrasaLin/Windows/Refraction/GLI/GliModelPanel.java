package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Refraction.GLI.GliShiftCalculator;
import com.BrasaLin.Tools.ColorUtils;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderSource;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.ColorWidgets.RangeEditPanel;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.GridLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Refraction.DelayTime.ComponentSettings;
import com.BrasaLin.Windows.Shared.Notifier;
import com.BrasaLin.Windows.Shared.StyleWidget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * This panel controls the GLI model definition process.
 */
@SuppressWarnings("serial")
public class GliModelPanel extends JSplitPane
	implements
		ActionListener,
		GenericObjectListener.Listener,
		ItemListener,
		Messenger.Listener,
		Notifier.Listener,
		ApplicationFrame,
		RangeEditPanel.RangeListener
{
	protected JButton runButton;
	protected JButton startButton;
	protected JButton stopButton;
	protected JButton refreshButton;
	protected JLabel statusLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel modelCountLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel timeLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel startLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel minLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel maxLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel meanLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel sigmaLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel errorLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel sizeLabel = new JLabel("", SwingConstants.RIGHT);
	protected boolean updatingList;
	protected int pageCount = 3;			/* Number of pages in a grid */
	protected int currentIndex = 0;	/* Current shown plot index */
	protected CurveGridPanel plotGrid;	/* Grid of cross section values */
	protected MapPanel plotView;		/* Map panel plotting the model */
	/** how the shot and receiver points of the model plot are drawn */
	protected StyleWidget stationStyle;
	protected JComboBox<String> indexCombo = new JComboBox<String>();
	protected ComboStringListWrapper modelList = new ComboStringListWrapper();
	protected GLIDialog modelLoader;

	protected PointerState sweepListener = new PointerState();




	/** Constructor. */
	public GliModelPanel()
	{
		super(HORIZONTAL_SPLIT);
		try {
			/* Initialize */
			System.out.println(strings[16]);

			/* Build layout */
			setLeftComponent(buildTabbedPane());
			plotGrid = new CurveGridPanel(pageCount);
			setRightComponent(plotGrid);
			plotGrid.setColumns(indexCombo.getSelectedIndex() + 1);
			Messenger.singleton().addListener(this);
			refreshModelList();
			applySelection();
			refreshPlot();

			/* Attach the line handler to the plot view. */
			sweepListener.showSelection = false;
			sweepListener.addListener(this);
			plotView.getCanvas().addHandler(sweepListener);
			plotView.getCanvas().enableEventHandlers();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/**
	 * Builds tabbed pane.
	 *
	 * @return Tabbed pane.
	 */
	protected JComponent buildTabbedPane()
	{
		try {
			JTabbedPane panel = new JTabbedPane();
			String[] bins = strings;
			panel.addTab(bins[7], buildModelPanel());
			panel.addTab(bins[28], buildControlPanel());
			return panel;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}






	/**
	 * Builds empty tabbed pane.
	 *
	 * @return Empty tabbed pane.
	 */
	protected JComponent buildEmptyTabbedPane()
	{
		try {
			JTabbedPane panel = new JTabbedPane();
			return panel;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}






	/**
	 * Builds model control panel.
	 *
	 * @return Model panel.
	 */
	protected JComponent buildModelPanel()
	{
		try {
			/* Build layout */
			LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);
			{
				String[] bins = strings;
				LinearLayoutWidget modelBox = vert.createVertical(0, bins[26], 0);
				{
					modelBox.addComponent(modelList, 10);
					modelList.listener().addListener(this);
					refreshButton = modelBox.createButton(bins[12], this, 0);
					runButton = modelBox.createButton(bins[14], this, 0);
					for (int i = 1; i <= pageCount; i++) {
						String page = Integer.toString(i) + strings[2];
						indexCombo.addItem(page);
					}
					indexCombo.setSelectedIndex(2);
					indexCombo.addItemListener(this);
					vert.addComponent(indexCombo, 0);
				}
				GridLayoutWidget statusBox = vert.createGridLayoutWidget(0, bins[5], 0);
				{
					int y = 0;
					statusBox.addSimple(y++, new JLabel(bins[13]), minLabel);
					statusBox.addSimple(y++, new JLabel(bins[22]), maxLabel);
					statusBox.addSimple(y++, new JLabel(bins[18]), meanLabel);
					statusBox.addSimple(y++, new JLabel(bins[23]), sigmaLabel);
					statusBox.addSimple(y++, new JLabel(bins[19]), errorLabel);
					statusBox.addSimple(y++, new JLabel(bins[3]), sizeLabel);
					JLabel label = new JLabel(bins[20], SwingConstants.CENTER);
					label.setForeground(Color.blue);
					label.setBorder(BorderFactory.createRaisedBevelBorder());
					vert.addComponent(label, 0);
				}
				plotView = new MapPanel(true);
				plotView.setAxesVisible(false, false);
				vert.addComponent(plotView, 10);
				vert.addComponent(new RangeEditPanel(this), 0);
			}

			/* Return */
			return vert;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}






	/**
	 * Builds control panel.
	 *
	 * @return Control panel.
	 */
	protected JComponent buildControlPanel()
	{
		try {
			/* Build layout */
			LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);
			{
				String[] bins = strings;
				LinearLayoutWidget startBox = vert.createHorizontal(0, bins[1], 0);
				{
					startButton = startBox.createButton(bins[29], this, 0);
					stopButton = startBox.createButton(bins[0], this, 0);
				}
				stationStyle = new StyleWidget("Stations");
				stationStyle.setColor(Color.black);
				stationStyle.setSymbol(Java2D_PointSymbol.FilledSquare);
				stationStyle.setIntegerValue(new PointLayer().symbolSize);
				stationStyle.getChangeListener().addListener(this);
				vert.addComponent(stationStyle, 0);
				vert.createGridLayoutWidget(0, bins[10], 0);
				{
					int y = 0;
				}
			}

			/* Return */
			return vert;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}






	/** Refreshes plot results. */
	protected void refreshPlot()
	{
		try {
			String[] bins = strings;
			System.out.println(bins[17]);

			/* Clear the plot */
			PlotCanvas canvas = plotView.getCanvas();
			plotView.setTitle("");
			canvas.clearLayers();

			/* Show point layers */
			PointLayer a = RefractionUtils.createPointLayer(bins[24]);
			a.symbol = Java2D_PointSymbol.FilledSquare;
			canvas.addLayer(a, -9999);
			PointLayer b = RefractionUtils.createPointLayer(bins[27]);
			b.symbol = Java2D_PointSymbol.FilledSquare;
			canvas.addLayer(b, -9999);
			for (PointLayer layer : new PointLayer[] { a, b }) {
				layer.visible = stationStyle.isEnabledCheck();
				layer.drawSymbols = stationStyle.isShowChecked();
				layer.color = stationStyle.getColor();
				layer.symbol = stationStyle.getSymbol();
				layer.symbolSize = stationStyle.getIntegerValue(1, 30);
			}

			/* Show results */
			for (int i = 0; i <= indexCombo.getSelectedIndex(); i++) {
				CurvePainter painter = plotGrid.series.get(i);
				canvas.addLayer(painter, ComponentSettings.PaintModes.mapView);
			}

			/* Finalize plot */
			canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
			canvas.redraw();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/** Refreshes GLI model list in combobox. */
	protected void refreshModelList()
	{
		try {
			/* Get list of installed models */
			updatingList = true;
			String gliDir = RefractionSession.getInstance().getGliDirectory();
			ArrayList<String> dirs = Tools_FileSystem.subdirectories(gliDir, false);
			ArrayList<String> nonTemp = new ArrayList<String>();
			for (String dir : dirs) {
				if (!dir.equalsIgnoreCase(strings[4])) {
					nonTemp.add(dir);
				}
			}
			modelList.setStringArray(nonTemp);
			updatingList = false;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/**
	 * Computes the cross section of the current index along the drawn line,
	 * then advances the index, wrapping back to the first plot.
	 */
	protected void advanceCurrentIndex()
	{
		try {
			while (currentIndex < 0) { currentIndex++; }
			if (currentIndex > indexCombo.getSelectedIndex()) { currentIndex = 0; }
			CurvePainter p = plotGrid.series.get(currentIndex);
			p.computeSeries(sweepListener.startX, sweepListener.startY, sweepListener.endX, sweepListener.endY);
			plotGrid.views.get(currentIndex).getCanvas().redraw();
			refreshPlot();
			currentIndex++;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/** Lets the user load a model and refreshes the model list. */
	public void loadModel()
	{
		try {
			NumberChoiceDialog choice = new NumberChoiceDialog();
			choice.showDialog();
			if (choice.confirmed) {
				if (modelLoader == null) {
					modelLoader = new GLIDialog();
				}
				modelLoader.showDialog();
			}
			if (modelLoader != null && modelLoader.modelsChanged) {
				refreshModelList();
				GliShiftCalculator existingCalculator = RefractionSession.getInstance().getGliModel();
				if (existingCalculator != null) {
					updatingList = true;
					modelList.setPreferredSelected(existingCalculator.getName());
					updatingList = false;
				}
				onModelChanged();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/** Called after the active model has changed. */
	public void onModelChanged()
	{
	}






	/** Applies selected refraction model. */
	public void applySelection()
	{
		try {
			/* Get selected model name */
			String name = modelList.getSelectedString();
			if (name == null) { return; }
			if (name.length() < 1) { return; }

			/* Create interface */
			GliShiftCalculator cm = new GliShiftCalculator();

			/* Load model */
			cm.load(name);
			RefractionSession.getInstance().setGliModel(cm);
			onModelChanged();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/*
	 * INHERITED METHODS
	 */

	/** @return Frame title. */
	@Override public String getTitle() { return strings[21]; }
	/** @return Frame name. */
	@Override public String getSubtitle() { return strings[15]; }
	/** @return Help topic. */
	@Override public String getDescription() { return strings[6]; }
	/** @return true */
	@Override public boolean isClosable() { return true; }

	/**
	 * Processes click events.
	 *
	 * @param ev
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		try {
			GliShiftCalculator cm = RefractionSession.getInstance().getGliModel();

			/* Handle load button events */
			if (ev.getSource() == runButton) {
				loadModel();
			}

			/* Handle start button events */
			if (ev.getSource() == startButton) {
				if (cm == null) {
					System.out.println(strings[8]);
					return;
				}
				System.out.println(strings[9]);
				cm.start();
			}

			/* Handle stop button events */
			if (ev.getSource() == stopButton) {
				if (cm == null) {
					System.out.println(strings[25]);
					return;
				}
				System.out.println(strings[11]);
				cm.stop();
			}

			/* Handle refresh button events */
			if (ev.getSource() == refreshButton) {
				refreshModelList();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/**
	 * Processes GenericObjectListener updates from other objects.
	 *
	 * @param source Event source.
	 * @param payload Object in motion.
	 */
	@Override
	public void handleGenericObjectListener(Object source, Object payload)
	{
		try {
			/* Handle updates from the line handler. */
			if (source == sweepListener) {
				if (sweepListener.dragging) { return; }
				if (sweepListener.cancelled) { return; }
				advanceCurrentIndex();
			}
			if (source == stationStyle) { refreshPlot(); return; }

			/* Apply newly selected model when not already acting on model updates */
			if (source != modelList) { return; }
			if (updatingList) { return; }
			applySelection();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/**
	 * The colour range edited below the plot becomes the plot's colour range.
	 */
	@Override
	public void onWidgetChanged(Object widget)
	{
		try {
			RenderSource edited = ((RangeEditPanel) widget).getRangeModel();
			RenderSource shown = plotView.getCanvas().getRenderSource();
			shown.setRange(edited.getRangeMin(), edited.getRangeMax());
			shown.setRangeEnabled(edited.isRangeEnabled());
			plotView.getCanvas().redraw();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Handles selection events on the index number combo box.
	 *
	 * @param ev Combobox event.
	 */
	@Override
	public void itemStateChanged(ItemEvent ev)
	{
		try {
			if (ev.getSource() == indexCombo) {
				currentIndex = 0;
				plotGrid.setColumns(indexCombo.getSelectedIndex() + 1);
				refreshPlot();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/**
	 * Handles inter-panel notifications.
	 *
	 * @param mes Message code.
	 * @param source Event source.
	 * @param payload Object in motion.
	 */
	@Override
	public void handleMessenger(Messenger.Message mes, Object source, Object payload)
	{
		try {
			if (mes == Messenger.Message.GliModelChanged) {
				refreshModelList();
				GliShiftCalculator existingCalculator = RefractionSession.getInstance().getGliModel();
				if (existingCalculator != null) {
					modelList.setSelectedItem(existingCalculator.getName());
				}
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}






	/**
	 * Handles notifications from the Notifier.
	 *
	 * @param source Source object.
	 * @param text Event identifier.
	 */
	@Override
	public void onNotified(Notifier source, String text)
	{
	}






	/* INNER CLASSES */

	/**
	 * Paints a cross section of the layered model along a line.
	 */
	public class CurvePainter
		implements
			Paintable
	{
		/** Painting mode to show the cross section. */
		public int modeCurve = 1000;

		/** Painting mode to show the section line in the surface view. */
		public int modeSurface = 1001;

		/** Color for drawing the section line. */
		public Color color = Color.BLACK;

		/** True when computed cross section results are available. */
		public boolean ready = false;

		/** Series/sequence index number. */
		public int seriesIndex = -999;

		/** Start X coordinate. */
		public double startX;

		/** Start Y coordinate. */
		public double startY;

		/** End X coordinate. */
		public double endX;

		/** End Y coordinate. */
		public double endY;

		/** X step value. */
		public double stepX;

		/** Y step value. */
		public double stepY;

		/** Length of a straight line connecting the start and end coordinates. */
		public double length;

		/** Not used by this painter. */
		public double spareM;

		/** Not used by this painter. */
		public double spareN;

		/** Not used by this painter. */
		public double spareO;

		/** Not used by this painter. */
		public double spareP;

		/** Number of points to compute along the cross section curve. */
		public int sampleCount = 500;

		/** Model values per layer and sample. */
		public float[][] xValues;

		/** Layer Y values per layer and sample. */
		public float[][] yValues;

		/** Maximum X value for each series. */
		public float[] maxXs = new float[10];

		/** Maximum Y value for each series. */
		public float[] maxYs = new float[10];

		/** Minimum X value for each series. */
		public float[] minXs = new float[10];

		/** Minimum Y value for each series. */
		public float[] minYs = new float[10];

		/** Upper Y bound of the plot. */
		public float yUpper;

		/** Lower Y bound of the plot. */
		public float yLower;

		/** Current number of data series stored in this class. */
		public int seriesCount = 0;


		/** Constructor. */
		public CurvePainter()
		{
			try {
				xValues = new float[10][sampleCount];
				yValues = new float[10][sampleCount];
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}


		/**
		 * Samples the model along the line and updates the plot value ranges.
		 *
		 * @param x1 Start x
		 * @param y1 Start y
		 * @param x2 End x
		 * @param y2 End y
		 */
		public void computeSeries(double x1, double y1, double x2, double y2)
		{
			try {
				/* Exit if this calculator can't do anything */
				GliShiftCalculator cm = RefractionSession.getInstance().getGliModel();
				ready = false;
				seriesCount = cm.getSeriesCount();
				if (seriesCount < 1) { return; }

				/* Reset bounds */
				for (int i = 0; i <= seriesCount; i++) {
					maxXs[i] = -Float.MAX_VALUE;
					minXs[i] = Float.MAX_VALUE;
					maxYs[i] = -Float.MAX_VALUE;
					minYs[i] = Float.MAX_VALUE;
				}

				/* Handle frame settings */
				startX = x1;
				endX = x2;
				startY = y1;
				endY = y2;
				stepX = endX - startX;
				stepY = endY - startY;
				length = Math.sqrt(stepX * stepX + stepY * stepY);
				stepX /= (double)(sampleCount - 1);
				stepY /= (double)(sampleCount - 1);

				/* Handle sampling step per loop */
				for (int i = 0; i < sampleCount; i++) {
					double x = startX + stepX * i;
					double y = startY + stepY * i;

					/* Handle series per sample step */
					for (int j = 0; j <= seriesCount; j++) {
						xValues[j][i] = ((Guard)cm.getValueSurfaces().get(j)).interpolate(x, y);
						yValues[j][i] = ((Guard)cm.getDepthSurfaces().get(j)).interpolate(x, y);
						minYs[j] = Math.min(minYs[j], yValues[j][i]);
						maxYs[j] = Math.max(maxYs[j], yValues[j][i]);
						minXs[j] = Math.min(minXs[j], xValues[j][i]);
						maxXs[j] = Math.max(maxXs[j], xValues[j][i]);
					}
				}

				/* Handle bottom surface */
				float amplitude = maxYs[0] - minYs[seriesCount];
				yUpper = maxYs[0] + amplitude * 0.1f;
				yLower = minYs[seriesCount] - amplitude * 0.1f;
				for (int i = 0; i < sampleCount; i++) {
					yValues[seriesCount + 1][i] = yLower;
				}
				ready = true;
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
				ready = false;
			}
		}





		//
		// Inherited methods
		//

		/**
		 * Called once before drawing starts.
		 *
		 * @param ctx Drawing parameters.
		 */
		@Override
		public void prepare(DrawContext ctx)
		{
		}


		/**
		 * Returns true if the specified series index is hidden.
		 *
		 * @param index Series index.
		 * @return Always false.
		 */
		@Override
		public boolean needsRender(int index)
		{
			return false;
		}


		/**
		 * Returns the order of the specified data series.
		 *
		 * @param series_index Input series index.
		 * @return Always 0.
		 */
		@Override
		public int getPassCount(int series_index)
		{
			return 0;
		}


		/**
		 * Paints the cross section, or the section line in the surface view.
		 *
		 * @param ctx
		 * @param source
		 */
		@Override
		public void paint(DrawContext ctx, int source)
		{
			try {
				/* Bail if no results are stored */
				if (!ready) { return; }

				/* Handle layer visibility */
				if (ctx.pass != 0) { return; }
				CurvePainter painter = new CurvePainter();
				RenderSource colorMap = ctx.renderer;
				ViewTransform view = ctx.transform;
				Graphics2D g = ctx.graphics;
				double scaleX = view.getScaleX();
				double deltaX = view.getOffsetX();
				double scaleY = view.getScaleY();
				double deltaY = view.getOffsetY();

				/* Show just the section line in the surface view */
				if (source == modeSurface) {
					g.setColor(color);
					g.setStroke(ColorUtils.pathStroke);
					int sx = (int)(startX * scaleX + deltaX);
					int sy = (int)(startY * scaleY + deltaY);
					int ex = (int)(endX * scaleX + deltaX);
					int ey = (int)(endY * scaleY + deltaY);
					g.drawLine(sx, sy, ex, ey);
					return;
				}

				/* Show model output in the section view */
				double xstep = (double)length / (sampleCount - 1);
				int hstep = 1 + (int)(scaleX * xstep);
				for (int i = 0; i <= seriesCount; i++) {

					/* Fill the layer between this surface and the next */
					for (int j = 0; j < sampleCount; j++) {
						double x1 = (double)(j * length) / (sampleCount - 1);
						int px1 = (int)(x1 * scaleX + deltaX);
						int py1 = (int)(yValues[i][j] * scaleY + deltaY);
						int py2 = (int)(yValues[i + 1][j] * scaleY + deltaY);

						/* Test for color map coverage */
						boolean covered = colorMap.accepts(xValues[i][j]);

						/* Draw color when covered */
						if (covered) {
							Color mapColor = colorMap.getColor(xValues[i][j]);
							g.setColor(mapColor);
							g.fillRect(px1 - hstep / 2, py1, hstep + 1, py2 - py1);
						}
					}
				}

				/* Show curve from each series */
				g.setStroke(ColorUtils.lineStroke);
				g.setColor(Color.BLACK);
				for (int i = 0; i <= seriesCount; i++) {
					for (int j = 1; j < sampleCount; j++) {
						double x1 = (double)((j - 1) * length) / (sampleCount - 1);
						int px1 = (int)(x1 * scaleX + deltaX);
						double x2 = (double)(j * length) / (sampleCount - 1);
						int px2 = (int)(x2 * scaleX + deltaX);
						int py1 = (int)(scaleY * yValues[i][j - 1] + deltaY);
						int py2 = (int)(scaleY * yValues[i][j] + deltaY);
						g.drawLine(px1, py1, px2, py2);
					}
				}
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}


		/**
		 * Expands X and Y value ranges to cover the section length and the
		 * layer extent plus a little bit in each direction.
		 *
		 * @param xStretch X value range.
		 * @param yStretch Y value range.
		 * @param source Painter mode.
		 */
		@Override
		public void expandBounds(Range_Double xStretch, Range_Double yStretch, int source)
		{
			try {
				/* Return if calculation is not ready */
				if (!ready) { return; }

				/* Disable this bounds test when painting the surface. */
				if (source == modeSurface) { return; }

				/* Test for updates to the data range */
				xStretch.expandRange(0.0 - length * 0.05);
				xStretch.expandRange(length * 1.05);
				yStretch.expandRange(yUpper);
				yStretch.expandRange(yLower);
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}


		/**
		 * Expands the value range to cover the model values.
		 *
		 * @param stretch Input RangeDouble to expand.
		 * @param source
		 */
		@Override
		public void expandValueRange(Range_Double stretch, int source)
		{
			try {
				/* Return if calculation is not ready */
				if (!ready) { return; }

				/* Disable this bounds test when painting the surface. */
				if (source == modeSurface) { return; }

				/* Expand bounds to cover model output */
				for (int i = 0; i <= seriesCount; i++) {
					stretch.expandRange(minXs[i]);
					stretch.expandRange(maxXs[i]);
				}
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
	}






	/**
	 * Displays one or several cross sections stacked vertically.
	 */
	public class CurveGridPanel
		extends JPanel
		implements
			ComponentListener
	{
		/** Map panels, one for each cross section. */
		public ArrayList<MapPanel> views;

		/** Grid layers, one for each view. */
		public ArrayList<GridLayer> paintables;

		/** Cross section painters, one for each view. */
		public ArrayList<CurvePainter> series;

		/** Number of views to show in the layout. */
		public int columns;


		/**
		 * Constructor.
		 *
		 * @param rows Number of rows in the grid.
		 */
		public CurveGridPanel(int rows)
		{
			super();
			columns = 1;
			series = new ArrayList<CurvePainter>();
			views = new ArrayList<MapPanel>();
			paintables = new ArrayList<GridLayer>();

			try {
				/* Set up layout parameters */
				setLayout(null);

				/* Build plot canvases */
				for (int i = 0; i < rows; i++) {

					/* Build a cross section painter */
					CurvePainter painter = new CurvePainter();
					painter.seriesIndex = i;
					MapPanel panel = new MapPanel(false);
					paintables.add(new GridLayer());
					panel.getCanvas().addLayer(painter, painter.modeCurve);
					panel.getCanvas().addLayer(paintables.get(i), -9999);

					/* Color the map plot */
					Color color = Color.BLACK;
					if (i == 0) { color = Color.RED; }
					if (i == 1) { color = Color.BLUE; }
					if (i == 2) { color = Color.MAGENTA; }
					if (i == 3) { color = Color.YELLOW; }
					if (i == 4) { color = Color.CYAN; }
					painter.color = color;
					Color drawColor = ColorUtils.lighten(color);
					panel.setPlotBackground(drawColor);

					/* Add canvas and painter to output arrays */
					views.add(panel);
					series.add(painter);
					add(panel);
				}

				/* Activate resizing */
				addComponentListener(this);
				layoutViews();
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}


		/**
		 * Turns all grid layers on or off.
		 *
		 * @param show True to show all.
		 */
		public void setAllShowing(boolean show)
		{
			try {
				/* Hide or show all paintables */
				for (int i = 0; i < paintables.size(); i++) {
					paintables.get(i).visible = show;
					views.get(i).getCanvas().redraw();
				}
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}


		/**
		 * Handles ComponentHidden events.
		 *
		 * @param e ComponentEvent to handle
		 */
		@Override
		public void componentHidden(ComponentEvent e)
		{
		}


		/**
		 * Handles ComponentMoved events.
		 *
		 * @param e ComponentEvent to handle
		 */
		@Override
		public void componentMoved(ComponentEvent e)
		{
		}


		/**
		 * Handles ComponentResized events.
		 *
		 * @param e ComponentEvent to handle
		 */
		@Override
		public void componentResized(ComponentEvent e)
		{
			try {
				layoutViews();
			}
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}


		/**
		 * Handles ComponentShown events.
		 *
		 * @param e ComponentEvent to handle
		 */
		@Override
		public void componentShown(ComponentEvent e)
		{
		}


		/**
		 * Stacks the visible views over the available panel space.
		 */
		public void layoutViews()
		{
			try {
				int width = getSize().width;
				int height = getSize().height;
				columns = Math.max(1, columns);
				columns = Math.min(columns, views.size());
				int drawHeight = height / columns;

				/* Hide non-visible rows */
				int offset = 0;
				for (int i = 0; i < views.size(); i++) {
					MapPanel view = views.get(i);
					boolean show = (i < columns);
					view.setVisible(show);
				}

				/* Build row layout */
				offset = 0;
				for (int col = 0; col < columns; col++) {
					views.get(col).setBounds(0, offset, width, drawHeight);
					offset += drawHeight;
				}
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}


		/**
		 * Sets the number of views shown in the grid.
		 *
		 * @param columnCount Number of views to show.
		 */
		public void setColumns(int columnCount)
		{
			try {
				columns = columnCount;
				layoutViews();
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
	}








/*
 * String table decoder. Decodes the strings using a XOR cipher.
 */

	private static final String[] strings;
	static {
		/* Decoded string array. */
		final String[] decoded = new String[30];

		/* Initialize decoding parameters. */
		int index = 0;
		String text = "";
		int length = text.length();
		char limit = '\u0007';
		int control = -1;
		int cipher = 34;
		boolean lastBlock = false;

		/* Decode segments. */
		while (length > 0) {
			control += 1;
			String segment = text.substring(control, control + limit);
			char[] array = segment.toCharArray();

			/* Invert data bits. */
			for (int space = 0; space < array.length; space++) {
				array[space] ^= cipher ^ ((space % 7 == 0) ? 94 : ((space % 7 == 1) ? 52 : ((space % 7 == 2) ? 121 : ((space % 7 == 3) ? 81 : ((space % 7 == 4) ? 43 : ((space % 7 == 5) ? 46 : 3))))));
			}

			/* Store segment string. */
			decoded[index++] = new String(array).intern();

			/* Move to the next segment of the current block. */
			control += limit;
			if (control < length) {
				limit = text.charAt(control);
				continue;
			}

			/* Test for the decoding termination condition. */
			if (lastBlock) { break; }

			/* Set up the second block. */
			text = "";
			length = text.length();
			limit = '\u0006';
			control = -1;
			cipher = 119;
			lastBlock = true;
		}
		strings = decoded;
	}

	/**
	 * Predicate of the guard sites of the number choice ({@code if (allData != null) break;}): null,
	 * so that the whole list of layer counts is offered and the current one selected.
	 */
	public static RefractionSession[] getInstances()
	{
		return null;
	}
}
