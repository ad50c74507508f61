package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TomographyScanner;
import com.BrasaLin.Data.TraceTable.TraceExportScanner;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.VelocityModel;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveModelLayer;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.RangeInputWidget;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.GridLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.Paintables.ReferenceLineLayer;
import com.BrasaLin.Windows.Java2D.Paintables.SampleGrid;
import com.BrasaLin.Windows.Java2D.Paintables.TracePlotLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PathRecorder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The control panel for the REFRACTION module.  This object stores several
 * REFRACTION sub-panels inside a tab control.
 */
public class RefractionPanel extends JSplitPane implements GenericObjectListener.Listener, IParameterWidgetListener, ActionListener, ITraceTableScannerMonitor
{
	protected MapPanel mapView = new MapPanel(false);
	protected MapPanel traceView = new MapPanel(false);
	
	protected RangeInputWidget sourcePicker;
	protected RangeInputWidget receiverPicker;

	protected JButton actionButton;
	
	protected JTabbedPane tabs = new JTabbedPane();
	
	public RefractionPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		velocityField = new JTextField(strings[3]);
		gridSpacingField = new JTextField(strings[22]);
		computeProgress = new JProgressBar();
		tomographyRadio = new JRadioButton(strings[2]);
		sectionRadio = new JRadioButton(strings[12]);
		rayRadio = new JRadioButton(strings[14]);
		this.selectedColumn = "";
		this.ensemble = new Ensemble();
		this.traceLayer = new TracePlotLayer();
		this.referenceLayer = new ReferenceLineLayer();
		this.pointCollector = new PathRecorder();
		this.refractionModel = new RefractionModel();
		this.sectionView = new MapPanel(false);
		
