package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Volume.VolumeData;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseState;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.OverlayPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Shared.TabbedPanelWidget;
import com.BrasaLin.Windows.Signal.SignalPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class VolumeStackPanel2 extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener
{
	// Fields **********************************************************************************************************************************************************

	protected VolumeData volume;

	protected TabbedPanelWidget mapTabs = new TabbedPanelWidget();

	protected SequenceEditorWidget sequenceWidget;
	protected SignalPanel signalPanel;
	protected EnsembleWorker_Sequence sequenceWorker;

	protected MapPanel canvas = new MapPanel(true);
	protected JLabel statusLabel = new JLabel(" ");

	protected ClickEventHandler mouseHandler = new ClickEventHandler(1);
	protected MouseState mouseState = new MouseState();

	protected JCheckBox checkBox = new JCheckBox(strings[0]);
	protected JTextField widthField = new JTextField(strings[6]);
	protected JTextField heightField = new JTextField("");

	protected ComboStringListWrapper columnCombo;

	protected JButton firstButton;
	protected JButton secondButton;

	public OverlayPaintable overlay = new OverlayPaintable();

	public Ensemble ensemble = new Ensemble();
	public Ensemble ensembleCopy = new Ensemble();
	public Ensemble workedEnsemble = new Ensemble();

	private static final String[] strings;

	// Construction ****************************************************************************************************************************************************

	public VolumeStackPanel2(VolumeData volume)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			this.volume = volume;
			this.setLeftComponent(this.createLeftPanel());
			this.setRightComponent(this.createRightPanel());
			this.mouseState.addListener(this);
			this.mouseHandler.addListener(this);
			this.attachListeners();
			this.populateColumns();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// Protected Instance Methods **************************************************************************************************************************************

	protected JComponent createRightPanel()
	{
		try
		{
			JTabbedPane retval = new JTabbedPane();
			this.signalPanel = new SignalPanel();
			retval.addTab(strings[10], this.signalPanel);
			return retval;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createControlPanel()
	{
		try
		{
			LinearLayoutWidget retval = LinearLayoutWidget.vert(0, null);
			int i = 0;

			GridLayoutWidget w = retval.createGridLayoutWidget(0, strings[9], 0);
			w.addSimple(i++, new JLabel(strings[8]), this.widthField);
			w.addSimple(i++, new JLabel(strings[14]), this.heightField);
			w.addSimple(i++, new JLabel(" "), this.checkBox);

			this.heightField.addActionListener(this);
			this.widthField.addActionListener(this);
			this.checkBox.addActionListener(this);

			this.columnCombo = new ComboStringListWrapper();
			this.columnCombo.listener().addListener(this);

			LinearLayoutWidget hBar = retval.createHorizontal(0, strings[1], 0);
			hBar.addComponent(this.columnCombo, 10);

			hBar = retval.createHorizontal(0, null, 0);
			this.firstButton = hBar.createButton(strings[15], this, 10);
			this.secondButton = hBar.createButton(strings[7], this, 10);

			Tools_FontChanger.changeSizeOfFont(retval, -2, null, true);

			retval.addComponent(this.canvas, 10);
			this.canvas.setControlsVisible(true);

			return retval;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createLeftPanel()
	{
		try
		{
			this.sequenceWidget = new SequenceEditorWidget(strings[12], EnsembleWorker_Sequence.SequenceType.Interactive);
			this.sequenceWorker = this.sequenceWidget.getSequence();
			this.sequenceWorker.addListener(this);
			this.mapTabs.addTab(ButtonDirection.Basemap, this.createControlPanel(), strings[11]);
			this.mapTabs.addTab(ButtonDirection.Sequence, this.sequenceWidget, strings[3]);
			this.mapTabs.setPreferredSize(new Dimension(300, 500));
			return this.mapTabs;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected void populateColumns()
	{
		try
		{
			ArrayList<String> columns = this.volume.getTraceTable().column_listOfNames();
			this.columnCombo.setStringArray(columns);
			this.redraw();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void attachListeners()
	{
		try
		{
			final PlotCanvas canvas = this.canvas.getCanvas();
			canvas.clearHandlers();
			canvas.addHandler(this.mouseState);
			canvas.addHandler(this.mouseHandler);
			canvas.enableEventHandlers();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void redraw()
	{
		try
		{
			final PlotCanvas canvas = this.canvas.getCanvas();
			canvas.clearLayers();
			canvas.clearHandlers();

			if (this.volume.isSegyFormat())
				canvas.addLayer(this.volume.getGeometry(), -9999);

			String selectedColumn = this.columnCombo.getSelectedString();
			PointLayer points = new PointLayer();
			points.symbol = Java2D_PointSymbol.FilledOval;
			points.symbolSize = 3;
			points.drawSymbols = true;
			points.setTable(this.volume.getTraceTable());
			points.setValueColumn(selectedColumn);
			points.setName(strings[5]);
			points.setDescription(strings[4]);
			canvas.addLayer(points, -9999);

			this.overlay.ensemble = this.workedEnsemble;
			this.overlay.enabled = true;
			canvas.addLayer(overlay, -9999);

			canvas.getViewTransform().setMode(ViewTransform.Mode.Basemap);
			canvas.resetView();
			canvas.repaint();
			this.attachListeners();

		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void itemStateChanged(ItemEvent e) {
	}


	protected void applyPoint(int n1, int n2)
	{
		try
		{
			this.volume.populateEnsembleAt(this.ensemble, n1, n2, true);
			this.updateSignal(true);
			this.redraw();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void applyIndex(int trace)
	{
		try
		{
			this.volume.populateEnsembleByGroup(this.ensemble, trace, true);
			this.updateSignal(true);
			this.redraw();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void updateSignal(boolean play)
	{
		try
		{
			this.ensemble.copyToOtherEnsemble(this.ensembleCopy);
			this.workedEnsemble = this.sequenceWorker.work(this.ensembleCopy);
			this.signalPanel.traceWidth = (float) Tools_Widget.extractDouble(this.widthField, 64, 16, 2000);
			this.signalPanel.traceHeight = (float)Tools_Widget.extractDouble(this.heightField, 8, 8, 2000);
			this.signalPanel.fill = this.checkBox.isSelected();
			this.signalPanel.setEnsemble(this.workedEnsemble);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// Public Instance Methods *****************************************************************************************************************************************


	@Override
	public void handleGenericObjectListener(Object source, Object message)
	{
		try
		{
			if (source == this.columnCombo)
			{
				this.redraw();
			}
			else if (source == this.mouseHandler)
			{
				int n1,n2;
				String formattedText;
				if (this.volume.isSegyFormat())
				{
					n1 = this.volume.getGeometry().getPrimaryIndexAt(this.mouseState.worldX, this.mouseState.worldY);
					n2 = this.volume.getGeometry().getSecondaryIndexAt(this.mouseState.worldX, this.mouseState.worldY);
					formattedText = String.format(strings[2], n1, n2);
					this.applyPoint(n1, n2);
					this.statusLabel.setText(formattedText);
				}
				else
				{
					int trace = this.volume.getTraceNumberAt(this.mouseState.worldX, this.mouseState.worldY);
					formattedText = String.format(strings[13], trace);
					this.applyIndex(trace);
					this.statusLabel.setText(formattedText);
				}

			}
			else if (source == this.mouseState)
			{

			}
			else if (source == this.sequenceWorker)
			{
				if (this.sequenceWorker.changeFlags.changed)
				{
					this.updateSignal(false);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == this.checkBox || e.getSource() == this.widthField || e.getSource() == this.heightField)
			{
				this.updateSignal(true);
			}
			else if (e.getSource() == this.firstButton)
			{
				this.populateColumns();
			}
		     else if (e.getSource() == this.secondButton)
		     {
		       this.redraw();
		     }
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// Decodes the string table from two packed blocks of length-prefixed parts
	static
	{
		String[] decoded = new String[16];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u000b';
		int position = -1;
		int key = 107;
		boolean lastBlock = false;
		while (packedLength > 0)
		{
			position++;
			char[] chars = packed.substring(position, position + partLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 44;
						break;
					case 1:
						mask = 99;
						break;
					case 2:
						mask = 71;
						break;
					case 3:
						mask = 90;
						break;
					case 4:
						mask = 105;
						break;
					case 5:
						mask = 46;
						break;
					default:
						mask = 38;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += partLength) < packedLength)
			{
				partLength = packed.charAt(position);
				continue;
			}
			if (lastBlock)
			{
				break;
			}
			packed = "";
			packedLength = "".length();
			partLength = '\u0011';
			position = -1;
			key = 116;
			lastBlock = true;
		}
		strings = decoded;
	}
}
