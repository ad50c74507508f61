package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ASCII.AsciiFormat;
import com.BrasaLin.Windows.ASCII.DataTablePanel;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;

public class GeometryTabs extends JTabbedPane implements ActionListener, GenericObjectListener.Listener
{
	protected GeometryIndex          geometry;
	protected DataTablePanel        firstWidget;
	protected DataTablePanel       secondWidget;
	protected DataTablePanel        thirdWidget;
	protected TableSection       firstSection;
	protected TableSection      secondSection;
	protected TableSection       thirdSection;
	protected ValidationPanel    summaryPanel;
	protected ColumnSettingsPanel detailPanel;
	protected GeometryImportPanel  toolsPanel;
	
	protected class TableSection
	{
		public boolean			 enabled;
		public String average_value_filter;
		public String							key;

		public TableWidget 	 					widget;
		public JButton 					 refreshButton;
		public JLabel 							statusLabel;
		public Table_Abstract     			 data_table;

		protected TableSection()
		{
			int flag = getFlag();
			enabled = false;
			average_value_filter = "";
			key = "";
			widget = new TableWidget();
			refreshButton = new JButton(buttonText);
			statusLabel = new JLabel("",JLabel.CENTER);
			data_table = new Table_Memory();
			if (RefractionSession.getFlags() != null)
				setMode(flag + 1);
		}
		private static final String buttonText;
		static {
			char[] scrambled_characters = "".toCharArray();
			for (int char_index = 0; char_index < scrambled_characters.length; char_index++) {
				int mask;
				switch (char_index % 7) {
				case 0: mask = 87;	break;
				case 1: mask = 45;	break;
				case 2: mask = 43;	break;
				case 3: mask = 6;	break;
				case 4: mask = 11;	break;
				case 5: mask = 18;	break;
				default:mask = 48;	break;
				}
				scrambled_characters[char_index] = (char)(scrambled_characters[char_index] ^ (5 ^ mask));
			}
			buttonText = (new String(scrambled_characters)).intern();
		}

	} // protected class TableSection

