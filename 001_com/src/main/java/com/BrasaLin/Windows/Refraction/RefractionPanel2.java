/*
 * Builds a Swing workspace for refraction picking. The left side holds a basemap for choosing CMP,
 * bin or shot gathers, a processing sequence editor and display settings; the right side shows the
 * gather with a moveout control, plus velocity and time grid views of the RefractionModel. A
 * basemap click runs updateSelection, which fills sourceEnsemble from the RefractionSession.
 * updateEnsemble then copies it into workingEnsemble, runs the sequence to get outputEnsemble, and
 * applyMoveout shifts each trace's start time by a linear or model-derived time. A path drawn on
 * the trace view is handed to the model through setPath and compute, and the model is painted on
 * both the basemap and the traces. Exceptions are caught in each builder and handler and passed to
 * ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence.SequenceType;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Math.VelocityModel;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.RangeInputWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.SpacingMode;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PathRecorder;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;
import com.BrasaLin.Windows.Shared.TabbedPanelWidget;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * One instance receives button, widget and slider events through these three interfaces and tells
 * them apart by comparing the event source with its own fields.
 */
public class RefractionPanel2 extends JSplitPane 
  implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener
{	
	/**
	 * Holds the unprocessed traces for the current selection; updateEnsemble always starts from
	 * this ensemble rather than from the previous output.
	 */
	protected Ensemble sourceEnsemble;
	/**
	 * Scratch ensemble that receives a copy of sourceEnsemble and is fed to the sequence worker.
	 */
	protected Ensemble workingEnsemble;
	/**
	 * Replaced by whatever the sequence returns; this is the ensemble the trace viewer shows and
	 * that applyMoveout shifts.
	 */
	protected Ensemble outputEnsemble;
	
	/**
	 * Created in the constructor and filled by createMainComponent with the gather, velocity and
	 * time tabs.
	 */
	protected JTabbedPane tabPane;
	protected JComboBox<String> binChoice;
	protected EnsembleGraphView traceViewer;
	protected EnsembleSettingsWidget wiggleViewer;
	protected SequenceEditorWidget sequenceView;
	protected EnsembleWorker_Sequence sequenceWorker;
	protected RangeInputWidget primaryPanel;
	protected RangeInputWidget secondaryPanel;
	/**
	 * Records a path on the trace view; when it notifies, its savedCount, snapX and snapY are
	 * passed to the model.
	 */
	protected PathRecorder mouseHandler;
	protected RefractionModel model;
	/**
	 * World coordinates of the last basemap click; in bin and shot modes they are replaced by the
	 * coordinates of the model selection nearest the click.
	 */
	protected double pickX;
	protected double pickY;
	
	protected MapPanel mapPanel;
	protected JButton runButton;
	protected PointLayer firstOverlay;
	protected PointLayer secondOverlay;
	/**
	 * Both handlers are created in createSelectionPanel; updateView clears the canvas handlers and
	 * adds these two again on each call.
	 */
	protected ClickEventHandler clickHandler;
	protected KeyEventHandler dragHandler;
	
	/**
	 * Chosen at construction. When true, the trace view is wrapped with a side panel of line
	 * fields, a map, an info tab and an options tab. When false, the slider row gets a trailing
	 * stretch instead.
	 */
	protected boolean interactive;
	protected LinearLayoutWidget layoutWidget; 
	protected TableWidget infoPanel;
	protected TableWidget optionsPanel;
	protected MapPanel secondMapPanel;  
	protected JRadioButton cmpRadio;
	protected JRadioButton binRadio;
	protected JRadioButton shotRadio;
	protected ButtonGroup radioGroup;
	protected JTextField crosslineField;
	protected JTextField offsetField;
	protected JTextField inlineField;
	protected JButton applyButton;
	protected SliderWidget velocitySlider;
	protected RadioButtonGroupWidget modeSelector;
	
