/*
 * Presents a horizontal split view for computing delay times. The left side holds the
 * primary/secondary radios, a depth field, point-display controls and a map plot; the right side
 * holds a count selector, a run button and a table plot. When a drag on the map is released, 200
 * points are sampled along the selection's diagonal into an in-memory table, delay times are
 * computed for them, and the table plot shows the result. Map layers are rebuilt from scratch on
 * each redraw, with the selection outline added last, and each handler passes its own exceptions
 * to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.OverlaySettings;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.TablePlot.TablePlotPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * 
 * Delay Time context.
 * 
 */
public class RefractionContext extends JSplitPane
	implements FrameContent, GenericObjectListener.Listener, ActionListener,
			IParameterWidgetListener, ItemListener, ApplicationFrame
{
	// Decoded string table.
	private static final String[] STRINGS;

	/**
	 * Builds STRINGS from two encoded blocks. Each segment's characters are XORed with the block
	 * key combined with a mask picked by character index modulo 7, and the result is interned. The
	 * character right after a segment gives the next segment's length, and when the first block
	 * runs out the loop switches once to the second block's key and starting length.
	 */
	static
	{
		String[] decoded = new String[25];
		int count = 0;
		int[] masks = { 28, 96, 18, 28, 5, 81, 118 };
		String source = "";
		int sourceLength = source.length();
		int segmentLength = 4;
		int key = 68;
		int position = -1;
		boolean secondBlock = false;
		while (sourceLength > 0)
		{
			// Position starts at -1 and, after each segment, points at the inline length
			// character, so this increment steps onto the first character of the next segment.
			position++;
			char[] chars = source.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
			}
			decoded[count++] = new String(chars).intern();
			
			position += segmentLength;
			if (position < sourceLength)
			{
				// Next segment length is stored inline.
				segmentLength = source.charAt(position);
				continue;
			}
			
			// The second block's end stops the loop, so at most two blocks are read.
			if (secondBlock)
				break;
			
			// Continue with the second encoded block.
			secondBlock = true;
			source = "";
			sourceLength = source.length();
			segmentLength = 8;
			key = 104;
			position = -1;
		}
		STRINGS = decoded;
	}
	
	// GUI references.
	protected MapPanel plot;

	protected TablePlotPanel tablePlot = new TablePlotPanel();
	
	protected int initialIndex = 0;
	protected int altIndex = 1;
	protected JComboBox<String> timeCombo = new JComboBox<>();

	/**
	 * Result of the latest computeDelayTable, null until the first run; refreshPlot hands it to
	 * tablePlot.
	 */
	protected Table_Abstract table;
	protected JButton runButton;
	
	/**
	 * Outline of the last range selection, hidden until computeDelayTable first sets its bounds.
	 */
	protected OverlaySettings referenceLayer;
	
	protected JRadioButton pointRadio = new JRadioButton(STRINGS[7]);
	protected JRadioButton customRadio = new JRadioButton(STRINGS[1]);
	protected ButtonGroup modeGroup = new ButtonGroup();
	
	protected ComboStringListWrapper stringCombo = new ComboStringListWrapper();
	
	protected JButton reloadButton;
	protected JButton refreshButton;

	protected JRadioButton secondaryRadio = new JRadioButton(STRINGS[24]);
	protected JRadioButton primaryRadio = new JRadioButton(STRINGS[16]);
	protected ButtonGroup paramGroup = new ButtonGroup();
	
	protected JTextField valueField = new JTextField(STRINGS[14]);
	
	
	/**
	 * PointerState used for the click-selection.
	 */
	protected PointerState rangeHandler;
	
	/**
	 * And the point-click handler.
	 */
	protected ClickEventHandler clickHandler;
	
	
	/**
	 * Reported as this content's tab index; starts at 1 and changes only through setTabIndex.
	 */
	protected int unitSetting = 1;
	@Override
	public int getTabIndex()
	{
		return unitSetting;
	}
	@Override
	public void setTabIndex(int newSetting)
	{
		unitSetting = newSetting;
	}
	
	
	@Override
	public String getTitle()
	{
		return STRINGS[12];
	}
	@Override
	public String getSubtitle()
	{
		return STRINGS[15];
	}
	@Override
	public String getDescription()
	{
		return STRINGS[23];
	}
	@Override
	public boolean isClosable()
	{
		return false;
	}

	
	public RefractionContext()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		// Both panels must exist before redrawPlot, which reads plot and the mode radios.
		// referenceLayer must be created before the first redraw because every redraw adds it as a
		// layer.
		try
		{
			setLeftComponent(buildControlPanel());
			setRightComponent(buildRightPanel());
			
			reloadStringList();
			
			referenceLayer = new OverlaySettings();
			referenceLayer.visible = false;
			referenceLayer.color = Color.RED;
			referenceLayer.showLabels = false;
			
			redrawPlot();
			
			// The three columns set the count to 3 here, but refreshPlot below overwrites it with
			// one more than the selected combo index.
			int index = 0;
			tablePlot.setColumnName(index++, Pecos.getColNameDT(1));
			tablePlot.setColumnName(index++, Pecos.getColNameElev(0));
			tablePlot.setColumnName(index++, Pecos.getColNameVel(0));
			tablePlot.setCount(index);

			// Set up click handler.
			clickHandler = new ClickEventHandler();
			clickHandler.addListener(this);
			// rangeHandler reports drags and releases back through handleGenericObjectListener,
			// and it is registered on the canvas ahead of clickHandler.
			rangeHandler = new PointerState();
			rangeHandler.showSelection = false;
			rangeHandler.addListener(this);
			plot.getCanvas().addHandler(rangeHandler);
			plot.getCanvas().addHandler(clickHandler);
			plot.getCanvas().enableEventHandlers();

			// The first refresh runs with table still null, since no selection has been made yet.
			refreshPlot();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	protected JComponent buildControlPanel()
	{
		try
		{
			LinearLayoutWidget content = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			double sMinLocal = 1200.0;
			double sMaxLocal = 10000.0;
			if (!RefractionSession.getInstance().units_feet())
			{
				sMinLocal = 360.0;
				sMaxLocal = 3000.0;
			}
			
			GridLayoutWidget layout = content.createGridLayoutWidget(3, STRINGS[9], 0);				
			
			{
				int gridX = 0;
				layout.addSimple(gridX++, secondaryRadio, primaryRadio);
				
				layout.addSimple(gridX++, new JLabel(STRINGS[3]),
					valueField);
				
				paramGroup.add(secondaryRadio);
				paramGroup.add(primaryRadio);
				valueField.addActionListener(this);
				secondaryRadio.addActionListener(this);
				primaryRadio.addActionListener(this);
				
				// Primary is the default choice passed to the delay computation.
				primaryRadio.setSelected(true);
			}
			
			
			
			LinearLayoutWidget modePanel = content.createVertical(0,
					STRINGS[4], 0);
			{
				modePanel.addComponent(pointRadio, 0);
				modePanel.addComponent(customRadio, 0);
				modePanel.addComponent(stringCombo, 0);
				
				reloadButton = modePanel
						.createButton(STRINGS[22], this, 0);
				refreshButton = modePanel
						.createButton(STRINGS[20], this, 0);
				
				// The combo is enabled only when customRadio is chosen, and its selection changes
				// come back through handleGenericObjectListener.
				stringCombo.setPreferredSelected(STRINGS[6]);
				stringCombo.setEnabled(false); // Not enabled by default.
				stringCombo.listener().addListener(this);
				
				modeGroup.add(pointRadio);
				modeGroup.add(customRadio);
				pointRadio.setSelected(true);
				pointRadio.addActionListener(this);
				customRadio.addActionListener(this);
				
			}
			
			// Make sure fonts are small.
			Tools_FontChanger.changeSizeOfFont(content, -2, null, true);
			
			// The font shrink above has already run, so the plot is not among the components it
			// saw.
			plot = new MapPanel(true);
			plot.setAxesVisible(false, false);
			
			
			content.addComponent(plot, 10);
			
			
			return content;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	
	
	protected JComponent buildRightPanel()
	{
		try
		{
			return buildTimeSelector();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	
	protected JComponent buildTimeSelector()
	{
		RefractionSession[] sessions = DelayTimeBase.getSessions();
		
		try
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);			
			
			{
				LinearLayoutWidget controls = layout.createHorizontal(3, null, 0);
				
				// Adds ten entries numbered 1 to 10, so combo index i stands for a count of i + 1.
				for (int loop = 1; loop <= 10; loop++)
				{
					timeCombo.addItem(String.format(
						STRINGS[19],
						loop));
					
					if (sessions == null)
						return layout;
				}
				// Preselect the fourth entry.
				{
					// Index 3 is the fourth entry, which gives refreshPlot a count of 4.
					timeCombo.setSelectedIndex(3);
				}
				
				controls.addComponent(timeCombo, 0);
				// The listener is attached after the preselection, so that setSelectedIndex call
				// does not trigger refreshPlot.
				timeCombo.addItemListener(this);
				
				controls.createLabel(STRINGS[18], 2,
					0);
				runButton = controls.createButton(STRINGS[11], this, 0);
				
				controls.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(controls, -2, null, true);
			}
			
			
			layout.addComponent(tablePlot, 10);
			
			return layout;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		try
		{
			// Swing sends an ItemEvent for both the deselected and the selected item, so one combo
			// change can refresh twice.
			if (event.getSource() != timeCombo)
				return;
			
			refreshPlot();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	
	public void handleParameterWidgetChanged(Object source)
	{
		
		
	}
	
	/**
	 * Replaces the combo items with the current secondary-name list; used at construction and by
	 * the reload button.
	 */
	protected void reloadStringList()
	{
		try
		{
			ArrayList<String> list = RefractionUtils.getSecondaryNames();
			stringCombo.setStringArray(list);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Compute table.
			if (e.getSource() == runButton
					|| e.getSource() == primaryRadio)
			{
				// Run, primary, secondary and Enter in valueField all rebuild the table from the
				// last range selection, so changing the parameter takes effect at once.
				computeDelayTable();
			}
			else if (e.getSource() == secondaryRadio
					|| e.getSource() == valueField)
			{
				computeDelayTable();
			}
			else if (e.getSource() == reloadButton)
			{
				reloadStringList();
			}
			else if (pointRadio == e.getSource()
					|| customRadio == e.getSource()
					|| refreshButton == e.getSource())
			{
				// The refresh button also takes this path, so it redraws the map without
				// recomputing the table.
				stringCombo.setEnabled(customRadio.isSelected());
				redrawPlot();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	protected void refreshPlot()
	{
		try
		{
			// With the fourth entry selected, index 3 gives a count of 4; with no selection, index
			// -1 gives 0.
			tablePlot.setCount(1 + timeCombo.getSelectedIndex());
			
			RefractionSession.getInstance().getModel().update();

			tablePlot.setTable(table);
			tablePlot.repaint();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	protected void computeDelayTable()
	{
		RefractionSession[] sessions = DelayTimeBase.getSessions();
		
		// Set busy cursor.
		try
		{
			// The busy cursor is set in its own try block, so a failure here does not stop the
			// computation.
			if (SharedApplicationData.singleton().appFrame() != null)
				SharedApplicationData.singleton().appFrame().setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
		
		try
		{
			// A fresh table replaces the previous result on each run.
			table = new Table_Memory();
			table.setName(STRINGS[10]);
			
			// Sample points along the selected range.
			
			int numPoints = 200;
			
			// Uses the start and end points of the last drag on the map.
			double cornerX = rangeHandler.startX;
			double cornerY = rangeHandler.startY;
			double width = rangeHandler.endX - rangeHandler.startX;
			double height = rangeHandler.endY - rangeHandler.startY;
			
			// Set the overlay layer's bounds.
			referenceLayer.minX = cornerX;
			// Bounds are copied from the selection as given, and the layer is made visible so the
			// next redraw outlines the selected box.
			referenceLayer.minY = cornerY;
			referenceLayer.maxX = rangeHandler.endX;
			referenceLayer.maxY = rangeHandler.endY;
			referenceLayer.visible = true;
			
			// Dividing by numPoints - 1 makes the last sample land exactly on the end point: a
			// width of 398 gives a step of 2, and i = 199 gives cornerX + 398.
			double offsetIncX = width / (numPoints - 1);
			double offsetIncY = height / (numPoints - 1);
			int xCol, yCol, rowIndex;
			{
				xCol = table.column_append(STRINGS[8],
						DataType.Double);
				yCol = table.column_append(STRINGS[17], DataType.Double);
			}
			fill:
			{
				for (int i = 0; i < numPoints; i++)
				{
					rowIndex = table.row_increment();
					table.putDouble(rowIndex, xCol, cornerX + offsetIncX * i);
					table.putDouble(rowIndex, yCol, cornerY + offsetIncY * i);
					if (sessions == null)
						break fill;
				}
				
				// Depth and the primary/secondary choice are read only at this point, so editing
				// them has no effect until a recompute trigger fires.
				double depth = Tools_Widget.extractDouble(valueField, 50.0, 1.0, 1000.0);
				boolean isPrimary = primaryRadio.isSelected();
				
				RefractionUtils.computeDelayTimes(table, depth, isPrimary);
				
				// Hands the new table to tablePlot with the current count.
				refreshPlot();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
		// Set normal cursor.
		try
		{
			// Reached even when the computation failed, because the block above catches its
			// exceptions, so the default cursor is always restored.
			if (SharedApplicationData.singleton().appFrame() != null)
				SharedApplicationData.singleton().appFrame().setCursor(Cursor
						.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	
	/**
	 * Receives notifications from both stringCombo's listener and rangeHandler, and tells them
	 * apart by source.
	 */
	public void handleGenericObjectListener(Object source, Object listenedState)
	{
		try
		{
			// Check for stringCombo selection change.
			if (source == stringCombo)
			{
				redrawPlot();
				return;
			}
			
			// Notifications from any other source, such as clickHandler, are ignored.
			if (source != rangeHandler)
				return;
			
			// Nothing happens while the pointer is still dragging. Only the release recomputes the
			// table, refreshes the table plot and redraws the map with the new outline.
			if (!rangeHandler.dragging)
			{
				// Pointer was released.
				
				computeDelayTable();
				refreshPlot();
				redrawPlot();
				
				return;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	protected void redrawPlot()
	{
		try
		{
			System.out.println(STRINGS[13]);
			
			PlotCanvas canvas = plot.getCanvas();
			
			// Resetting the title means point mode shows none, while custom mode sets it to the
			// chosen name below.
			plot.setTitle("");
			
			// Clear existing layers.
			canvas.clearLayers();
			
			// Draw points?
			if (pointRadio.isSelected())
			{
				// Point mode adds two point layers, each drawn with filled squares.
				PointLayer layer = RefractionUtils.createPointLayer(STRINGS[21]);
				
				layer.symbol = Java2D_PointSymbol.FilledSquare;
				
				canvas.addLayer(layer, -9999);
				
				layer = RefractionUtils.createPointLayer(STRINGS[5]);
				layer.symbol = Java2D_PointSymbol.FilledSquare;
				
				canvas.addLayer(layer, -9999);
			}
			
			// Custom selection enabled?
			if (customRadio.isSelected())
			{
				String name = stringCombo.getSelectedString();
				plot.setTitle(name);
				
				// Custom mode adds two named layers, both filtered by the name chosen in the
				// combo.
				PointLayer layer = RefractionUtils.createNamedLayer(STRINGS[0], name);
				canvas.addLayer(layer, -9999);
				layer = RefractionUtils.createNamedLayer(STRINGS[2], name);
				canvas.addLayer(layer, -9999);
			}
			
			// Add overlay layer.
			canvas.addLayer(referenceLayer, -9999);
			
			// The view mode is set after all layers are in place, just before the canvas redraws.
			canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
			
			canvas.redraw();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