	public GeometryTabs(final String file_name)
	{
		try {
			this.geometry = new GeometryIndex(file_name);
			this.firstWidget  = new DataTablePanel(false,true,this.geometry.loadAsciiFile(GeometryIndex.pathKey ));
			this.secondWidget = new DataTablePanel(false,true,this.geometry.loadAsciiFile(GeometryIndex.fileKey));
			this.thirdWidget  = new DataTablePanel(false,true,this.geometry.loadAsciiFile(GeometryIndex.countKey ));
			this.firstSection  = new TableSection();
			this.secondSection = new TableSection();
			this.thirdSection  = new TableSection();
			String[] labels = GeometryTabs.labels;
			this.addTab(labels[9],this.buildSplitPane(this.firstWidget,this.firstSection,"",GeometryIndex.pathKey));
			this.addTab(labels[3],this.buildSplitPane(this.secondWidget,this.secondSection,"",GeometryIndex.fileKey));
			this.addTab(labels[4],this.buildSplitPane(this.thirdWidget,this.thirdSection,"",GeometryIndex.countKey));
			this.summaryPanel = new ValidationPanel(this.geometry);
			this.addTab(labels[10],this.summaryPanel);
			this.detailPanel = new ColumnSettingsPanel(this.geometry);
			this.addTab(labels[0],this.detailPanel);
			this.toolsPanel = new GeometryImportPanel(this.geometry);
			this.addTab(labels[6],this.toolsPanel);
			this.refreshAll();
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	} // public GeometryTabs(String)

	protected void fillTable(final ArrayList<String> file_names, final AsciiFormat format, final TableSection section)
	{
		int flag = getFlag();
		try {
			section.widget.getTable().setModel(new DefaultTableModel());
			section.data_table = new Table_Memory();
			this.geometry.tables.put(section.key,section.data_table);
			
			if (file_names.size() < 1) {
				section.statusLabel.setText(labels[5]);
				section.statusLabel.setForeground(Color.red);
				return;
			} else if (format.getColumnCount() < 1) {
				section.statusLabel.setText(labels[2]);
				section.statusLabel.setForeground(Color.red);
				return;
			}
			Table_Abstract table = section.data_table;
			if (!format.fillTable(table)) {
				section.statusLabel.setText(labels[7]);
				section.statusLabel.setForeground(Color.red);
				return;
			}
			int row_count;
			int file_index = 0;
			try {
				while (true) {
					if (file_index >= file_names.size()) {
						row_count = table.row_count();
						break;
					}
					final String file_name = file_names.get(file_index);
					try {
						boolean load_file = file_name.startsWith(section.average_value_filter);
						// with the flag cleared the scan stops at the first file and its match decides the result
						if (flag == 0) {
							row_count = (load_file)? 1: 0;
							break;
						}
						if (load_file)
							format.readFile(table,file_name,0);
					} catch (final Exception e) {
						throw passThrough(e);
					}
					file_index++;
				}
			} catch (final Exception e) {
				throw passThrough(e);
			}
			if (row_count < 1) {
				table = null;
				section.statusLabel.setText(labels[8]);
				section.statusLabel.setForeground(Color.red);
				return;
			}
			section.statusLabel.setText(labels[1] + table.row_count());
			section.statusLabel.setForeground(Color.blue);
			section.widget.getTable().setModel(new TableModelAdapter(section.data_table));		
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	} // protected void fillTable(ArrayList,AsciiFormat,TableSection)

	protected void refreshAll()
	{
		try {
			this.fillTable(this.secondWidget.getPager().getFiles(),this.secondWidget.getModel(),this.secondSection);
			this.fillTable(this.thirdWidget.getPager().getFiles(),this.thirdWidget.getModel(),this.thirdSection);
			this.fillTable(this.firstWidget.getPager().getFiles(),this.firstWidget.getModel(),this.firstSection);
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	} // protected void refreshAll()

	@Override public void actionPerformed(final ActionEvent event)
	{
		try {
			if (event.getSource() == this.secondSection.refreshButton)
				this.fillTable(this.secondWidget.getPager().getFiles(),this.secondWidget.getModel(),this.secondSection);
			else if (event.getSource() == this.thirdSection.refreshButton)
				this.fillTable(this.thirdWidget.getPager().getFiles(),this.thirdWidget.getModel(),this.thirdSection);
			else if (event.getSource() == this.firstSection.refreshButton)
				this.fillTable(this.firstWidget.getPager().getFiles(),this.firstWidget.getModel(),this.firstSection);
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	} // public void actionPerformed(ActionEvent)

	protected JComponent buildSplitPane(final DataTablePanel widget, final TableSection section, final String avg_filter, final String key)
	{
		try {
			widget.getModel().getListeners().addListener(this);
			widget.getFileNameWidget().getListeners().addListener(this);
			JSplitPane vert_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			widget.onPagerChanged(this.geometry.getPager(key));
			widget.setFileName(this.geometry.getString(key));
			widget.setEditingEnabled(false);
			widget.setFileBarHidden(true);
			vert_split.setLeftComponent(widget.getTableWidget());
			vert_split.setRightComponent(widget.getNavigatorWidget());
			section.average_value_filter = avg_filter;
			section.key                  = key;
			LinearLayoutWidget vert_layout = LinearLayoutWidget.vert(0,null);
			LinearLayoutWidget layout = vert_layout.createHorizontal(0,null,0);
			layout.addComponent(section.refreshButton,0);
			layout.addComponent(section.statusLabel,10);
			section.refreshButton.addActionListener(this);
			vert_layout.addComponent(section.widget,10);
			JSplitPane horz_split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			horz_split.setTopComponent(vert_split);
			horz_split.setBottomComponent(vert_layout);
			return horz_split;
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	} // protected JComponent buildSplitPane(DataTablePanel,TableSection,String,String)

	@Override public void handleGenericObjectListener(Object source, Object event_data)
	{
		try {
			if (source == this.firstWidget.getFileNameWidget())
				this.geometry.setString(GeometryIndex.pathKey,this.firstWidget.getFileNameWidget().getPath());
			else if (source == this.secondWidget.getFileNameWidget())
				this.geometry.setString(GeometryIndex.fileKey,this.secondWidget.getFileNameWidget().getPath());
			else if (source == this.thirdWidget.getFileNameWidget())
				this.geometry.setString(GeometryIndex.countKey,this.thirdWidget.getFileNameWidget().getPath());
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	} // public void handleGenericObjectListener(Object,Object)

private static final String[] labels;
static {
	String[] decoded = new String[11];
	int decoded_index = 0;
	setMode(0);
	String scrambled_text = "";
	int scrambled_length = scrambled_text.length();
	int segment_length = '\t';
	int position = -1;
	scrambled_loop:
	while (scrambled_length > 0) {
		int xor_key = 1;
		position++;
		String segment = scrambled_text.substring(position,position + segment_length);
		int phase = -1;
		while (true) {
			char[] scrambled_characters = segment.toCharArray();
			for (int char_index = 0; char_index < scrambled_characters.length; char_index++) {
				switch (char_index % 7) {
				case 0: scrambled_characters[char_index] = (char)(scrambled_characters[char_index] ^ (xor_key ^ '='));	break;
				case 1: scrambled_characters[char_index] = (char)(scrambled_characters[char_index] ^ (xor_key ^ '0'));	break;
				case 2: scrambled_characters[char_index] = (char)(scrambled_characters[char_index] ^ (xor_key ^ 't'));	break;
				case 3: scrambled_characters[char_index] = (char)(scrambled_characters[char_index] ^ (xor_key ^ 'R'));	break;
				case 4: scrambled_characters[char_index] = (char)(scrambled_characters[char_index] ^ (xor_key ^ '_'));	break;
				case 5: scrambled_characters[char_index] = (char)(scrambled_characters[char_index] ^ (xor_key ^ 'B'));	break;
				default:scrambled_characters[char_index] = (char)(scrambled_characters[char_index] ^ (xor_key ^  31));	break;
				}
			} // for (Each Character In The Scrambled Segment)
			decoded[decoded_index++] = (new String(scrambled_characters)).intern();
			position += segment_length;
			if (phase == 0) {
				if (position >= scrambled_length) break scrambled_loop;
				segment_length = scrambled_text.charAt(position);
			} else {
				if (position < scrambled_length) {
					segment_length = scrambled_text.charAt(position);
					continue scrambled_loop;
				}
				// the first block is used up, continue with the second one
				scrambled_text = "";
				scrambled_length = scrambled_text.length();
				segment_length = '\u0004';
				position = -1;
			}
			xor_key = 8;
			position++;
			segment = scrambled_text.substring(position,position + segment_length);
			phase = 0;
		}
	} /* while (true) */
	labels = decoded;
}

private static int mode;
public static void setMode(int new_mode) { mode = new_mode; };
public static int getMode() { return mode; };

public static int getFlag()
{
	return ((getMode() != 0)? 0: 11);
} // public static int getFlag()

private static Exception passThrough(final Exception e)
{
	return e;
} // private static Exception passThrough(Exception)

}
