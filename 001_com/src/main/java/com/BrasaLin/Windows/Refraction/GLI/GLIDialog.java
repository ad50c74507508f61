/*
 * Runs a modal dialog where the user picks a point on a basemap, builds a seismic ensemble there,
 * runs an editable processing sequence over a copy of it, and shows the result as a wiggle plot
 * with the active GLI model drawn on top. A click on the left map reaches
 * handleGenericObjectListener and then selectLocation. That fills `ensemble` from a 3D bin, a 2D
 * bin or a sparse CMP gather, selects a model near the point, and calls runSequence, then
 * applyShifts, then updateGraph. Sweep events from the ensemble view update the status label and
 * the right map through updateModelLayer, and a completed sweep is applied to the active model.
 * Every lookup goes through the RefractionSession singleton. Saving validates the name, registers
 * a new GliShiftCalculator and sets modelsChanged before disposing.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.VelocityModel;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.GLI.GliModelSet;
import com.BrasaLin.Refraction.GLI.GliShiftCalculator;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.SpacingMode;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.RangeInputWidget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.GridLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SweepEventHandler;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;
import com.BrasaLin.Windows.Shared.TabbedPanelWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Handles button and field actions as ActionListener; sweep, click, key, range and sequence-worker
 * events through handleGenericObjectListener; and shift slider changes through
 * handleParameterWidgetChanged.
 */
