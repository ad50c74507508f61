package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.SelectableTableModel;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Plugins.PluginHolder;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class ImportWizardPanel extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener, ItemListener, FocusListener
{
	protected SegyImportSettings		importSettings;
	
	protected LinearLayoutWidget		panel;

	protected PluginHolder				pluginHolder;

	protected JButton					startButton;

	protected JProgressBar				progressBar				= new JProgressBar();

	protected JLabel					statusLabel				= new JLabel("", SwingConstants.CENTER);

	protected JTextField				pathField				= new JTextField(STRINGS[25]);
	
	protected JTable					shotViewTable			= new JTable();
	
	protected JTable					receiverViewTable		= new JTable();
	
	protected JTable					shotSummaryTable		= new JTable();

	protected JTable					receiverSummaryTable	= new JTable();

	protected TableWidget				headerTable				= new TableWidget();

	private static final String[] STRINGS;

	protected MapPanel					mapPanel;

	protected Table_Abstract			shotTable;

	protected TableParser				shotParser;

	protected Table_Abstract			receiverTable;

	protected TableParser				receiverParser;

	protected JRadioButton				threeDigitButton		= new JRadioButton("");

	protected JRadioButton				fourDigitButton			= new JRadioButton("");

	protected ButtonGroup				lineLengthGroup			= new ButtonGroup();

	protected long						bytesRead				= 0;

	protected long						totalBytes				= 0;
	
	static 
	{ 
		// Decodes the string table used by this panel.
		String[] strings = new String[31];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000b';
		int position = -1;
		decode: while (true)
		{
			if (encodedLength == 0) { STRINGS = strings; break decode; }
			int key = 80;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++)
				{
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 12;
							break;
						case 1:
							mask = 99;
							break;
						case 2:
							mask = 23;
							break;
						case 3:
							mask = 67;
							break;
						case 4:
							mask = 52;
							break;
						case 5:
							mask = 42;
							break;
						default:
							mask = 86;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch (stage)
				{
					case 0:
						strings[count++] = decoded;
						if ((position += chunkLength) < encodedLength)
						{
							chunkLength = encoded.charAt(position);
							break;
						}
						STRINGS = strings;
						break decode;
					default:
						strings[count++] = decoded;
						if ((position += chunkLength) < encodedLength)
						{
							chunkLength = encoded.charAt(position);
							continue decode;
						}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '\u000b';
						position = -1;
						break;
				}
				key = 41;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
	
	/* _______________________________________________________________________________________________
	 * 
	 * Constructor
	 * 
	 * _______________________________________________________________________________________________
	 */

	public ImportWizardPanel(SegyImportSettings segyImportSettings)
	{
		super(Direction.Vertical, 3, null);

		try
		{
			this.importSettings = segyImportSettings;

			JLabel label1 = new JLabel(STRINGS[21]);
			JLabel label2 = new JLabel(STRINGS[23]);
			JLabel label3 = new JLabel(STRINGS[30]);

			label1.setForeground(Color.BLUE);
			label2.setForeground(Color.BLUE);
			label3.setForeground(Color.BLUE);

			this.addComponent(label1,0);
			this.addComponent(label2,0);
			this.addComponent(label3,0);

			this.addComponent(threeDigitButton,0);
			this.addComponent(fourDigitButton,0);

			this.lineLengthGroup.add(this.threeDigitButton);
			this.lineLengthGroup.add(this.fourDigitButton);
			this.threeDigitButton.setSelected(true);

			this.threeDigitButton.addItemListener(this);
			this.fourDigitButton.addItemListener(this);

			this.addComponent(buildPanel(),0);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		try
		{
			if (evt.getSource() == this.startButton)
			{
				runImport();
			}
			else this.handleGenericObjectListener(null, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void handleGenericObjectListener(Object arg0, Object arg1)
	{
	}
	
	@Override
	public void onLeave()
	{
		try
		{
			if (this.threeDigitButton.isSelected()) SharedApplicationData.singleton().setLineNumberLength(3); else SharedApplicationData.singleton().setLineNumberLength(4);
			if (this.headerTable.getTable().isEditing()) this.headerTable.getTable().getCellEditor().stopCellEditing();
			this.registerHeaders();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}
	
	@Override
	public void onShow()
	{
		try 
		{
			this.canAdvance();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public boolean canAdvance()
	{
		return(true);
	}

	@Override
	public void reset()
	{
	}
	
	@Override
	public GenericObjectListener getObjectListener()
	{
		return(null);
	}
	
	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
		try 
		{
			if (this.threeDigitButton.isSelected()) SharedApplicationData.singleton().setLineNumberLength(3); else SharedApplicationData.singleton().setLineNumberLength(4);
			if (this.shotTable == null) return;
			if (this.receiverTable != null) this.trimLineNumbers();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent buildPanel()
	{
		try
		{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0,null);
			LinearLayoutWidget statusBar = panel.createHorizontal(3,null,0);

			this.startButton 	= statusBar.createButton(STRINGS[15],this,0);

			statusBar.addComponent(this.progressBar,4);
			statusBar.addComponent(this.statusLabel,12);
			this.progressBar.setMaximum(1000);
			this.progressBar.setMinimum(0);

			JTabbedPane tabbedPane = new JTabbedPane();

			tabbedPane.addTab(STRINGS[9],new JScrollPane(this.shotViewTable));
			this.shotViewTable.setGridColor(Color.black);
			this.shotViewTable.setShowGrid(true);

			tabbedPane.addTab(STRINGS[27],new JScrollPane(this.receiverViewTable));
			this.receiverViewTable.setGridColor(Color.black);
			this.receiverViewTable.setShowGrid(true);

			tabbedPane.addTab(STRINGS[12],new JScrollPane(this.shotSummaryTable));
			this.shotSummaryTable.setGridColor(Color.black);
			this.shotSummaryTable.setShowGrid(true);

			tabbedPane.addTab(STRINGS[2],new JScrollPane(this.receiverSummaryTable));
			this.receiverSummaryTable.setGridColor(Color.black);
			this.receiverSummaryTable.setShowGrid(true);

			this.mapPanel = new MapPanel(false);
			this.mapPanel.setAxesVisible(true,true);

			tabbedPane.addTab(STRINGS[19],this.mapPanel);
			
			tabbedPane.addTab(STRINGS[17], new JScrollPane(headerTable));
			headerTable.getTable().setGridColor(Color.black);
			headerTable.getTable().setShowGrid(true);

			panel.addComponent(tabbedPane,10);
	
			return(panel);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return(null);
		}
	}
	
	protected void runImport()
	{
		try
		{
			this.shotViewTable.setModel(new DefaultTableModel());
			this.receiverViewTable.setModel(new DefaultTableModel());
			this.shotSummaryTable.setModel(new DefaultTableModel());
			this.receiverSummaryTable.setModel(new DefaultTableModel());
			this.headerTable.getTable().setModel(new DefaultTableModel());
			
			this.progressBar.setValue(0);

			this.shotTable = new Table_Memory();						
			this.shotTable.setName(STRINGS[16]);
			this.shotParser = new TableParser(this.shotTable);				

			this.receiverTable = new Table_Memory();
			this.receiverTable.setName(STRINGS[6]);
			this.receiverParser = new TableParser(this.receiverTable);				

			ArrayList<String> goodPaths = new ArrayList<String>();

			this.totalBytes = 0;
			this.bytesRead = 0;
			
			this.statusLabel.setForeground(Color.red);

			for (String path:this.importSettings.headerNames)
			{
				if (PluginManager.singleton().currentPlugin().quickCheckFile(path)) goodPaths.add(path);
			}

			long conflictCount = 0;

			for (String path:goodPaths)
			{
				conflictCount = this.receiverParser.totalConflicts() + this.shotParser.totalConflicts();
				if (conflictCount < 100000) loadFile(path);
			}
			
			this.progressBar.setValue(0);

			conflictCount = this.shotParser.totalConflicts() + this.receiverParser.totalConflicts();
			
			if (conflictCount < 1)
			{
				this.statusLabel.setForeground(Color.blue);
				this.statusLabel.setText(String.format(STRINGS[13],this.shotTable.row_count(),this.receiverTable.row_count(),(int)bytesRead));
			}
			else 
			{
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText(STRINGS[24]);
			}
			
			Table_Memory table = PluginManager.singleton().currentPlugin().getHeaderTable();
			
			this.shotViewTable.setModel(new TableModelAdapter(this.shotTable));
			this.receiverViewTable.setModel(new TableModelAdapter(this.receiverTable));
			this.shotSummaryTable.setModel(new TableModelAdapter(this.shotParser.createSimpleTable()));
			this.receiverSummaryTable.setModel(new TableModelAdapter(this.receiverParser.createSimpleTable()));
			
			javax.swing.JComboBox<String> comboBox = new javax.swing.JComboBox<String>();
			
			comboBox.addItem(STRINGS[16]);
			comboBox.addItem(STRINGS[6]);
			comboBox.addItem(STRINGS[28]);
			
			SelectableTableModel selectable = new SelectableTableModel(table);

			this.headerTable.getTable().setModel(selectable);
			List<String> entries = new ArrayList<>();
			entries.add(STRINGS[16]);
			entries.add(STRINGS[6]);
			entries.add(STRINGS[28]);
			SelectableTableModel.ComboBoxCellEditor comboBoxCellEditor = selectable.createComboBoxEditor(entries);
			SelectableTableModel.StringCellRenderer stringCellRenderer = selectable.createStringRenderer();
			this.headerTable.getTable().getColumnModel().getColumn(1).setCellEditor(comboBoxCellEditor);
			this.headerTable.getTable().getColumnModel().getColumn(1).setCellRenderer(stringCellRenderer);
			selectable.setColumnFlags(1, true);
			selectable.setColumnFlags(2, true);

			for (int i = 0; i < selectable.getRowCount(); i++)
			{
				String type = (String)selectable.getValueAt(i, 2);
				if (type.length() > 1) selectable.setRowFlags(i, false);
			}
			selectable.setColumnFlags(0, false);
			this.headerTable.setColumnWidth(0, 300);
			this.headerTable.setColumnWidth(1, 300);
			this.headerTable.setColumnWidth(2, 300);
			PluginManager.singleton().currentPlugin().resetTrackers();
			this.setupMap();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void loadFile(String path)
	{
		try 
		{
			PluginManager.singleton().currentPlugin().openDataset(path);
			if (!PluginManager.singleton().currentPlugin().populateDictionary(this.importSettings.invert)) 
			{
				PluginManager.singleton().currentPlugin().closeDataset(path);
				return;
			}
			
			Ensemble e = new Ensemble(PluginManager.singleton().currentPlugin().getDictionary().createExactCopy());

			long conflictCount = this.receiverParser.totalConflicts() + this.shotParser.totalConflicts();

			while (this.bytesRead < 10000 && conflictCount < 100000)
			{
				long bytes = PluginManager.singleton().currentPlugin().readEnsemble(e);
				Tools_Ensemble.setHeaderValue(e, STRINGS[26], STRINGS[10], 0, 1, 0);
				Tools_Ensemble.setHeaderLong(e, STRINGS[28], STRINGS[20], 0, 1L, 1L);
				this.shotParser.handleEnsemble(e);
				this.receiverParser.handleEnsemble(e);
				conflictCount = this.receiverParser.totalConflicts() + this.shotParser.totalConflicts();
				this.bytesRead += bytes;
				double fraction = 1000.0 * this.bytesRead / this.totalBytes;
				this.progressBar.setValue((int)(fraction));
				this.progressBar.paintImmediately(0, 0, 1000, 40);
			}
			PluginManager.singleton().currentPlugin().closeDataset(path);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
	}
	

	protected void setupMap()
	{
		try
		{
			this.mapPanel.getCanvas().clearLayers();
			
			this.mapPanel.setTitle(STRINGS[11]);

			PointLayer shotPaintable = new PointLayer();
			shotPaintable.setTable(receiverTable);
			shotPaintable.setName(STRINGS[5]);
			shotPaintable.visible = true;
			shotPaintable.symbolSize = 3;
			shotPaintable.symbol = Java2D_PointSymbol.Plus;
			shotPaintable.setLabelColumn(STRINGS[22]);
			shotPaintable.setDescription(STRINGS[8]);
			mapPanel.getCanvas().addLayer(shotPaintable,-9999);
	
			PointLayer receiverPaintable = new PointLayer();
			receiverPaintable.setTable(shotTable);
			receiverPaintable.setName(STRINGS[5]);
			receiverPaintable.visible = true;
			receiverPaintable.symbolSize = 3;
			receiverPaintable.symbol = Java2D_PointSymbol.X;
			receiverPaintable.setLabelColumn(STRINGS[3]);
			receiverPaintable.setDescription(STRINGS[4]);
			mapPanel.getCanvas().addLayer(receiverPaintable,-9999);
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
	try
	{
			mapPanel.getCanvas().getViewTransform().setMode(ViewTransform.Mode.Basemap);
			mapPanel.getCanvas().redraw();
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
	}
	}

	public void trimLineNumbers()
	{
		try 
		{
			int desiredLength = SharedApplicationData.singleton().lineNumberLength();

			if (PluginManager.singleton().currentPlugin().getIndexShotLine() >= 0)
			{
				int sourceLine = this.shotTable.column_indexOfColumn(STRINGS[29]);
				int trimmedLine = this.shotTable.column_indexOfColumn(STRINGS[14]);

				for (int i = 0; i < this.shotTable.row_count(); i++)
				{
					int value = this.shotTable.getInt(i, sourceLine);
					String text = Integer.toString(value);
					String shortened = text.substring(0,desiredLength);
					value = Integer.parseInt(shortened);
					this.shotTable.putInt(i, trimmedLine, value);
				}
			}
	
			if (PluginManager.singleton().currentPlugin().getIndexReceiverLine() >= 0)
			{
				int sourceLine = this.receiverTable.column_indexOfColumn(STRINGS[0]);
				int trimmedLine = this.receiverTable.column_indexOfColumn(STRINGS[7]);
	
				for (int i = 0; i < this.receiverTable.row_count(); i++)
				{
					int value = this.receiverTable.getInt(i, sourceLine);
					String text = Integer.toString(value);
					String shortened = text.substring(0,desiredLength);
					value = Integer.parseInt(shortened);
					this.receiverTable.putInt(i, trimmedLine, value);
				}
			}
			this.shotViewTable.setModel(new TableModelAdapter(this.shotTable));
			this.receiverViewTable.setModel(new TableModelAdapter(this.receiverTable));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void registerHeaders()
	{
		try {
			TableModel tModel = headerTable.getTable().getModel();
			if (tModel instanceof SelectableTableModel)
			{
				SelectableTableModel selectable = (SelectableTableModel)tModel;
				Table_Abstract table = selectable.getTable();
				for (int i = 0; i < table.row_count(); i++)
				{
					String type = table.getString(i,1);
					if (type.equalsIgnoreCase(STRINGS[1]) || type.equalsIgnoreCase(STRINGS[18]) || type.equalsIgnoreCase(STRINGS[28]))
					{
						String key = table.getString(i, 2);
						String hName = table.getString(i,0);
						if (key.length() > 1) 
						{
							if (!PluginManager.singleton().currentPlugin().getDictionary().containsEntry(type, key))
							{
								PluginManager.singleton().currentPlugin().addAdditionalHeader(type,hName,key);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void focusGained(FocusEvent arg0) {
		
	}

	@Override
	public void focusLost(FocusEvent arg0) {
		try
		{
			if (arg0.getSource() == this.headerTable)
			{

			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