	/**
	 * Table of 49 strings, looked up by index for labels, tab titles, format patterns and trace
	 * header entry names.
	 */
	private static final String[] strings;
	static
	{  
		String[] decodeStrings = new String[49];
		int next = 0;
		String encoded = "";
		int length = "".length();
		char seperator = '\u001c';
		int spot = -1;
		int key = 96;
		boolean lastBlock = false;
		while(length > 0)
		{  
			spot++;
			char[] chars = encoded.substring(spot, spot + seperator).toCharArray();
			for (int charCount = 0; charCount < chars.length; charCount++)
			{
				chars[charCount] = (char)(chars[charCount] ^ (key ^ (charCount % 7 == 0 ? 126  :
															charCount % 7 == 1 ? 17  :
															charCount % 7 == 2 ? 56  :
															charCount % 7 == 3 ? 102  :
															charCount % 7 == 4 ? 106  :
															charCount % 7 == 5 ? 108  :
															7	)));
			}
			decodeStrings[next++] = new String(chars).intern();
			if ((spot += seperator) < length)
			{
				seperator = encoded.charAt(spot);
				continue;
			}
			if (lastBlock)
				break;

			// the second block of entries is decoded with another key
			encoded = "";
			length = "".length();
			seperator = '\u0016';
			spot = -1;
			key = 70;
			lastBlock = true;
		}
		strings = decodeStrings;
	}


	/**
	 * Fields that the builder methods read are created before the try block. If a step inside it
	 * fails, the rest are skipped and the panel stays partly built.
	 */
	public RefractionPanel2(boolean isInteractive)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		sourceEnsemble = new Ensemble();
		workingEnsemble = new Ensemble();
		outputEnsemble = new Ensemble();
		tabPane = new JTabbedPane();
		binChoice = new JComboBox<String>();
		mouseHandler = new PathRecorder();
		model = new RefractionModel();
		mapPanel = new MapPanel(false);
		cmpRadio = new JRadioButton(strings[11]);
		binRadio = new JRadioButton(strings[39]);
		shotRadio = new JRadioButton(strings[45]);
		radioGroup = new ButtonGroup();
		secondMapPanel = new MapPanel(false);
		crosslineField = new JTextField(strings[12]);
		offsetField = new JTextField(strings[28]);
		inlineField = new JTextField(strings[19]);
		