@SuppressWarnings("serial")
public class GLIDialog extends JDialog implements 
	ActionListener,
	GenericObjectListener.Listener,
	IParameterWidgetListener,
    ItemListener {

	/**
	 * showDialog resets this to false each time the dialog opens.
	 */
	public boolean dismissed = false;
	/** set when the dialog saved a model (the model list of the GLI panel is read again) */
	public boolean modelsChanged = false;

	protected MapPanel mapPanel;
	protected RadioButtonGroupWidget radioGroup;
	/**
	 * Filled by loadUnitChoices from the session's unit choices; events whose source is this list
	 * are ignored in handleGenericObjectListener.
	 */
	protected ComboStringListWrapper unitList = new ComboStringListWrapper();

	protected JLabel titleLabel = new JLabel(TEXTS[12]);
	protected JLabel statusLabel = new JLabel("");
	protected JLabel minLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel maxLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel meanLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel sizeLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel timeLabel = new JLabel("", SwingConstants.RIGHT);
	/**
	 * Receives the pointer bearing after conversion from radians to degrees.
	 */
	protected JTextField angleField = new JTextField("");
	protected JTextField spacingField = new JTextField(TEXTS[51]);
	protected JTextField depthField = new JTextField(TEXTS[46]);
	protected JTextField nameField = new JTextField("");
	/**
	 * updateGraph reads this through Tools_Widget.extractDouble with 2000, 10 and 22000 and uses
	 * the result as the end of the displayed time range.
	 */
	protected JTextField scaleField = new JTextField(TEXTS[7]);
	protected JButton saveButton;
	protected JButton cancelButton;
	protected JButton runButton;
	/**
	 * In selectLocation this chooses between bin-based ensembles and sparse CMP gathers, and in
	 * redrawPlot it adds the gather layer. It can only be enabled in a 3D session whose gather
	 * manager reports valid.
	 */
	protected JCheckBox gatherCheckBox;
	/**
	 * The selected index is passed directly as the fold to the session's bin methods, so index i
	 * (1 to 10) matches the item labelled with 2*i+1 traces.
	 */
	protected JComboBox<String> foldCombo = new JComboBox<String>();

	/**
	 * When it fires, its bearing is written to angleField and everything is refreshed.
	 */
	protected PointerState pointer = new PointerState();
	/**
	 * Attached to the ensemble view, where it collects picks. Its shiftEnabled and shiftVelocity
	 * mirror the shift slider.
	 */
	protected SweepEventHandler sweep = new SweepEventHandler();
	/**
	 * Created in buildInputPanel but attached to the left canvas in redrawPlot, which adds it
	 * again on every redraw.
	 */
	protected ClickEventHandler click;
	protected KeyEventHandler keys;
	protected RangeInputWidget traceRange;
	protected RangeInputWidget xRange;
	protected RangeInputWidget yRange;
	/**
	 * The check state turns the time shift on; the value is the divisor m used in applyShifts.
	 */
	protected SliderWidget shiftSlider;
	protected EnsembleGraphView ensembleView;
	protected EnsembleSettingsWidget settingsWidget;
	protected SequenceEditorWidget sequenceEditor;
	protected EnsembleWorker_Sequence worker;

	/**
	 * The left map is the basemap with shot, receiver, gather and model layers. The right map
	 * draws the active model in inverted view mode.
	 */
	protected MapPanel leftMap = new MapPanel(false);
	protected MapPanel rightMap = new MapPanel(false);
	protected PointLayer shotLayer = null;
	protected PointLayer receiverLayer = null;

	/**
	 * The picked location, moved to the bin centre or CMP centre when one is found. selectedValue
	 * is the weighted table value at that point.
	 */
	protected double selectedX;
	protected double selectedY;
	protected double selectedValue;
	/**
	 * Raw traces for the picked location. runSequence copies them into ensembleCopy before each
	 * run, so a rerun never sees traces already processed. sequenceResult holds what is displayed.
	 */
	protected Ensemble ensemble = new Ensemble();
	protected Ensemble ensembleCopy = new Ensemble();
	protected Ensemble sequenceResult = new Ensemble();

	/**
	 * A scratch model that receives the in-progress sweep (reset mode) so it can be previewed on
	 * the right map. It is marked inactive at construction.
	 */
	protected GliModel numberDialog = new GliModel();
	/**
	 * The model last drawn on the right map. updateModelLayer compares it with the set's active
	 * model to detect a change.
	 */
	protected GliModel activeDialog = null;

	/**
	 * False while a sweep is in progress and true after one completes. The value is pushed into
	 * each model drawn.
	 */
	protected boolean sweepActive;
	protected boolean ready = false;

	/**
	 * Builds the two split panes, loads the point layers, draws the basemap, and sets up a
	 * reusable application-modal window. Any exception is logged and the dialog stays partly
	 * built.
	 */
	public GLIDialog() {
		try {
			getContentPane().setLayout(new BorderLayout());

			numberDialog.active = false;

			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			// The side panel is built first because it creates settingsWidget, the worker and
			// gatherCheckBox, which buildEnsemblePanel and redrawPlot read.
			split.setLeftComponent(buildSidePanel());
			split.setRightComponent(buildContentPanel());

			// The shot and receiver layers must exist before redrawPlot adds them to the canvas.
			loadTables();
			redrawPlot();

			getContentPane().add(split, TEXTS[16]);

			// With application modality, setVisible(true) blocks until the dialog is hidden or
			// disposed. HIDE_ON_CLOSE keeps the instance so showDialog can reopen it.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			setSize(950, 750);
			setTitle(TEXTS[47]);
			setLocationRelativeTo(null);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Replaces the combo wrapper's strings with the unit choices held by the session.
	 */
	protected void loadUnitChoices() {
		try {
			ArrayList<String> unitChoices = RefractionSession.getInstance().getUnitChoices();

			unitList.setStringArray(unitChoices);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * refreshAll runs before setVisible because, for a modal dialog, setVisible blocks and
	 * anything after it runs only once the dialog closes.
	 */
	public void showDialog() {
		try {
			dismissed = false;
			refreshAll();
			setVisible(true);

			requestFocus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Builds three tabs: the basemap inputs, the sequence editor, and the wiggle display settings.
	 * The editor's worker is listened to so that edits rerun the sequence. Like the other build
	 * methods, this logs any failure and returns null.
	 */
	protected JComponent buildSidePanel() {
		try {
			sequenceEditor = new SequenceEditorWidget(TEXTS[20],
					EnsembleWorker_Sequence.SequenceType.Interactive);
			worker = sequenceEditor.getSequence();
			worker.addListener(this);

			LinearLayoutWidget outputPanel = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 0, null);

			// Options for ensembles
			settingsWidget = new EnsembleSettingsWidget(null);
			settingsWidget.setColorFlags(false, true);
			settingsWidget.setOptionFlag(true);
			settingsWidget.selectSecondRadio();
			outputPanel.addComponent(settingsWidget, 0);
			outputPanel.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(outputPanel, -2, null, true);

			TabbedPanelWidget leftPanel = new TabbedPanelWidget();
			leftPanel.addTab(ButtonDirection.Basemap, buildInputPanel(),
					TEXTS[40]);
			leftPanel.addTab(ButtonDirection.Sequence, sequenceEditor,
					TEXTS[36]);
			leftPanel.addTab(ButtonDirection.Wiggle, outputPanel, TEXTS[56]);
			return leftPanel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Places the ensemble plot on the left and the model map with its axis ranges on the right.
	 */
	protected JComponent buildContentPanel() {
		try {
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			split.setLeftComponent(buildEnsemblePanel());
			split.setRightComponent(buildRangePanel());
			return split;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Lays out the trace range input and shift slider above the status label and the wiggle view.
	 */
	protected JComponent buildEnsemblePanel() {
		try {
			LinearLayoutWidget horiz;
			LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);

			horiz = vert.createHorizontal(0, null, 0);

			traceRange = new RangeInputWidget(TEXTS[8], TEXTS[4]);
			// Range changes come back through handleGenericObjectListener, which limits the trace
			// range shown.
			traceRange.getChangeListener().addListener(this);
			horiz.addComponent(traceRange, 2);

			// Passing this registers the dialog, so slider moves reach
			// handleParameterWidgetChanged.
			shiftSlider = new SliderWidget(this, TEXTS[57], TEXTS[45],
					0, 3000.0, 1000.0, 22000.0);
			horiz.addComponent(shiftSlider, 3);

			ensembleView = new EnsembleGraphView(1);
			ensembleView.setLocation(0, 0);
			ensembleView.displayMode = 0;
			// Traces are spaced by the same header entry that applyShifts reads as the offset.
			ensembleView.setSpacingMode(SpacingMode.TraceHeader);
			ensembleView.setSpacingHeader(TEXTS[27], TEXTS[10]);
			ensembleView.setSettingsWidget(settingsWidget);

			vert.addComponent(statusLabel, 0);
			vert.addComponent(ensembleView, 10);

			ensembleView.initialize();

			// register for gli sweep events
			ensembleView.addEventHandler(0, sweep);
			sweep.addListener(this);

			return vert;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

    /**
     * The x and y range inputs restrict the right map's view transform through
     * handleGenericObjectListener.
     */
    protected JComponent buildRangePanel() {
        try {
            LinearLayoutWidget horiz;
            LinearLayoutWidget vert = LinearLayoutWidget.vert(0, null);

            horiz = vert.createHorizontal(0, null, 0);

            xRange = new RangeInputWidget(TEXTS[14], TEXTS[32]);
            xRange.getChangeListener().addListener(this);
            horiz.addComponent(xRange, 2);

            yRange = new RangeInputWidget(TEXTS[33], TEXTS[32]);
            yRange.getChangeListener().addListener(this);
            horiz.addComponent(yRange, 2);

            rightMap.setControlsVisible(false);
            vert.addComponent(rightMap, 10);

            return vert;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);

            return null;
        }
    }


	/**
	 * Builds the gather option, the name, scale and save controls, the fold combo, the left map
	 * and the run button, and creates the click and key handlers.
	 */
	protected JComponent buildInputPanel() {
		try {
			LinearLayoutWidget vert;

			vert = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 0, null);
			
			gatherCheckBox = new JCheckBox(TEXTS[25]);

			// In a 3D session the checkbox is shown, and it starts selected and enabled only when
			// the gather manager is valid. Otherwise it is forced off, so selectLocation always
			// takes the 2D bin path.
			if (RefractionSession.getInstance().is3D()) {
				LinearLayoutWidget options;
				options = vert.createVertical(3, TEXTS[54], 0);

				options.addComponent(gatherCheckBox, 0);
				options.createLabel(TEXTS[43], 0, 0);

				SparseCmpGatherManager gathers;
				gathers = RefractionSession.getInstance().getGatherManager();
				gatherCheckBox.setSelected(gathers.valid());
				gatherCheckBox.setEnabled(gathers.valid());
                gatherCheckBox.addActionListener(this);
			} else {
				gatherCheckBox.setSelected(false);
				gatherCheckBox.setEnabled(false);
			}

			saveButton = new JButton(TEXTS[42]);

			saveButton.addActionListener(this);

			scaleField.addActionListener(this);

			nameField.addActionListener(this);
			GridLayoutWidget grid = vert.createGridLayoutWidget(
					0, TEXTS[3], 0);

			grid.addSimple(0, new JLabel(TEXTS[55]), nameField);

			grid.addSimple(1, new JLabel(TEXTS[15]), scaleField);

			grid.addSimple(2, new JLabel(" "), saveButton);

			LinearLayoutWidget horiz;
			horiz = vert.createLinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 0, TEXTS[52],
					0);

			// Index 0 holds one fixed item. Each loop then adds ten items for 3, 5, ... 21 traces;
			// for example fold 1 gives trcs = 3. The 3D format receives the count twice.
			foldCombo.addItem(TEXTS[1]);

			if (RefractionSession.getInstance().is3D()) {
				for (int fold = 1; fold < 11; fold++) {
					int trcs = 2 * fold + 1;
					String item = String.format(TEXTS[41], trcs, trcs);
					foldCombo.addItem(item);
				}
			} else {
				for (int fold = 1; fold < 11; fold++) {
					int trcs = 2 * fold + 1;
					String item = String.format(TEXTS[39], trcs);
					foldCombo.addItem(item);
				}
			}

			// The default is the first loop item, which is the 3-trace entry.
			foldCombo.setSelectedIndex(1);
			horiz.addComponent(foldCombo, 10);

			vert.createLabel(TEXTS[19], 2, 0);

			vert.createLabel(TEXTS[29], 2, 0);

			leftMap.setAxesVisible(false, false);
			leftMap.setControlsVisible(true);
			vert.addComponent(leftMap, 10);

			horiz = vert.createLinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			// The run button is handled at the end of actionPerformed.
			runButton = horiz.createButton(TEXTS[5], this, 0);
			horiz.addStretch(10);

			// register for mouse events
			click = new ClickEventHandler(1);
			click.addListener(this);

			// register for key events
			keys = new KeyEventHandler();
			keys.addListener(this);

			return vert;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Builds a query from the format string with the two coordinate columns, an alias and the
	 * table name. It loads all rows and sets up a layer that draws black plus symbols of size 3
	 * without lines or labels. On failure it returns null.
	 */
	protected PointLayer createPointLayer(String table, String xCol, String yCol) {
		try {
			PointLayer layer = new PointLayer();

			String alias = table + TEXTS[22];

			String query = String.format(TEXTS[58], xCol, yCol,
					alias, table);

			Table_Abstract columns = getDatabase().queryTable(table, query,
					Pecos.ALL_ROWS);

			layer.setTable(columns);
			layer.drawLines = false;
			layer.color = Color.BLACK;
			layer.symbol = Java2D_PointSymbol.Plus;
			layer.drawLabels = false;
			layer.drawSymbols = true;
			layer.symbolSize = 3;
			layer.setXColumn(xCol);
			layer.setYColumn(yCol);

			return layer;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Returns the session's database connection, or null after logging a failure.
	 */
	protected DatabaseConnection getDatabase() {
		try {
			DatabaseConnection db = RefractionSession.getInstance().getDatabase();
			return db;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);

			return null;
		}
	}

	/**
	 * @return true if model name is valid
	 */
	protected boolean validateName() {
		try {
			String name = nameField.getText();
			if (name == null) {
				JOptionPane.showMessageDialog(null, TEXTS[18],
						TEXTS[2], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			name = Tools_Strings.removeCrap(name, true);

			nameField.setText(name);

			if (name.length() < 2) {
				JOptionPane.showMessageDialog(null, TEXTS[23],
						TEXTS[21], JOptionPane.ERROR_MESSAGE);
				return false;
			}

			String path = "";

			if (Tools_FileSystem.exists_path(path)) {
				JOptionPane.showMessageDialog(null, TEXTS[44],
						TEXTS[21], JOptionPane.ERROR_MESSAGE);

				return false;
			}

			if (name.equalsIgnoreCase(TEXTS[53])) {
				JOptionPane.showMessageDialog(null, TEXTS[13],
						TEXTS[21], JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);

			return false;
		}
	}

	/**
	 * On success the new calculator is registered and modelsChanged is set. dispose then closes
	 * the dialog, which returns control to the blocked showDialog caller.
	 */
	protected void saveModel() {
		try {
			if (!validateName()) {
				return;
			}

			String name = nameField.getText();

			GliShiftCalculator calc = new GliShiftCalculator();
			calc.setName(name);

			RefractionSession.getInstance().addShiftCalculator(calc);
			modelsChanged = true;

			dispose();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * A table is accepted only if it has both required columns. A null table throws inside the
	 * try, is logged, and gives false.
	 */
	protected boolean isValidTable(Table_Abstract table) {
		try {
			if (!table.column_exists(TEXTS[6])) {
				return false;
			}

			if (!table.column_exists(TEXTS[30])) {
				return false;
			}

			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);

			return false;
		}
	}

	/**
	 * Both the shot table and the receiver table must pass isValidTable.
	 */
	protected boolean hasValidTables() {
		try {
			RefractionSession session = RefractionSession.getInstance();

			Table_Abstract shotTable = session.shotTable();

			Table_Abstract recTable = session.receiverTable();

			if (!isValidTable(shotTable)) {
				return false;
			}

			if (!isValidTable(recTable)) {
				return false;
			}

			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);

			return false;
		}
	}

	/**
	 * Redraws the basemap, then the wiggle plot, then the right map without a sweep preview or a
	 * forced model reload.
	 */
	protected void refreshAll() {
		try {
			redrawPlot();
			updateGraph();
			updateModelLayer(false, false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Rebuilds the basemap from scratch. It adds shots, receivers, sparse gathers when checked and
	 * non-empty, and the GLI model set, all with the same layer value, then switches to basemap
	 * view mode.
	 */
	public void redrawPlot() {
		try {
			PlotCanvas canvas = leftMap.getCanvas();

			canvas.clearLayers();
			canvas.resetView();

			if (shotLayer != null) {
				canvas.addLayer(shotLayer, -9999);
			}

			if (receiverLayer != null) {
				canvas.addLayer(receiverLayer, -9999);
			}

			if (gatherCheckBox != null && gatherCheckBox.isSelected()) {
				SparseCmpGatherManager gathers;
				gathers = RefractionSession.getInstance().getGatherManager();
				if (gathers.size() > 0) {
					SparseCmpPaintable gatherLayer = new SparseCmpPaintable(gathers);
					canvas.addLayer(gatherLayer, -9999);
				}
			}

			GliModelSet modelSet = RefractionSession.getInstance().getGliModels();
			canvas.addLayer(modelSet, -9999);

			ViewTransform.Mode basemap = ViewTransform.Mode.Basemap;
			canvas.getViewTransform().setMode(basemap);

			canvas.redraw();
			canvas.resetView();
			canvas.resetView();

			// register for mouse events
			canvas.addHandler(click);

			// register for key events
			canvas.addHandler(keys);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Rebuilds the right map on every call, with the grid layer at 2000 and the active model at
	 * 2001. The active model is re-read, given the sweep state and coloured red if valid only when
	 * recompute is set or the set's active model has changed. With reset, the current sweep is
	 * copied into numberDialog, which is drawn only if valid.
	 */
	public void updateModelLayer(boolean reset, boolean recompute) {
		try {
			GliModelSet modelSet = RefractionSession.getInstance().getGliModels();

			PlotCanvas canvas = rightMap.getCanvas();

			rightMap.setXAxisLabel(TEXTS[0]);
			rightMap.setYAxisLabel(TEXTS[48]);

			GridLayer gridLayer = new GridLayer();
			gridLayer.drawHorizontal = true;
			gridLayer.drawVertical = true;

			canvas.clearLayers();
			canvas.addLayer(gridLayer, 2000);

			// see if there is an active model
			if (recompute || activeDialog != modelSet.getActiveModel()) {
				activeDialog = modelSet.getActiveModel();

				if (sweepActive) {
				}

				if (activeDialog != null) {
					activeDialog.setSweepActive(sweepActive);

					if (activeDialog.isValid()) {
						activeDialog.color = Color.RED;
					}
				}
			}

			if (activeDialog != null) {
				canvas.addLayer(activeDialog, 2001);
			}

			if (reset) {
				sweep.apply(numberDialog, true);
				numberDialog.setSweepActive(sweepActive);

				if (numberDialog.isValid()) {
					canvas.addLayer(numberDialog, 2000);
				}
			}

			ViewTransform.Mode inverted = ViewTransform.Mode.Inverted;
			canvas.getViewTransform().setMode(inverted);
			canvas.redraw();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

    /**
     * Three paths fill `ensemble`. In 3D without gathers, the click is converted to inline and
     * crossline numbers and binned. In 2D, the nearest bin is used. With gathers, the nearest CMP
     * is selected and then prepared and processed. The model nearest the chosen point is then
     * selected and the sequence is rerun.
     */
    public void selectLocation() {
        try {
            selectedX = click.worldX;
            selectedY = click.worldY;

            if (!gatherCheckBox.isSelected()
                    && RefractionSession.getInstance().is3D()) {
                Grid3D_Conversion meta;
                meta = RefractionSession.getInstance().getGrid3D();

                meta.setWorldLocation(click.worldX, click.worldY);

                int fold = this.foldCombo.getSelectedIndex();

                ensemble.clearTraces(false);
                RefractionSession.getInstance().ensemble_Bin3D(
                        ensemble, meta.inlineNumber, meta.crosslineNumber, fold, true);
            } else if (!gatherCheckBox.isSelected()) {
                VelocityModel model = RefractionSession.getInstance()
                        .getVelocityModel();

                // When nearestBin returns a negative value, the click coordinates are kept as the
                // selected location.
                int bin = model.nearestBin(click.worldX, click.worldY);

                int fold = foldCombo.getSelectedIndex();

                if (bin >= 0) {
                    selectedX = model.binX(bin);
                    selectedY = model.binY(bin);
                }

                ensemble.clearTraces(false);
                RefractionSession.getInstance().ensemble_Bin2D(
                        ensemble, bin, fold, true);
            }

            if (gatherCheckBox.isSelected()) {
                SparseCmpGatherManager gathers = RefractionSession.getInstance()
                        .getGatherManager();

                gathers.selectNearestCMP(click.worldX, click.worldY, ensemble);

                selectedX = gathers.currentCmpX;
                selectedY = gathers.currentCmpY;

                // selectNearestCMP only fills raw traces, so preparation and processing run here
                // before the sequence.
                RefractionSession.getInstance().prepareEnsemble(ensemble, true, true);

                RefractionSession.getInstance().processEnsemble(ensemble);
            }

            GliModelSet modelSet;
            modelSet = RefractionSession.getInstance().getGliModels();

            // The search radius is 300, or 1000 when the session reports feet units.
            double radius = 300.0;

            if (RefractionSession.getInstance().units_feet()) {
                radius = 1000.0;
            }

            selectedValue = computeWeightedValue(selectedX, selectedY);

            modelSet.selectAt(selectedX, selectedY, selectedValue,
                    radius);

            // The current slider state is copied into the newly selected model so its shift
            // matches what the plot shows.
            if (modelSet.getActiveModel() != null) {
                modelSet.getActiveModel().shiftEnabled = shiftSlider.isCheckSelected();
                modelSet.getActiveModel().shiftVelocity = shiftSlider.getDoubleValue();
            }

            runSequence(true);

            PlotCanvas canvas;
            canvas = leftMap.getCanvas();
            canvas.redraw();
            canvas.repaint();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


	/**
	 * Computes an inverse-distance weighted mean of the value column over shots and receivers,
	 * skipping rows whose flag column is true. Each weight is w = 1/(1 + r^4), where r is the
	 * distance. For example, a row with value 10 at r = 0 (w = 1) and a row with value 20 at r = 2
	 * (w = 1/17) give (10 + 20/17) / (1 + 1/17) ≈ 10.56. It returns 0 after logging a failure.
	 */
	protected double computeWeightedValue(double x, double y) {
		try {
			double value = 0.0;
			// Starting the weight at 1e-50 keeps the final division finite when every row is
			// skipped; the result is then 0.
			double weight = 1e-50;

			Table_Abstract shots = RefractionSession.getInstance().shotTable();
			Table_Abstract recs = RefractionSession.getInstance().receiverTable();

			int sidx = shots.column_indexOfColumn(TEXTS[34]);
			int sidy = shots.column_indexOfColumn(TEXTS[28]);
			int sidv = shots.column_indexOfColumn(TEXTS[31]);

			int ridx = recs.column_indexOfColumn(TEXTS[49]);
			int ridy = recs.column_indexOfColumn(TEXTS[26]);
			int ridv = recs.column_indexOfColumn(TEXTS[31]);

			int shotFlag = shots.column_indexOfColumn(TEXTS[50]);
			int recFlag = recs.column_indexOfColumn(TEXTS[38]);

			for (int i = 0; i < shots.row_count(); i++) {
				boolean flag = shots.getBool(i, shotFlag);

				if (flag) {
					continue;
				}

				double valx = shots.getDouble(i, sidx);
				double valy = shots.getDouble(i, sidy);
				double value2 = shots.getDouble(i, sidv);

				double dx = x - valx;
				double dy = y - valy;
				double dr2 = dx * dx + dy * dy;
				double w = 1.0 / (1.0 + dr2 * dr2);

				value += w * value2;
				weight += w;
			}

			for (int i = 0; i < recs.row_count(); i++) {
				boolean flag = recs.getBool(i, recFlag);

				if (flag) {
					continue;
				}

				double valx = recs.getDouble(i, ridx);
				double valy = recs.getDouble(i, ridy);
				double value2 = recs.getDouble(i, ridv);

				double dx = x - valx;
				double dy = y - valy;
				double dr2 = dx * dx + dy * dy;
				double w = 1.0 / (1.0 + dr2 * dr2);

				value += w * value2;
				weight += w;
			}

			value /= weight;

			return value;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);

			return 0;
		}
	}

    /**
     * With recompute, updateGraph rebinds the ensemble and re-adds the model. Without it, the view
     * is only refreshed.
     */
    protected void runSequence(boolean recompute) {
        try {
            if (ensemble == null) {
                sequenceResult = null;
            } else {
                // copy original ensemble before running sequence
                ensemble.copyToOtherEnsemble(ensembleCopy);
                // run the sequence
                sequenceResult = worker.work(ensembleCopy);
            }

            // compute the wiggle plot traces with the timeshift values
            applyShifts();

            if (recompute) {
                updateGraph();
            } else {
                ensembleView.refresh();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

	/**
	 * When the slider is checked, shifts each trace of the sequence result by
	 * 1000 times its header offset divided by the slider value.
	 */
	protected void applyShifts() {
		try {
			if (sequenceResult == null) {
				return;
			}

			// Shifts are applied only when the result's dictionary holds this entry.
			if (!sequenceResult.dictionary().containsEntry(TEXTS[24],
					TEXTS[37])) {
				return;
			}

			int idx = sequenceResult.dictionary().getEntryIndex(TEXTS[27],
					TEXTS[10]);

			if (shiftSlider.isCheckSelected()) {
				double m = shiftSlider.getDoubleValue();

				for (int i = 0; i < sequenceResult.traceCount(); i++) {
					FloatArrayWrapper data = sequenceResult.trace(i).data();
					double offset = sequenceResult.trace(i).header().getDouble(
							idx);

					// Example: offset 1500 with m = 3000 gives shift = 500, so the trace's
					// first-sample coordinate moves by -500.
					float shift = (float) (1000.0 * (offset / m));

					data.addShiftToFirstSampleCoord(0.0F - shift);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * The time axis runs from 0 to the parsed scale value. The ensemble is shown at view index 0,
	 * and the active model is added on top at paintable level 1000 with the current sweep state.
	 */
	public void updateGraph() {
		try {
			double pg = Tools_Widget.extractDouble(scaleField, 2000.0, 10.0,
					22000.0);
			ensembleView.setTimeRange(true, 0.0, pg);

			ensembleView.setEnsemble(0, sequenceResult);

			ensembleView.setAxisRanges(0, true, 0.0, 0.0, true, 0.0, 0.0);

			ensembleView.refresh();

			GliModelSet modelSet = RefractionSession.getInstance().getGliModels();

			if (modelSet.getActiveModel() != null) {
				modelSet.getActiveModel().setSweepActive(sweepActive);
				ensembleView.addPaintable(0, modelSet.getActiveModel(),
						1000);
			}

			ensembleView.refresh();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Builds the shot and receiver point layers through RefractionUtils. If the second call fails,
	 * shotLayer keeps its new value.
	 */
	public void loadTables() {
		try {
			String source = TEXTS[17];
			String xcol = TEXTS[9];
			shotLayer = RefractionUtils.createPointLayer(source,
					xcol);

			source = TEXTS[35];
			xcol = TEXTS[31];
			receiverLayer = RefractionUtils.createPointLayer(source,
					xcol);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Dispatches on the event source. The sweep branch does not return, so one event can both
	 * preview an in-progress sweep and apply a completed one. An in-progress sweep shows its value
	 * as an integer in blue or its message in red and previews it on the right map. A completed
	 * sweep is written into the active model, reset, and redrawn on both plots.
	 */
	public void handleGenericObjectListener(Object source, Object argument) {
		try {
			GliModelSet modelSet = RefractionSession.getInstance().getGliModels();

			if (source == sweep) {
				statusLabel.setText(" ");
				sweepActive = false;

				if (sweep.inProgress) {
					if (sweep.isValid()) {
						statusLabel.setForeground(Color.BLUE);
						statusLabel.setText(String.format(TEXTS[11],
								(int) (sweep.getValue())));
					} else {
						statusLabel.setForeground(Color.RED);
						statusLabel.setText(sweep.getMessage());
					}

					updateModelLayer(true, false);
				}

				if (sweep.completed) {
					sweepActive = true;

					if (modelSet.getActiveModel() != null) {
						sweep.apply(modelSet.getActiveModel(), false);

						sweep.reset();

						modelSet.refresh();
					}

					updateModelLayer(false, true);

					updateGraph();
				}
			}

			if (source == unitList) {
				return;
			}

			// Converts radians to degrees; for example, π/2 becomes 90.0.
			if (source == pointer) {
				double rad = pointer.bearingRadians;
				double deg = 180.0 * rad / Math.PI;

				String fs = Double.toString(deg);
				angleField.setText(fs);

				refreshAll();
			}

			if (source == xRange) {
				rightMap.getCanvas().getViewTransform().setXRange(xRange.isRangeEnabled(), xRange.getMin(),
						xRange.getMax());
				rightMap.getCanvas().redraw();
				return;
			}

			if (source == yRange) {
				rightMap.getCanvas().getViewTransform().setYRange(yRange.isRangeEnabled(), yRange.getMin(),
						yRange.getMax());
				rightMap.getCanvas().redraw();
				return;
			}

			if (source == traceRange) {
				ensembleView.setTraceRange(traceRange.isRangeEnabled(), traceRange
						.getMin(), traceRange.getMax());
				return;
			}

			// The sequence reruns only when the worker reports a change, and then the view is only
			// refreshed.
			if (source == worker) {
				if (worker.changeFlags.changed) {
					runSequence(false);
				}
				return;
			}

			if (source == keys) {
				// The R key redraws the basemap.
				if (keys.keyCode == KeyEvent.VK_R) {
					redrawPlot();
					leftMap.getCanvas().repaint();
				}
			}

			if (source == click) {
				selectLocation();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
	}

	/**
	 * Slider changes are mirrored into the sweep and the active model so new picks and the stored
	 * model use the same shift. The sequence is then rerun with a refresh only.
	 */
	public void handleParameterWidgetChanged(Object source) {
		try {
			if (source == shiftSlider) {
				sweep.shiftEnabled = shiftSlider
						.isCheckSelected();
				sweep.shiftVelocity = shiftSlider
						.getDoubleValue();

				GliModelSet modelSet = RefractionSession
						.getInstance().getGliModels();

				if (modelSet.getActiveModel() != null) {
					modelSet.getActiveModel().shiftEnabled = shiftSlider
							.isCheckSelected();

					modelSet.getActiveModel().shiftVelocity = shiftSlider
							.getDoubleValue();
				}

				runSequence(false);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == angleField) {
				refreshAll();
				return;
			}

			if (event.getSource() == spacingField) {
				refreshAll();
				return;
			}

			if (event.getSource() == depthField) {
				refreshAll();
				return;
			}

			if (event.getSource() == cancelButton) {
				dispose();
				return;
			}

			if (event.getSource() == saveButton) {
				saveModel();
				return;
			}

			if (event.getSource() != runButton) {
				return;
			}

			GliModelSet modelSet = RefractionSession
					.getInstance().getGliModels();

			modelSet.clear();

			ensemble.clearTraces(true);

			runSequence(true);

			redrawPlot();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Holds every display string, column name and format used above, indexed by position. It is
	 * filled once by the static initializer.
	 */
	private static final String[] TEXTS;

	// Decodes the packed string table: length-prefixed chunks, each XOR-ed with
	// a key and a seven-step mask.
	static {
		// Up to 59 entries are written, in the order their chunks appear across the two parts.
		String[] texts = new String[59];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int pos = -1;
		int key = 53;
		boolean secondPart = false;
		while (true) {
			// A part of zero length ends decoding at once and publishes the table as filled so
			// far.
			if (packedLength == 0) { TEXTS = texts; break; }
			// The increment steps past the length character that precedes each chunk. The first
			// chunk of each part takes its length from chunkLength's starting value instead.
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int idx = 0; idx < chars.length; idx++) {
				int mask;
				// The mask depends on the character's position within the chunk modulo 7 and is
				// combined with the part's key.
				switch (idx % 7) {
				case 0:
					mask = 26;
					break;
				case 1:
					mask = 24;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 2;
					break;
				case 4:
					mask = 64;
					break;
				case 5:
					mask = 59;
					break;
				default:
					mask = 27;
					break;
				}
				chars[idx] = (char) (chars[idx] ^ (key ^ mask));
			}
			texts[count++] = new String(chars).intern();
			// If characters remain, the next one gives the following chunk's length. Otherwise the
			// first part switches to the second, with its own key and starting length, and the
			// second part ends decoding.
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				TEXTS = texts;
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0014';
			pos = -1;
			key = 62;
			secondPart = true;
		}
	}

}
