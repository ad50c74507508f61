package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

//WORK: Add SQL to the background of this so that it constantly gets updated with changes elsewhere?
public class JdbcTableSplitPanel extends JSplitPane implements ActionListener, ListSelectionListener, ItemListener, Messenger.Listener, GenericObjectListener.Listener
{
	protected String tableName;
	protected String derivedColumn;
	
	protected boolean stale = false;
	protected boolean dirty = false;
	protected ArrayList<String> columnNames = null;
	
	protected RefractionContext context;
	protected DatabaseConnection connection;
	protected Table_Abstract table;
	
	protected TableWidget shotList = new TableWidget();
	protected TableWidget groupList = new TableWidget();
	protected TableWidget ensembleList = new TableWidget();
	
	protected ComboStringListWrapper primaryCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper secondaryCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper tertiaryCombo = new ComboStringListWrapper();
	
	protected JButton reloadButton;
	protected JButton refreshButton;
	
	protected HashMap_Integers<RowGroup> groups = new HashMap_Integers<RowGroup>();
	protected GroupTableModel groupModel = new GroupTableModel();
	protected RowTableModel rowModel = null;
	
	public JdbcTableSplitPanel(DatabaseConnection connection, String tableName, RefractionContext context)
	{
		//WORK: This should probably have some sort of "is linked to database" indicator in it.
		super(JSplitPane.VERTICAL_SPLIT);
		try
		{
			this.connection = connection;
			this.context = context;
			this.tableName = tableName;
			this.derivedColumn = this.tableName + strings[5];
			
			LinearLayoutWidget layout;
			GridLayoutWidget grid;
			
			JSplitPane topSplitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			layout = LinearLayoutWidget.vert(0, null);
			grid = layout.createGridLayoutWidget(0,0);
			grid.addSimple(0, new JLabel(strings[4]), this.primaryCombo);
			grid.addSimple(1, new JLabel(strings[13]), this.secondaryCombo);
			grid.addSimple(2, new JLabel(strings[6]), this.tertiaryCombo);
			
			this.refreshButton = layout.createButton(strings[8], this, 0);
			this.reloadButton = layout.createButton(strings[10], this, 0);
			layout.addStretch(10);
			topSplitPanel.setLeftComponent(layout);
			
			layout = LinearLayoutWidget.horz(0, null);
			layout.addComponent(this.shotList, 4);
			layout.addComponent(this.groupList, 6);
			topSplitPanel.setRightComponent(layout);
			this.setTopComponent(topSplitPanel);
			
			this.setBottomComponent(this.ensembleList);
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			
			this.shotList.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.shotList.getTable().getSelectionModel().addListSelectionListener(this);
			
			this.groupList.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.groupList.getTable().getSelectionModel().addListSelectionListener(this);
			
			this.loadColumnLists();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void handleMessenger(Messenger.Message message, Object arg0, Object arg1)
	{
		try
		{
			if (message == Messenger.Message.ProjectVersionChanged || message == Messenger.Message.ColumnsModified)
			{
				this.loadColumnLists();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object source, Object obj)
	{
	}
	
	protected class RowGroup
	{
		public int primaryKey;
		public int secondaryKey;
		public int tertiaryKey;
		public ArrayList<Integer> rowIndexes = new ArrayList<Integer>();
		
		public RowGroup(int key1, int key2, int key3, int index)
		{
			this.primaryKey = key1;
			this.secondaryKey = key2;
			this.tertiaryKey = key3;
			this.rowIndexes.add(index);
		}
		
		public void addRow(int index)
		{
			this.rowIndexes.add(index);
		}
	}
	
	public static class RowGroupComparator implements Comparator<RowGroup>
	{
		@Override
		public int compare(RowGroup g1, RowGroup g2)
		{
			try
			{
				if (g1.primaryKey < g2.primaryKey)
				{
					return -1;
				}
				else if (g1.primaryKey > g2.primaryKey)
				{
					return 1;
				}
				if (g1.secondaryKey < g2.secondaryKey)
				{
					return -1;
				}
				else if (g1.secondaryKey > g2.secondaryKey)
				{
					return 1;
				}
				if (g1.tertiaryKey < g2.tertiaryKey)
				{
					return -1;
				}
				else if (g1.tertiaryKey > g2.tertiaryKey)
				{
					return 1;
				}
				return 0;
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
				return 0;
			}
		}
	}
	
	protected void showGroupRows(int row)
	{
		try
		{
			this.groupList.getTable().setModel(new DefaultTableModel());
			if (row < 0 || row >= this.groupModel.groups.size())
			{
				return;
			}
			
			this.rowModel = new RowTableModel();
			this.rowModel.rowIndexes = this.groupModel.groups.get(row).rowIndexes;
			this.rowModel.sourceTable = this.table;
			this.groupList.getTable().setModel(this.rowModel);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void reload()
	{
		try
		{
			// Clear previous results
			this.groups.clear();
			this.groupModel = new GroupTableModel();
			this.shotList.getTable().setModel(new DefaultTableModel());
			this.groupList.getTable().setModel(new DefaultTableModel());
			
			// Decide whether duplicate rows should be marked
			Table_Abstract associatedTable = null;
			String killType = "";
			if (this.tableName.equalsIgnoreCase(strings[0]))
			{
				killType = strings[1];
				associatedTable = RefractionSession.getInstance().shotTable();
			}
			if (this.tableName.equalsIgnoreCase(strings[15]))
			{
				killType = strings[9];
				associatedTable = RefractionSession.getInstance().receiverTable();
			}
			boolean killingShots = false;
			try
			{
				killingShots = this.connection == RefractionSession.getInstance().getDatabase() && associatedTable != null;
			}
			catch (Exception e)
			{
				throw e;
			}
			
			if (killingShots)
			{
				try
				{
					// Add the kill column to the table
					this.connection.addColumn(this.tableName, strings[11], 0);
					this.connection.executeUpdate(strings[7] + this.tableName + strings[14]);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
			this.table = this.connection.queryTable(this.tableName, strings[2] + this.tableName, Pecos.ALL_ROWS);
			
			// Set up the columns
			int shotColumn = -9999;
			int lineColumn = -9999;
			int pointColumn = -9999;
			int killColumn = -9999;
			try
			{
				if (killingShots)
				{
					if (table.column_exists(strings[12]))
					{
						killColumn = table.column_indexOfColumn(strings[12]);
					}
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			String colName = primaryCombo.getSelectedString();
			shotColumn = this.table.column_indexOfColumn(colName);
			groupModel.firstColumnName = colName;
			if (this.secondaryCombo.getSelectedIndex() >= 1)
			{
				colName = secondaryCombo.getSelectedString();
				lineColumn = this.table.column_indexOfColumn(colName);
				groupModel.secondColumnName = colName;
				if (this.tertiaryCombo.getSelectedIndex() >= 1)
				{
					colName = this.tertiaryCombo.getSelectedString();
					pointColumn = this.table.column_indexOfColumn(colName);
					groupModel.thirdColumnName = colName;
				}
			}
			
			// Group the rows
			for (int i = 0; i < this.table.row_count(); i++)
			{
				int shot = 0;
				int line = 0;
				int point = 0;
				shot = this.table.getInt(i, shotColumn);
				if (lineColumn >= 0)
				{
					line = this.table.getInt(i, lineColumn);
				}
				if (pointColumn >= 0)
				{
					point = this.table.getInt(i, pointColumn);
				}
				// Unkill this shot
				try
				{
					if (killColumn >= 0)
					{
						this.table.putInt(i, killColumn, 0);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				try
				{
					if (!this.groups.containsKey(shot, line, point))
					{
						RowGroup r = new RowGroup(shot, line, point, i);
						this.groups.put(r, shot, line, point);
					}
					else
					{
						if (killColumn >= 0)
						{
							// Kill this duplicate shot
							try
							{
								this.table.putInt(i, killColumn, 1);
							}
							catch (Exception e)
							{
								throw e;
							}
						}
						RowGroup r = this.groups.get(shot, line, point);
						try
						{
							if (r.rowIndexes.size() == 1)
							{
								this.groupModel.groups.add(r);
							}
						}
						catch (Exception e)
						{
							throw e;
						}
						r.addRow(i);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			
			// Write back the kill column
			if (killColumn >= 0)
			{
				try
				{
					this.connection.updateTable(this.table, strings[12]);
					RefractionSession.getInstance().refresh();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
			
			if (this.groupModel.groups.size() >= 1)
			{
				Collections.sort(this.groupModel.groups, new RowGroupComparator());
				this.shotList.getTable().setModel(groupModel);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void loadColumnLists()
	{
		try
		{
			this.stale = false;
			this.dirty = false;
			this.columnNames = connection.getColumnNames(this.tableName);
			
			this.primaryCombo.setStringArray(this.columnNames);
			
			this.columnNames.set(0, strings[3]);
			this.secondaryCombo.setStringArray(this.columnNames);
			this.tertiaryCombo.setStringArray(this.columnNames);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected class GroupTableModel extends AbstractTableModel
	{
		public String firstColumnName = "";
		public String secondColumnName;
		public String thirdColumnName;
		public ArrayList<RowGroup> groups;
		
		protected GroupTableModel()
		{
			secondColumnName = groupStrings[4];
			thirdColumnName = groupStrings[5];
			groups = new ArrayList<RowGroup>();
		}
		
		public boolean accepts(String table)
		{
			return true;
		}
		
		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
		
		@Override
		public String getColumnName(int col)
		{
			try
			{
				if (col == 0) { return this.firstColumnName; }
				if (col == 1) { return this.secondColumnName; }
				if (col == 2) { return this.thirdColumnName; }
				if (col == 3) { return groupStrings[3]; }
				else { return groupStrings[6]; }
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
				return groupStrings[2];
			}
		}
		
		@Override
		public int getRowCount()
		{
			if (this.groups == null) { return 0; }
			return this.groups.size();
		}
		
		@Override
		public int getColumnCount()
		{
			return 4;
		}
		
		@Override
		public Object getValueAt(int row, int col)
		{
			try
			{
				if (col == 0) { return Integer.toString(this.groups.get(row).primaryKey); }
				if (col == 1) { return Integer.toString(this.groups.get(row).secondaryKey); }
				if (col == 2) { return Integer.toString(this.groups.get(row).tertiaryKey); }
				if (col == 3) { return Integer.toString(this.groups.get(row).rowIndexes.size()); }
				else { return groupStrings[1]; }
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
				return groupStrings[0];
			}
		}
		
		private static final String[] groupStrings;
		// Decodes this model's string table
		static
		{
			String[] temp = new String[7];
			int temp_counter = 0;
			String[] sources = { "", "" };
			char[] firstLengths = { '\u0005', '\b' };
			int[] keys = { 85, 13 };
			for (int part = 0; part < sources.length; part++)
			{
				String temp_str = sources[part];
				char temp_char = firstLengths[part];
				int temp_num = 0;
				while (temp_str.length() > 0)
				{
					char[] temp_array = temp_str.substring(temp_num, temp_num + temp_char).toCharArray();
					for (int j = 0; j < temp_array.length; j++)
					{
						int mask;
						switch (j % 7)
						{
						case 0: mask = 93; break;
						case 1: mask = 106; break;
						case 2: mask = 54; break;
						case 3: mask = 103; break;
						case 4: mask = 121; break;
						case 5: mask = 27; break;
						default: mask = 48; break;
						}
						temp_array[j] = (char) (temp_array[j] ^ (keys[part] ^ mask));
					}
					temp[temp_counter++] = new String(temp_array).intern();
					temp_num += temp_char;
					if (temp_num >= temp_str.length())
					{
						break;
					}
					temp_char = temp_str.charAt(temp_num);
					temp_num++;
				}
			}
			groupStrings = temp;
		}
	}
	
	protected class RowTableModel extends AbstractTableModel
	{
		public ArrayList<Integer> rowIndexes;
		public Table_Abstract sourceTable;
		
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
		public String getColumnName(int col)
		{
			try
			{
				return this.sourceTable.column_name(col);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
				return rowStrings[0];
			}
		}
		public int getRowCount()
		{
			try
			{
				return this.rowIndexes.size();
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
				return 0;
			}
		}
		public int getColumnCount()
		{
			try
			{
				return this.sourceTable.column_count();
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
				return 0;
			}
		}
		public Object getValueAt(int row, int col)
		{
			try
			{
				int r = this.rowIndexes.get(row);
				return this.sourceTable.getString(r, col);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
				return rowStrings[1];
			}
		}
		
		private static final String[] rowStrings;
		// Decodes this model's string table
		static
		{
			String[] temp = new String[2];
			int temp_counter = 0;
			String temp_str = "";
			char temp_char = '\u0005';
			int temp_num = 0;
			while (temp_str.length() > 0)
			{
				char[] temp_array = temp_str.substring(temp_num, temp_num + temp_char).toCharArray();
				for (int j = 0; j < temp_array.length; j++)
				{
					int mask;
					switch (j % 7)
					{
					case 0: mask = 23; break;
					case 1: mask = 100; break;
					case 2: mask = 93; break;
					case 3: mask = 9; break;
					case 4: mask = 72; break;
					case 5: mask = 32; break;
					default: mask = 55; break;
					}
					temp_array[j] = (char) (temp_array[j] ^ (73 ^ mask));
				}
				temp[temp_counter++] = new String(temp_array).intern();
				temp_num += temp_char;
				if (temp_num >= temp_str.length())
				{
					break;
				}
				temp_char = temp_str.charAt(temp_num);
				temp_num++;
			}
			rowStrings = temp;
		}
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			if (e.getSource() == this.shotList.getTable().getSelectionModel())
			{
				if (this.table == null) { return; }
				int selectedGroupRow = this.shotList.getTable().getSelectedRow();
				this.showGroupRows(selectedGroupRow);
			}
			if (e.getSource() == this.groupList.getTable().getSelectionModel())
			{
				if (this.table == null) { return; }
				
				int selectedModelRow = this.groupList.getTable().getSelectedRow();
				if (selectedModelRow < 0) { return; }
				int tableRow = this.rowModel.rowIndexes.get(selectedModelRow);
				
				int columnIndex = this.table.column_indexOfColumn(this.derivedColumn);
				int id = this.table.getInt(tableRow, columnIndex);
				Ensemble e1 = new Ensemble();
				RefractionSession.getInstance().getTraceData().populateEnsemble(e1, this.derivedColumn, id, id);
				Table_Abstract t = Tools_Ensemble.createPopulatedTable(e1, strings[16]);
				
				this.ensembleList.getTable().setModel(new TableModelAdapter(t));
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionSession.getInstance();
			
			if (e.getSource() == this.reloadButton)
			{
				this.reload();
				return;
			}
			if (e.getSource() == this.refreshButton)
			{
				this.loadColumnLists();
				return;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return;
		}
	}

	private static final String[] strings;
	// Decodes the panel's string table
	static
	{
		String[] temp = new String[17];
		int temp_counter = 0;
		String[] sources = { "", "" };
		char[] firstLengths = { '\u0004', '\b' };
		int[] keys = { 102, 118 };
		for (int part = 0; part < sources.length; part++)
		{
			String temp_str = sources[part];
			char temp_char = firstLengths[part];
			int temp_num = 0;
			while (temp_str.length() > 0)
			{
				char[] temp_array = temp_str.substring(temp_num, temp_num + temp_char).toCharArray();
				for (int j = 0; j < temp_array.length; j++)
				{
					int mask;
					switch (j % 7)
					{
					case 0: mask = 43; break;
					case 1: mask = 17; break;
					case 2: mask = 75; break;
					case 3: mask = 1; break;
					case 4: mask = 56; break;
					case 5: mask = 36; break;
					default: mask = 12; break;
					}
					temp_array[j] = (char) (temp_array[j] ^ (keys[part] ^ mask));
				}
				temp[temp_counter++] = new String(temp_array).intern();
				temp_num += temp_char;
				if (temp_num >= temp_str.length())
				{
					break;
				}
				temp_char = temp_str.charAt(temp_num);
				temp_num++;
			}
		}
		strings = temp;
	}

}