		try 
		{	
			RefractionSession session = RefractionSession.getInstance();

			this.refractionModel.loadFromProject(session.projectPath());
			
			this.selectedColumn = strings[44];
			
			setRightComponent(createRightPanel());
			setLeftComponent(createLeftPanel());
			loadOverlays();
			redrawMap();
		} 
		catch (Exception err) 
		{
			ExceptionMonitor.add(err);
		}
	}
	
	/**
	 * Creates a component that controls the tab view.
	 * @return A JComponent with knowledge of this.tabs
	 */
	protected JComponent createRightPanel()
	{
		try
		{
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			split.setLeftComponent(createTabs());
			split.setRightComponent(createRangeControls());
			split.setOneTouchExpandable(true);
			return split;
		}
		catch (Exception err) 
		{
			ExceptionMonitor.add(err);
			return null;
		}
	}
	
	protected JComponent createRangeControls()
	{
		try
		{
			LinearLayoutWidget total = LinearLayoutWidget.vert(0, null);
			
			LinearLayoutWidget layout = total.createHorizontal(0, null, 0);
			rangeStartPicker = new RangeInputWidget(strings[7], strings[30]);
			rangeStartPicker.getChangeListener().addListener(this);
			layout.addComponent(rangeStartPicker, 2);
			
			rangeEndPicker = new RangeInputWidget(strings[52], strings[23]);
			rangeEndPicker.getChangeListener().addListener(this);
			layout.addComponent(rangeEndPicker, 2);
			
			sectionView.setGridVisible(false);
			total.addComponent(sectionView, 10);
			
			return total;
		}
		catch (Exception err) 
		{
			ExceptionMonitor.add(err);
			return null;
		}
	}
	
	protected JComponent createTabs()
	{
		try
		{
			LinearLayoutWidget total = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			LinearLayoutWidget layout = total.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			this.sourcePicker = new RangeInputWidget(strings[5], strings[36]);
			sourcePicker.getChangeListener().addListener(this);

			this.receiverPicker = new RangeInputWidget(strings[34], strings[49]);
			receiverPicker.getChangeListener().addListener(this);
			
			layout.addComponent(sourcePicker, 0);
			layout.addComponent(receiverPicker, 0);
			
			LinearLayoutWidget modelDisplay = layout.createVertical(0, strings[10], 0);
			modelDisplay.addComponent(branchCheckBox, 0);
			modelDisplay.addHorzPair(new JLabel(strings[46]), 0, this.lengthField, 10);
			modelDisplay.addStretch(10);
			branchCheckBox.addActionListener(this);
			lengthField.addActionListener(this);
			
			LinearLayoutWidget dataExport = layout.createVertical(0, strings[40], 0);
			exportButton = dataExport.createButton(strings[11], this, 0);
			traceColumnCombo = this.createColumnCombo();
			dataExport.addHorzPair(new JLabel(strings[41]), 0, traceColumnCombo, 10);
			dataExport.addComponent(exportProgress, 0);
			exportProgress.setMaximum(1000);
			exportProgress.setMinimum(0);
			dataExport.addStretch(10);
			
			layout.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			
			this.traceView.setStatusVisible(true, true);
			this.traceView.setGridVisible(false);
			this.pointCollector.addListener(this);
			this.pointCollector.broadcastOnMove = true;
			total.addComponent(traceView, 10);
			
			this.tabs.addTab(strings[51], total);
			this.tabs.addTab(strings[0], new ModelPlotPanel(this.refractionModel, ModelPlotPanel.Axis.Velocity));
			this.tabs.addTab(strings[50], new ModelPlotPanel(this.refractionModel, ModelPlotPanel.Axis.Time));
			
			return this.tabs;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			return null;
		}
	}
	

	protected JProgressBar exportProgress = new JProgressBar();
	
	protected JProgressBar activeProgress;
	
	/**
	 * Creates a component that controls the total REFRACTION module.
	 * @return A JComponent with knowledge of this.mapView
	 */
	protected JComponent createLeftPanel()
	{
		try
		{
			JSplitPane panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			panel.setMinimumSize(new Dimension(300, 300));
			panel.setPreferredSize(new Dimension(300, 300));
			panel.setTopComponent(createControlPanel());
			panel.setBottomComponent(createMapPanel());
			return panel;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			return null;
		}
	}

	/**
	 * Creates a container for the mapView and other GUI data. 
	 * @return A JComponent holding this.mapView and its controls
	 */
	protected JComponent createMapPanel()
	{
		try
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			layout.createLabel(strings[6], 2, 0);
			layout.createLabel(strings[47], 2, 0);
			mapView.setStatusVisible(false, false);
			mapView.setGridVisible(false);
			layout.addComponent(mapView, 10);
			
			LinearLayoutWidget controls = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			this.actionButton = controls.createButton(strings[45], this, 0);
			controls.addStretch(10);
			
			this.pickHandler = new ClickEventHandler(1);
			
			this.pickHandler.addListener(this);
			this.keyHandler = new KeyEventHandler();
			this.keyHandler.addListener(this);
			
			return layout;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			return null;
		}
	}
	
	protected JComponent createEmptyPanel()
	{
		try
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			return layout;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			return null;
		}
	}
	
	protected ButtonGroup modeGroup = new ButtonGroup();
	
	protected GridLayoutWidget parameterGrid;
	
	protected LinearLayoutWidget velocityPanel;

	/**
	 * Creates a container with the various sub-panels a user can interact with.
	 * @return A JComponent knowledgeable about the various control panels
	 */
	protected JComponent createControlPanel()
	{
		final String[] r = PathSelectWidget.Module.labels();
		
		try
		{
			LinearLayoutWidget total = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			LinearLayoutWidget layout2 = total.createVertical(3, strings[19], 0);
			{
				
				{
					layout2.addComponent(tomographyRadio, 0);
					layout2.addComponent(sectionRadio, 0);
					layout2.addComponent(rayRadio, 0);
					getTomographyLayer().load();
					boolean canUseTomography = RefractionSession.getInstance().is3D() 
							&& getTomographyLayer().hasCells();
					tomographyRadio.setEnabled( canUseTomography );
					tomographyRadio.setSelected( canUseTomography );
					rayRadio.setSelected( ! tomographyRadio.isSelected() );
				}
				
				if(RefractionSession.getInstance().is3D())
				{
					velocityPanel = total.createVertical(0, strings[33], 0);
					
					{
						GridLayoutWidget layout3 = velocityPanel.createGridLayoutWidget(2 + 1, 0);
						
						layout3.addSimple(0, new JLabel(strings[20]), velocityField);
						layout3.addSimple(1, new JLabel(strings[1]), gridSpacingField);
					}
					this.computeButton = velocityPanel.createButton(strings[26], this, 0);
					this.saveButton = velocityPanel.createButton(strings[18], this, 0);
					velocityPanel.addComponent(this.computeProgress, 0);
					this.computeProgress.setMaximum(1000);
					this.computeProgress.setMinimum(0);
				}
				
				tomographyRadio.addActionListener(this);
				sectionRadio.addActionListener(this);
				rayRadio.addActionListener(this);
				this.modeGroup.add(tomographyRadio);
				this.modeGroup.add(sectionRadio);
				this.modeGroup.add(rayRadio);

				if( RefractionSession.getInstance().is3D() )
				{
					this.parameterGrid = total.createGridLayoutWidget(0, strings[15], 0);
					if(r == null)
					{
						this.parameterGrid = total.createGridLayoutWidget(0, 0);
					}
				}
				else
				{
					this.parameterGrid = total.createGridLayoutWidget(0, 0);
				}
				
				this.smoothingCombo.addItem(strings[29]);
				smoothing:
				{
					if(RefractionSession.getInstance().is3D())
					{
						for(int i=1; i<11; i++)
						{
							int t = 2*i+1;
							this.smoothingCombo.addItem(String.format(strings[37], t, t));
							if(r == null) break smoothing;
						}
					}
					else
					{
						for(int i=1; i<11; i++)
						{
							int t = 2*i+1;
							this.smoothingCombo.addItem(String.format(strings[32], t));
							if(r == null) break smoothing;
						}
					}
					this.smoothingCombo.setSelectedIndex(2);
					
					this.columnCombo = createColumnCombo();
					this.parameterGrid.addSimple(0, new JLabel(strings[25]), smoothingCombo);
					this.parameterGrid.addSimple(1, new JLabel(strings[35]), columnCombo);
				}
			
				Tools_Widget.setEnabled(this.parameterGrid, ! tomographyRadio.isSelected(), true);
				total.addStretch(10);
			}
			Tools_FontChanger.changeSizeOfFont(total, -2, null, true);
			
			return total;
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
			return null;
		}
	}
	
	protected JCheckBox branchCheckBox = new JCheckBox(strings[42]);
	protected JTextField lengthField = new JTextField(strings[48]);
	protected JButton exportButton;

	protected ComboStringListWrapper traceColumnCombo;
	
	protected ComboStringListWrapper createColumnCombo()
	{
		try
		{
			ComboStringListWrapper wrapper = new ComboStringListWrapper(strings[28]);
			ITraceTable table = RefractionSession.getInstance().getTraceData().traceTable();
			ArrayList<String> nameValues = table.columns(strings[38]);
			wrapper.setStringArray(nameValues);
			wrapper.listener().addListener(this);
			return wrapper;
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
			return null;
		}
	}
	

	protected JComboBox<String> smoothingCombo = new JComboBox<String>();
	protected ComboStringListWrapper columnCombo;

	
	protected PointLayer gridOverlay = null;
	protected PointLayer labelOverlay = null;

	/**
	 * Loads all graphics that need to be drawn in the case of a basemap.
	 */
	protected void loadOverlays()
	{
		try
		{
			this.gridOverlay = RefractionUtils.createPointLayer(strings[21]);
			this.labelOverlay = RefractionUtils.createPointLayer(strings[4]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected ClickEventHandler pickHandler;
	protected KeyEventHandler keyHandler;
	protected String selectedColumn;

	protected Ensemble ensemble;
	protected TracePlotLayer traceLayer;
	protected ReferenceLineLayer referenceLayer;
	protected PathRecorder pointCollector;
	protected RefractionModel refractionModel;
	protected double lastX;
	protected double lastY;
	
	protected RangeInputWidget rangeEndPicker;
	protected RangeInputWidget rangeStartPicker;
	
	protected MapPanel sectionView;

	private static final String[] strings;
	
	
	// Decodes the string table.
	static
	{
		String[] decoded = new String[53];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0012';
		int position = -1;
		chunks: while (true)
		{
			if (dataLength == 0) { strings = decoded; break; }
			int key = 104;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (stage)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								strings = decoded;
								break chunks;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue chunks;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0005';
								position = -1;
								break;
						}
						key = 5;
						position++;
						chunk = data.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 120;
							break;
						case 1:
							mask = 77;
							break;
						case 2:
							mask = 56;
							break;
						case 3:
							mask = 97;
							break;
						case 4:
							mask = 115;
							break;
						case 5:
							mask = 83;
							break;
						default:
							mask = 116;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	/**
	 * Returns the session's tomography layer.
	 */
	protected SampleGrid getTomographyLayer()
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			return session.tomographyLayer();
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
			return null;
		}
	}
	
	public void setSourceName(String name)
	{
		try
		{
			this.refractionModel.writeFile(name);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setReceiverName(String name)
	{
		try
		{
			this.refractionModel.readFile(name);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void refreshModel()
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			refractionModel.saveToProject(session.projectPath());
			session.getModel().loadFromProject(session.projectPath());
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected DatabaseConnection getDatabase()
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			return session.getDatabase();
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
			return null;
		}
	}
	
	/**
	 * Clears the current tomography results from this.getTomographyLayer() and 
	 * updates the sub-panel GUIs.
	 */
	protected void clearResults()
	{
		try
		{
			SampleGrid layer = getTomographyLayer();
			
			layer.clear();
			this.tomographyRadio.setEnabled(false);
			this.tomographyRadio.setSelected(false);
			
			Tools_Widget.setEnabled(this.parameterGrid, ! this.tomographyRadio.isSelected(), true);
			this.rayRadio.setSelected(true);
			redrawMap();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public void setPercentDone(double percentDone)
	{
		try
		{
			if(this.activeProgress != null)
			{
				System.out.println(strings[17] + percentDone);
				this.activeProgress.setValue((int)(10 * percentDone));
				this.activeProgress.paintImmediately(0,0,777,33);
			}
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	
	@Override
	public void setMessage(String newMessage)
	{
		
	}
	
	/**
	 * Runs the trace export logic. 
	 */
	protected void exportTraces()
	{
		try
		{
			if(this.refractionModel.pointCount(true) < 1)
			{
				JOptionPane.showMessageDialog(null, strings[39], "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			String exportColumn = this.traceColumnCombo.getSelectedString();
			
			String message = strings[31] + exportColumn + strings[27];
			int i = JOptionPane.showConfirmDialog(null, message, "", JOptionPane.YES_NO_OPTION);
			if (i != JOptionPane.YES_OPTION)
			{
				return;
			}
			
			this.activeProgress = this.exportProgress;
			
			double maxOffset = Tools_Widget.extractDouble(this.lengthField, 40.0, 5.0, 2000.0);
			
			TraceExportScanner builder = new TraceExportScanner(exportColumn, (float)maxOffset, this.refractionModel);
			
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable table = session.getTraceData().traceTable();
			
			builder.scan(table, this);
			
			this.activeProgress = null;
			this.exportProgress.setValue(0);
			
			JOptionPane.showMessageDialog(null, strings[43], "", JOptionPane.INFORMATION_MESSAGE);
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}
	
	/**
	 * Runs the tomography logic. 
	 */
	protected void runTomography()
	{
		try
		{
			clearResults();
			this.getTomographyLayer().clear();
			this.tomographyRadio.setEnabled(false);
			this.tomographyRadio.setSelected(false);
			SampleGrid layer = this.getTomographyLayer();
			
			double averageVelocity = Tools_Widget.extractDouble(velocityField, 5000.0, 1.0, 20000.0);
			double gridSpacing = Tools_Widget.extractDouble(gridSpacingField, 300.0, 1.0, 10000.0);
			layer.buildGrid(averageVelocity, gridSpacing);
			
			this.activeProgress = this.computeProgress;
			
			TomographyScanner builder = new TomographyScanner(layer);
			
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable table = session.getTraceData().traceTable();
			
			builder.scan(table, this);
			
			layer.freezeCells();
			layer.save();

			this.activeProgress = null;
			
			this.tomographyRadio.setEnabled(layer.hasCells());
			this.tomographyRadio.setSelected(layer.hasCells());
			
			Tools_Widget.setEnabled(this.parameterGrid, ! this.tomographyRadio.isSelected(), true);
			redrawMap();
			this.computeProgress.setValue(0);
			
			this.ensemble.clearTraces(false);
			this.redrawTraces();
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}
	
	
	/**
	 * Handles all button events.
	 * @param e An action event that carries data about some button object
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		try
		{
		if (e.getSource() == this.branchCheckBox || e.getSource() == this.lengthField)
		{
			this.refractionModel.segmentLength = Tools_Widget.extractDouble(this.lengthField, 40.0, 5.0, 2000.0);
			this.refractionModel.branches = this.branchCheckBox.isSelected();
			this.traceView.getCanvas().redraw();
		}
		else if (e.getSource() == this.exportButton)
		{
			this.exportTraces();
		}
		else if (e.getSource() == this.computeButton)
		{
			this.runTomography();
		}
		else if(e.getSource() == this.tomographyRadio)
		{
			Tools_Widget.setEnabled(this.parameterGrid, ! this.tomographyRadio.isSelected(), true);
			this.redrawMap();
			if(this.tomographyRadio.isSelected())
			{
				this.refractionModel.reset();
				this.ensemble.clearTraces(false);
				this.redrawTraces();
			}
		}
		else if(e.getSource() == this.rayRadio || e.getSource() == this.sectionRadio)
		{
			Tools_Widget.setEnabled(this.parameterGrid, true, true);
			this.redrawMap();
		}
		else if(e.getSource() == this.actionButton)
		{
			this.refractionModel.reset();
	
			this.redrawTraces();
			this.redrawMap();
		}
		
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}
		
	public void handleParameterWidgetChanged(
			final Object parameterWidgetIWantsToBroadcastToThePlugin)
	{
	}
	
	/**
	 * Redraws the section view with the interactive model built from this.pointCollector.
	 */
	protected void redrawModel()
	{
		final String[] r = PathSelectWidget.Module.labels();
		
		try
		{
			model.reset();
			model.wedge = false;
			points:
			{
				for(int i=0; i<pointCollector.pointCount; i++)
				{
					model.addPoint(pointCollector.xPoints[i], pointCollector.yPoints[i]);
					if(r == null) { break points; }
				}
				model.addPoint( pointCollector.cursorX, pointCollector.cursorY);
				model.finish();
			}
	
			PlotCanvas canvas = sectionView.getCanvas();
			sectionView.setTitle(strings[8]);
			sectionView.setSubtitle(strings[13]);
			
			GridLayer bg = new GridLayer();
			bg.drawHorizontal = true;
			bg.drawVertical = true;
			
			canvas.clearLayers();
			canvas.addLayer(model, 2000);
			
			canvas.addLayer(bg, 2000);
			
			canvas.getViewTransform().setMode(ViewTransform.Mode.Inverted);
			canvas.redraw();
		}
		catch (Exception err) 
		{
			ExceptionMonitor.add(err);
		}
	}
	
	protected InteractiveModelLayer model = new InteractiveModelLayer();

	
	/**
	 * @param listenerKey The object in use to group broadcast messages.
	 */
	@Override
	public void handleGenericObjectListener(
			final Object listenerKey,
			final Object broadcastEventObject_DoesNothing)
	{
		try
		{
			if(listenerKey == this.pointCollector && this.pointCollector.mouseMoved)
			{
				this.redrawModel();
			}
			else if(listenerKey == this.pointCollector)
			{
				if(!this.pointCollector.mouseMoved)
				{
					this.refractionModel.setPath(this.pointCollector.savedCount, this.pointCollector.snapX, this.pointCollector.snapY);
					this.refractionModel.compute();
					this.redrawTraces();
				}
			}
			else if(listenerKey == this.rangeStartPicker)
			{
				sectionView.getCanvas().getViewTransform().setYRange(this.rangeStartPicker.isRangeEnabled(), this.rangeStartPicker.getMin(), this.rangeStartPicker.getMax());
				sectionView.getCanvas().redraw();
			}
			else if(listenerKey == this.rangeEndPicker)
			{
				sectionView.getCanvas().getViewTransform().setXRange(this.rangeEndPicker.isRangeEnabled(), this.rangeEndPicker.getMin(), this.rangeEndPicker.getMax());
				sectionView.getCanvas().redraw();
			}
			else if(listenerKey == this.columnCombo)
			{
				this.selectedColumn = this.columnCombo.getSelectedString();
				this.redrawTraces();
			}
			else if(listenerKey == this.keyHandler)
			{
				if(this.keyHandler.keyCode == 'R')
				{
					this.refractionModel.removeAt(this.keyHandler.worldX, this.keyHandler.worldY);
	
					this.redrawMap();
					this.mapView.getCanvas().repaint();
					
					if(this.refractionModel.selection == null)
					{
						this.ensemble.clearTraces(false);
						this.redrawTraces();
					}
				}
			}
			else if(listenerKey == this.pickHandler)
			{			
				onMapClick();
			}
			else if(listenerKey == this.sourcePicker
				|| listenerKey == this.receiverPicker)
			{
				this.redrawTraces();
			}
		}
		catch (Exception err) 
		{
			ExceptionMonitor.add(err);
		}
	}
	
	public void onMapClick()
	{
		final String[] r = PathSelectWidget.Module.labels();
		
		try
		{
			this.ensemble.clearTraces(false);
			this.lastX = this.pickHandler.worldX;
			this.lastY = this.pickHandler.worldY;
			
			picked:
			{
				if(this.rayRadio.isSelected())
				{
					this.refractionModel.selectNearest(
								this.pickHandler.pixelX, 
								this.pickHandler.pixelY, 
								this.lastX, this.lastY);
					this.refractionModel.compute();
		
					this.lastX = this.refractionModel.selection.x;
					this.lastY = this.refractionModel.selection.y;
					
					this.ensemble.clearTraces(true);
		
					RefractionSession session = RefractionSession.getInstance();
					session.shotTable().selectNearestSpatialPoint(this.lastX, this.lastY);
					int shotIndex = session.shotTable().nearestRow;
					
					session.ensemble_Shot(this.ensemble, shotIndex, false);
					if(r != null) break picked;
				}
				
				bins3D:
				{
					if(!RefractionSession.getInstance().is3D()) break bins3D;
					
					if(this.tomographyRadio.isSelected())
					{
						this.getTomographyLayer().addNearestTraces(this.ensemble, this.pickHandler.pixelX, this.pickHandler.pixelY);
							
						// Need to add the estimates to the model since we weren't "focused"
								
						this.refractionModel.selectNearest(this.getTomographyLayer().binX, this.getTomographyLayer().binY, this.getTomographyLayer().centerX, this.getTomographyLayer().centerY);
						this.refractionModel.compute();
						if(r != null) break picked;
					}
					
					this.refractionModel.selectNearest(
								this.pickHandler.pixelX, 
								this.pickHandler.pixelY, 
								this.lastX, this.lastY);
					this.refractionModel.compute();
					
					Grid3D_Conversion bin = RefractionSession.getInstance().getGrid3D();
					bin.setWorldLocation( this.pickHandler.worldX, this.pickHandler.worldY );
				
					int param = this.smoothingCombo.getSelectedIndex();
					RefractionSession.getInstance().ensemble_Bin3D(this.ensemble, bin.inlineNumber, bin.crosslineNumber, param, false);
					if(r != null) break picked;
				}
				
				this.refractionModel.selectNearest(
							this.pickHandler.pixelX, 
							this.pickHandler.pixelY, 
							this.lastX, this.lastY);
				this.refractionModel.compute();
				
				VelocityModel map = RefractionSession.getInstance().getVelocityModel();
				int binIndex = map.nearestBin(this.pickHandler.worldX, this.pickHandler.worldY);

				int param = this.smoothingCombo.getSelectedIndex();
				RefractionSession.getInstance().ensemble_Bin2D(this.ensemble, binIndex, param, false);
			}
			
			this.redrawTraces();
			PlotCanvas canvas = this.mapView.getCanvas();
			canvas.resetView();
			canvas.repaint();
		}
		catch (Exception err) 
		{
			ExceptionMonitor.add(err);
		}
	}
	
	protected void redrawTraces()
	{
		try
		{
			PlotCanvas canvas = traceView.getCanvas();
			
			canvas.clearLayers();
			canvas.resetView();
			if(this.ensemble.traceCount() < 1) 
				{
					canvas.redraw();
					return;
				}
			
			this.traceLayer.setEnsemble(this.ensemble);
			this.traceLayer.setAxisColumns(strings[16], strings[24]);
			this.traceLayer.setValueColumn(strings[9], this.selectedColumn);
			this.traceLayer.symbolSize = 5;
			this.traceLayer.color = Color.BLACK;
			this.traceLayer.symbol = Java2D_PointSymbol.Plus;
			this.traceLayer.filled = false;
			this.traceLayer.angle = 0;
			
			canvas.addLayer(this.traceLayer, -9999);
			
			this.referenceLayer.firstVisible = true;
			this.referenceLayer.firstStart = -200;
			this.referenceLayer.firstEnd = 0;
			
			this.referenceLayer.secondVisible = true;
			this.referenceLayer.secondStart = -100;
			this.referenceLayer.secondEnd = 0;
			
			canvas.addLayer(this.referenceLayer, -9999);
			
			{
				this.refractionModel.segmentLength = Tools_Widget.extractDouble(this.lengthField, 40.0, 5.0, 2000.0);
				this.refractionModel.branches = this.branchCheckBox.isSelected();
	
				canvas.addLayer(this.refractionModel, RefractionModel.Layer.Branch.ordinal());
				
				canvas.getViewTransform().setXRange(this.sourcePicker.isRangeEnabled(), this.sourcePicker.getMin(), this.sourcePicker.getMax());
				canvas.getViewTransform().setYRange(this.receiverPicker.isRangeEnabled(), this.receiverPicker.getMin(), this.receiverPicker.getMax());
				
				canvas.getViewTransform().setMode(ViewTransform.Mode.Inverted);
				
				canvas.redraw();
				canvas.resetView();
				
				canvas.clearHandlers();
				canvas.addHandler(pointCollector);
			}
		}
		catch(Exception i)
		{
			ExceptionMonitor.add(i);
		}
	}
	
	/**
	 * A standard map view of the refraction model.
	 */
	protected void redrawMap()
	{
		try
		{
			PlotCanvas canvas = this.mapView.getCanvas();
	
			canvas.clearLayers();
			canvas.resetView();
			if(this.gridOverlay != null) canvas.addLayer(this.gridOverlay, -9999);
	
			if(this.labelOverlay != null) canvas.addLayer(this.labelOverlay, -9999);
			
			if(this.tomographyRadio != null 
					&& this.getTomographyLayer() != null 
					&& this.tomographyRadio.isSelected() 
					&& this.getTomographyLayer().hasCells())
			{
				canvas.addLayer(this.getTomographyLayer(), -9999);
			}
			
			canvas.addLayer(this.refractionModel, RefractionModel.Layer.Map.ordinal());
			
			canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
			
			canvas.redraw();
			canvas.resetView();
			
			canvas.clearHandlers();
			canvas.addHandler(this.pickHandler);
			canvas.addHandler(this.keyHandler);
		}
		catch(Exception i)
		{
			ExceptionMonitor.add(i);
		}
	}
	
	protected JTextField velocityField;
	protected JTextField gridSpacingField;
	protected JProgressBar computeProgress;
	protected JButton computeButton;
	protected JButton saveButton;
	protected JRadioButton tomographyRadio;
	protected JRadioButton sectionRadio;
	protected JRadioButton rayRadio;
	
	protected void updateModelIfStale()
	{
		try
		{
			if( this.refractionModel.hasSaved )
			{
				if( this.refractionModel.selection.result == null )
				{
					refractionModel.setPath(
								refractionModel.savedX.length, 
								refractionModel.savedX, 
								refractionModel.savedY);
					refractionModel.compute();
				}
			}
		}
		catch (Exception err) 
		{
			ExceptionMonitor.add(err);
		}
	}

}