		try 
		{
			interactive = isInteractive;
			RefractionSession session = RefractionSession.getInstance();
			// The model is loaded from the project before any view is built, and mouseHandler gets
			// it before createTraceComponent registers that handler.
			model.loadFromProject(session.projectPath());
			mouseHandler.model = model;
			// The left side must be built first: createTraceComponent, reached from
			// createMainComponent, hands wiggleViewer to traceViewer, and createSelectionPanel
			// creates the click and key handlers that updateView installs.
			this.setLeftComponent(createLeftComponent());
			this.setRightComponent(createMainComponent());
			// Overlays are loaded before updateView so that the first basemap drawing includes
			// them.
			loadOverlays();
			updateView();		
		}
		catch(Exception ex) 
		{  
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * A read error is reported to ExceptionMonitor and not thrown, so the caller gets no failure
	 * signal.
	 */
	public void loadModel(String fileName)
	{
		try
		{
			model.readFile(fileName);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * A write error is reported to ExceptionMonitor and not thrown, so the caller gets no failure
	 * signal.
	 */
	public void saveModel(String fileName)
	{
		try
		{
			model.writeFile(fileName);
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * Writes this panel's model into the project and makes the session's shared model reload from
	 * it, so the two stay in step through the project files.
	 */
	public void refreshModel()
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			model.saveToProject(session.projectPath());
			session.getModel().loadFromProject(session.projectPath());
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * Builds the basemap tab: the gather-type radio buttons, the bin-size choice, the map and the
	 * run button.
	 */
	protected JComponent createSelectionPanel()
	{
		try
		{
			SparseCmpGatherManager gathers = RefractionSession.getInstance().getSparseCmpGatherManager();
			LinearLayoutWidget layout = new LinearLayoutWidget(Direction.Vertical, 0, null);
			LinearLayoutWidget buttonLayout = layout.createVertical(3, strings[9], 0);
			buttonLayout.addComponent(cmpRadio, 0);
			buttonLayout.addComponent(binRadio, 0);
			buttonLayout.addComponent(shotRadio, 0);
			// CMP picking needs a valid sparse gather manager and a 3D session; otherwise the CMP
			// button is disabled and shot mode becomes the default.
			boolean canPickCMPs = (gathers.valid()  &&  RefractionSession.getInstance().is3D());
			cmpRadio.setEnabled(canPickCMPs);
			if (canPickCMPs)
				cmpRadio.setSelected(true);
			else
				shotRadio.setSelected(true);

			cmpRadio.addActionListener(this);
			binRadio.addActionListener(this);
			shotRadio.addActionListener(this);
			radioGroup.add(cmpRadio);
			radioGroup.add(binRadio);
			radioGroup.add(shotRadio);

			LinearLayoutWidget sessionLayout = layout.createLinearLayoutWidget(Direction.Horizontal, 0, strings[21], 0);

			// The first entry is fixed. Each loop then adds ten sized entries with count = 2i+1,
			// so i=1 gives 3 and i=10 gives 21; the 3D pattern receives the count twice, the 2D
			// pattern once.
			binChoice.addItem(strings[32]);

			if (RefractionSession.getInstance().is3D())
			{
				for(int i=1; i<11; i++)
				{
					int count = 2*i + 1;
					String name = String.format(strings[44], count, count);
					binChoice.addItem(name);
				}
			}
			else
			{
				for(int i=1; i<11; i++)
				{
					int count = 2*i+1;
					String name = String.format(strings[15], count);
					binChoice.addItem(name);
				}
			}

			// Selects the first sized entry, count 3. updateSelection passes the selected index as
			// the bin ID, so index k of 1 or more corresponds to count 2k+1.
			binChoice.setSelectedIndex(1);
			sessionLayout.addComponent(binChoice, 10);
			layout.createLabel(strings[10], 2, 0);
			layout.createLabel(strings[37], 2, 0);
			mapPanel.setAxesVisible(false, false);
			mapPanel.setControlsVisible(false);
 			layout.addComponent(mapPanel, 10);

			LinearLayoutWidget bottomLayout = layout.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
			runButton = bottomLayout.createButton(strings[43], this, 0);
			bottomLayout.addStretch(10);

			// The handlers are only created and given this panel as their listener here;
			// updateView attaches them to the canvas.
			clickHandler = new ClickEventHandler(1);
			clickHandler.addListener(this);
			dragHandler = new KeyEventHandler();			
			dragHandler.addListener(this);

			return (JComponent)layout;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}


	/**
	 * Builds the left tab set. wiggleViewer is created here, and createTraceComponent later gives
	 * it to the trace viewer.
	 */
	protected JComponent createLeftComponent()
	{
		try 
		{
			sequenceView = new SequenceEditorWidget(strings[23], SequenceType.Interactive);
			sequenceWorker = sequenceView.getSequence();
			sequenceWorker.addListener(this);
			wiggleViewer = new EnsembleSettingsWidget(null);
			wiggleViewer.setColorFlags(false, true);
			wiggleViewer.setOptionFlag(true);
			wiggleViewer.selectSecondRadio();
			TabbedPanelWidget panel = new TabbedPanelWidget();
			panel.addTab(ButtonDirection.Basemap, createSelectionPanel(), strings[46]);
			panel.addTab(ButtonDirection.Sequence, sequenceView, strings[0]);
			panel.addTab(ButtonDirection.Wiggle, wiggleViewer, strings[47]);
			return (JComponent)panel;
		}
		catch(Exception ex) 
		{  
			ExceptionMonitor.add(ex);
			return null;
		}
	}


	protected JComponent createMainComponent()
	{	
		try 
		{			
			// Trace & limit viewer
			JSplitPane topPane= new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			// The interactive layout puts the trace view inside a further split with the side
			// panel; otherwise the trace view goes in directly.
			if (interactive)
				topPane.setLeftComponent(createSideComponent());
			else
				topPane.setLeftComponent(createTraceComponent());
			
			topPane.setRightComponent(createLimitsComponent());
			topPane.setOneTouchExpandable(true);
			// A resize weight of 1 gives all extra width to the trace side, so the limits panel
			// keeps its size.
			topPane.setResizeWeight(1);

			// Does the tab pane
			JTabbedPane tabPane = (JTabbedPane) this.tabPane;
			tabPane.addTab(strings[34], topPane);
			tabPane.addTab(strings[14], new RefractionGridView(model, RefractionGridView.Quantity.Velocity));
			tabPane.addTab(strings[48], new RefractionGridView(model, RefractionGridView.Quantity.Time));
			return tabPane;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}

	}

	/**
	 * Builds the interactive trace area: the trace view on the left, and on the right the inline,
	 * crossline and offset fields with an apply button above tabs for the second map, info and
	 * options.
	 */
	protected JComponent createSideComponent()
	{
		try
		{
			JSplitPane topPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			topPane.setLeftComponent(createTraceComponent());
			LinearLayoutWidget sideLayout = new LinearLayoutWidget(Direction.Vertical, 3, null);

			// Line textfields
			LinearLayoutWidget linesLayout = sideLayout.createHorizontal(0, null, 0);
			// count numbers the grid rows 0, 1 and 2 for the three label and field pairs.
			GridLayoutWidget gridWidget = linesLayout.createGridLayoutWidget(0, 5);
			int count = 0;
			gridWidget.addSimple(count++, new JLabel(strings[3]), inlineField);
			gridWidget.addSimple(count++, new JLabel(strings[30]), crosslineField);
			gridWidget.addSimple(count++, new JLabel(strings[24]), offsetField);
				
			// Apply button
			LinearLayoutWidget layoutWidget = linesLayout.createVertical(0, null, 5);
			applyButton = layoutWidget.createButton(strings [40], this, 0);
			layoutWidget.addStretch(10);

			// Tab panel
			JTabbedPane tabPane = new JTabbedPane();
			infoPanel = new TableWidget();
			optionsPanel = new TableWidget();
			tabPane.addTab(strings[29], secondMapPanel);
			tabPane.addTab(strings[17], infoPanel);
			tabPane.addTab(strings[4], optionsPanel);
			sideLayout.addComponent(tabPane, 10);
			
			// Does final assembly
			topPane.setRightComponent(sideLayout);
			return topPane;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * The slider row is built first because it creates modeSelector and velocitySlider, which
	 * updateModelFromControls and applyMoveout read.
	 */
	protected JComponent createTraceComponent()
	{
		try 
		{
			LinearLayoutWidget viewLayout = new LinearLayoutWidget(Direction.Vertical, 3, null);
			viewLayout.addComponent(createSliderRow(), 0);

			traceViewer = new EnsembleGraphView(1);
			traceViewer.setSpacingMode(SpacingMode.TraceHeader);
			traceViewer.setSpacingHeader(strings[18], strings[27]);
			traceViewer.setSettingsWidget(wiggleViewer);
			viewLayout.addComponent(traceViewer, 10);

			// The viewer is initialized before the path recorder is attached to it as an event
			// handler.
			traceViewer.initialize();
			traceViewer.addEventHandler(0, mouseHandler);
			mouseHandler.finished = true;
			mouseHandler.addListener(this);
			return (JComponent)viewLayout;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}


	protected JComponent createSliderRow()
	{
		try 
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(Direction.Horizontal, 0, null);
			
			// The order of the four choices sets the index that updateModelFromControls and
			// applyMoveout test: 0 applies no moveout, 1 linear moveout, 2 model moveout.
			modeSelector = new RadioButtonGroupWidget(Direction.Vertical, strings[2], strings[20], strings[13], strings[7]);
			modeSelector.getListeners().addListener(this);
			layout.addComponent(modeSelector, 2);

			velocitySlider = new SliderWidget(this, null, strings[35], 0, 3000.0, 1000.0, 22000.0);
			layout.addComponent(velocitySlider, 3);
			if (!interactive)
				layout.addStretch(4);
			// Brings the model into line with the controls' starting state before any event
			// arrives.
			updateModelFromControls();
			return (JComponent)layout;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Builds the two range inputs; their change events reach handleGenericObjectListener, which
	 * sets the trace range and the time range on the viewer.
	 */
	protected JComponent createLimitsComponent()
	{
		try
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(Direction.Vertical, 3, null);
			primaryPanel = new RangeInputWidget(strings[1], strings[16]);
			primaryPanel.getChangeListener().addListener(this);
			secondaryPanel = new RangeInputWidget(strings[33], strings[8]);
			secondaryPanel.getChangeListener().addListener(this);
			layout.addComponent(primaryPanel, 0);
			layout.addComponent(secondaryPanel, 0);
			layout.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(layout, -1, null, true);
			return (JComponent)layout;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}


	/**
	 * Index 0 leaves both time flags false, 1 sets only addDirectTime and 2 sets only
	 * addRefractionTime; the slider value becomes the model velocity.
	 */
	protected void updateModelFromControls()
	{
		try
		{
			model.addDirectTime = modeSelector.getSelectedIndex() == 1;
			model.addRefractionTime = modeSelector.getSelectedIndex() == 2;
			model.velocity = velocitySlider.getDoubleValue();
		}
		catch(Exception ex)
		{  
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			// Only the velocity slider is handled here. Passing false refreshes the trace view
			// without resetting it.
			if (source == velocitySlider)
			{   
				updateModelFromControls();
				this.updateEnsemble(false);
			}
		}
		catch(Exception ex) 
		{  
			ExceptionMonitor.add(ex);
		}
	}

	protected void loadOverlays()
	{
		try
		{
			firstOverlay = RefractionUtils.createPointLayer(strings[38]);
			secondOverlay = RefractionUtils.createPointLayer(strings[25]);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Rebuilds the basemap from scratch each call: the layers are cleared first, so repeated calls
	 * never stack duplicate overlays or handlers.
	 */
	protected void updateView()
	{
		try
		{
			PlotCanvas canvas = mapPanel.getCanvas();
			canvas.clearLayers();
			canvas.redraw();

			if (this.firstOverlay != null)
				canvas.addLayer(firstOverlay, -9999);

			if (secondOverlay != null)
				canvas.addLayer(secondOverlay, -9999);

			// The model is always added, using its Map layer ordinal; the two overlays are added
			// only if they loaded.
			canvas.addLayer(model, RefractionModel.Layer.Map.ordinal());
			
			// The CMP gather layer is shown only in CMP mode and only when the manager holds
			// gathers.
			if (cmpRadio != null  &&  cmpRadio.isSelected())
			{
				SparseCmpGatherManager gathers = RefractionSession.getInstance().getSparseCmpGatherManager();
				if (gathers.size() > 0)
				{
					SparseCmpPaintable gatherLayer = new SparseCmpPaintable(gathers);
					canvas.addLayer(gatherLayer, -9999);
				}
			}

			// Switches the view to basemap mode and resets it, then reinstalls the click and key
			// handlers after clearing the old ones.
			canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
			canvas.resetView();
			canvas.redraw();
			canvas.clearHandlers();
			canvas.addHandler(clickHandler);
			canvas.addHandler(dragHandler);
		}
		catch(Exception ex)
		{  
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == applyButton)
				onApplyClicked();	
			else if (e.getSource() == runButton)
			{
				// Run starts over: the model is reset, the source traces are cleared, the trace
				// view is rebuilt with a full reset and the basemap is redrawn.
				model.reset();
				sourceEnsemble.clearTraces(true);
				updateEnsemble(true);
				updateView();
			}
			else if (e.getSource() == cmpRadio  ||  e.getSource() == shotRadio  ||  e.getSource() == binRadio)
				updateView();
		}
		catch(Exception ex) 
		{  
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reset removes the viewer's paintables, so the model's Branch layer is added again after it,
	 * before the refresh.
	 */
	public void updateTraceView()
	{
		try 
		{	
			traceViewer.setEnsemble(0, outputEnsemble);
			traceViewer.setAxisRanges(0, true, 0, 0, true, 0, 0);
			traceViewer.reset();
			traceViewer.addPaintable(0, model, RefractionModel.Layer.Branch.ordinal());
			traceViewer.refresh();
		}		
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}


	/**
	 * With true, the trace view is reset and rebuilt through updateTraceView; with false, the
	 * current view is only refreshed. Each call rebuilds from sourceEnsemble rather than reusing
	 * outputEnsemble.
	 */
	protected void updateEnsemble(boolean recomputeTFStretch)
	{
		try 
		{
			if (sourceEnsemble != null)
			{
				sourceEnsemble.copyToOtherEnsemble(workingEnsemble);
				outputEnsemble = sequenceWorker.work(workingEnsemble);
			}
			else
				outputEnsemble = null;

			// Moveout is applied after the sequence, so it acts on the processed output.
			applyMoveout();

			if (recomputeTFStretch)
				updateTraceView();
			else
				traceViewer.refresh();		
		}
		catch(Exception ex) 
		{  
			ExceptionMonitor.add(ex);
		}
	}

	protected void applyMoveout()
	{
		try
		{
			// Header indices are looked up only when a moveout mode is active and there is output
			// to shift.
			if (modeSelector.getSelectedIndex() == 0)
				return;

			if(outputEnsemble == null)
				return;
			
			int offsetIndex = outputEnsemble.dictionary().getEntryIndex(strings[31], strings[5]);
			int xSIndex = outputEnsemble.dictionary().getEntryIndex(strings[42], strings[41]);
			int ySIndex = outputEnsemble.dictionary().getEntryIndex(strings[42], strings[6]);
			int xRIndex = outputEnsemble.dictionary().getEntryIndex(strings[26], strings[36]);
			int yRIndex = outputEnsemble.dictionary().getEntryIndex(strings[26], strings[22]);

			// Linear moveout uses time = offset*1000/velocity; an offset of 1500 at velocity 3000
			// gives 500, and the first sample coordinate moves by -500.
			if (modeSelector.getSelectedIndex() == 1)
			{
				double velocity = velocitySlider.getDoubleValue();
				for(int i=0; i<outputEnsemble.traceCount(); i++)
				{
					FloatArrayWrapper data = outputEnsemble.trace(i).data();
					double rAbsolute = outputEnsemble.trace(i).header().getDouble(offsetIndex);
					float time = (float) (rAbsolute*1000.0/velocity);
					data.addShiftToFirstSampleCoord(0.0f - time);
				}
			}
			else if (modeSelector.getSelectedIndex() == 2)
			{
				for(int i=0; i<outputEnsemble.traceCount(); i++)
				{
					EnsembleTrace trace = outputEnsemble.trace(i);
					FloatArrayWrapper data = trace.data();
					double rAbsolute = trace.header().getDouble(offsetIndex);
					
					double xs = trace.header().getDouble(xSIndex);
					double ys = trace.header().getDouble(ySIndex);
					double xr = trace.header().getDouble(xRIndex);
					double yr = trace.header().getDouble(yRIndex);
					double xc = 0.5f * (xs + xr);
					double yc = 0.5f * (ys + yr);
	
					float time = model.getTime(xc, yc, (float) rAbsolute, true);
					data.addShiftToFirstSampleCoord(0.0f - time);
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
	}

	public void onApplyClicked()
	{

	}

	/**
	 * Dispatches widget events by source; each branch re-runs only as much of the chain as its
	 * change needs.
	 */
	@Override
	public void handleGenericObjectListener(Object source, Object value)
	{
		try
		{
			if (source == modeSelector)
			{
				updateModelFromControls();
				updateEnsemble(true);
			}
			else if (source == mouseHandler)
			{
				// A finished path replaces the model's path, is recomputed, and the traces are
				// refreshed without resetting the axes.
				model.setPath(mouseHandler.savedCount, mouseHandler.snapX, mouseHandler.snapY);
				model.compute();
				updateEnsemble(false);
				this.onApplyClicked();
			}
			else if (source == secondaryPanel)
				this.traceViewer.setTimeRange(secondaryPanel.isRangeEnabled(), secondaryPanel.getMin(), secondaryPanel.getMax());
			else if (source == primaryPanel)
				this.traceViewer.setTraceRange(primaryPanel.isRangeEnabled(), primaryPanel.getMin(), primaryPanel.getMax());
			else if (source == sequenceWorker)
			{   
				// Sequence notifications rebuild the output only when the worker's change flag is
				// set.
				if (sequenceWorker.changeFlags.changed)
					updateEnsemble(false);
			}
			else if (source == dragHandler)
			{
				// Pressing R on the basemap removes the model entry at the pointer's world
				// position. If no selection remains, the traces are cleared and the view is reset.
				if (dragHandler.keyCode == KeyEvent.VK_R)
				{
					model.removeAt(dragHandler.worldX, dragHandler.worldY);
					updateView();
					mapPanel.getCanvas().repaint();

					if (model.selection == null)
					{
						sourceEnsemble.clearTraces(false);
						updateEnsemble(true);
					}
				}
			}
			else if (source == clickHandler)
				updateSelection();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * The selected radio button decides how the click becomes a gather; after loading, the trace
	 * view is fully reset and the basemap redrawn.
	 */
	public void updateSelection()
	{
		try
		{
			pickX = clickHandler.worldX;
			pickY = clickHandler.worldY;	
			
			if (binRadio.isSelected())
			{
				// Bin mode snaps the pick to the nearest model selection, then loads the bin
				// gather around it.
				model.selectNearest(clickHandler.pixelX, clickHandler.pixelY, pickX, pickY);
				model.compute();
				pickX = model.selection.x;
				pickY = model.selection.y;	

				if (RefractionSession.getInstance().is3D())
				{
					Grid3D_Conversion grid = RefractionSession.getInstance().getGrid3D();
					// The grid converts the world position to inline and crossline numbers, which
					// name the 3D bin together with the chosen bin ID.
					grid.setWorldLocation(pickX, pickY);
					int binID = binChoice.getSelectedIndex();
					sourceEnsemble.clearTraces(false);
					RefractionSession.getInstance().ensemble_Bin3D(sourceEnsemble, grid.inlineNumber, grid.crosslineNumber, binID, true);
				}
				else
				{
					// Inside this branch, model names the session's VelocityModel, not the
					// refraction model field; it supplies the nearest 2D bin index.
					VelocityModel model = RefractionSession.getInstance().getVelocityModel();
					int binIndex = model.nearestBin(pickX, pickY);
					int binID = binChoice.getSelectedIndex();
					sourceEnsemble.clearTraces(false);
					RefractionSession.getInstance().ensemble_Bin2D(sourceEnsemble, binIndex, binID, true);
				}
			}

			if (cmpRadio.isSelected())
			{
				SparseCmpGatherManager gathers = RefractionSession.getInstance().getSparseCmpGatherManager();
				// CMP mode uses the raw click position; the model selection is then placed at the
				// chosen CMP's coordinates.
				gathers.selectNearestCMP(clickHandler.worldX, clickHandler.worldY, sourceEnsemble);
				RefractionSession.getInstance().updateEnsemble(sourceEnsemble, true, true);
				RefractionSession.getInstance().prepareEnsemble(sourceEnsemble);
				model.setSelection(gathers.currentCmpX, gathers.currentCmpY, 100.0);
			}

			if (shotRadio.isSelected())  
			{
				// Shot mode snaps the pick to the nearest model selection, then loads the shot
				// whose table row lies nearest that point.
				model.selectNearest(clickHandler.pixelX, clickHandler.pixelY, pickX, pickY);
				model.compute();
				pickX = model.selection.x;
				pickY = model.selection.y;	
				sourceEnsemble.clearTraces(true);
				RefractionSession.getInstance().shotTable().selectNearestSpatialPoint(pickX, pickY);
				int shotIndex = RefractionSession.getInstance().shotTable().nearestRow;
				RefractionSession.getInstance().ensemble_Shot(sourceEnsemble, shotIndex, true);
				RefractionSession.getInstance().prepareEnsemble(sourceEnsemble);
			}

			updateEnsemble(true);
			PlotCanvas plot = mapPanel.getCanvas();
			plot.redraw();
			plot.repaint();
		}
		catch(Exception ex) 
		{  
			ExceptionMonitor.add(ex);
		}
	}

	protected void rebuildModel()
	{
		try
		{
			if (!model.hasSaved)
				return;

			if (model.selection.result == null)
			{
				model.setPath(model.savedX.length, model.savedX, model.savedY);
				model.compute();
			} 
		}
		catch(Exception ex) 
		{ 
			ExceptionMonitor.add(ex);
		}

	}

}
