/*
 * Lets the user fill one column of a target table with values looked up by id from a table in the
 * session's source database. The target is the session's shot or receiver table in the Geometry
 * context, or a whole table queried from the source database in the Import context. Choosing a
 * source table refreshes its key and value column lists. On OK, applyMapping maps each target id
 * to its row and optionally presets the output column to a default. It then queries the source key
 * and value columns, copies values into rows whose id matches, and saves only that column back.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/** TableLinkDialog - fills a column of a geometry or import table with values looked up by id in a database table */

public class TableLinkDialog extends JDialog implements GenericObjectListener.Listener, ActionListener 
{
	/**
	 * Decides both where table is loaded from in the constructor and which database applyMapping
	 * saves it to.
	 */
	protected com.BrasaLin.Refraction.RefractionContext sourceType;		//RefractionContext
	protected String tableName;						//table source
	protected com.BrasaLin.Refraction.RefractionSession session;
	
	//depending on sourceType (import or geometry), we use a different table
	protected Table_Abstract table;
	
	/**
	 * strings is static, so its initializer has already run when these instance fields are set.
	 */
	protected JButton cancelButton = new JButton(strings[15]);
	protected JButton okButton = new JButton(strings[6]);
	
	protected ComboStringListWrapper tableCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper valueCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper keyCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();		//output column (existing column)
	protected ComboStringListWrapper idColumnCombo = new ComboStringListWrapper();	//id column (existing column)
	protected JCheckBox fillCheckBox = new JCheckBox(strings[8]);
	protected JTextField fillValueField = new JTextField(strings[20]);

	public TableLinkDialog(com.BrasaLin.Refraction.RefractionContext sourceType, String tableName)
	{
		try
		{
			this.sourceType = sourceType;
			this.tableName = tableName;
			session = com.BrasaLin.Refraction.RefractionSession.getInstance();
			
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget contentPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
						
			GridLayoutWidget tableColumnPanel = contentPanel.createGridLayoutWidget(3, strings[17], 0);
			int i=0;
			tableColumnPanel.addSimple(i++,new JLabel(strings[21]),tableCombo);
			tableColumnPanel.addSimple(i++,new JLabel(strings[0]),keyCombo);		//JDBC only
			tableColumnPanel.addSimple(i++,new JLabel(strings[10]),valueCombo);	//JDBC only

			// Every change of source table reaches handleGenericObjectListener, which reloads the
			// key and value combos.
			tableCombo.listener().addListener(this);
			
			// If tableName matches neither entry, table stays null. The column-name call below
			// then throws, the exception goes to ExceptionMonitor, and the dialog is never shown.
			if(sourceType == com.BrasaLin.Refraction.RefractionContext.Geometry)
			{
				if(tableName.equalsIgnoreCase(strings[13]))
					table = session.shotTable();
				if(tableName.equalsIgnoreCase(strings[11]))
					table = session.receiverTable();
			}
			else if(sourceType == com.BrasaLin.Refraction.RefractionContext.Import)
			{
				com.BrasaLin.JDBC.DatabaseConnection jdbc = session.getSourceDatabase();
				// The whole table is read with Pecos.ALL_ROWS, using a query formed by appending
				// tableName to a text-table entry.
				table = jdbc.queryTable(tableName,strings[3]+tableName,Pecos.ALL_ROWS);
			}

			GridLayoutWidget geometryColumnsPanel = contentPanel.createGridLayoutWidget(3, strings[5], 0);
			i=0;
			geometryColumnsPanel.addSimple(i++,new JLabel(strings[22]),idColumnCombo);
			geometryColumnsPanel.addSimple(i++,new JLabel(strings[12]),columnCombo);
			geometryColumnsPanel.addSimple(i++,new JLabel(" "),fillCheckBox);
			geometryColumnsPanel.addSimple(i++,new JLabel(strings[16]),fillValueField);
			// Filling with a default starts off, so by default rows without a match keep their
			// current values.
			fillCheckBox.setSelected(false);
			fillCheckBox.addActionListener(this);
			
			//combo box content
			idColumnCombo.setStringArray(table.column_listOfNames());
			columnCombo.setStringArray(table.column_listOfNames());
			tableCombo.setStringArray(session.getSourceDatabase().getTableNames());
			String sel = tableCombo.getSelectedString();
			session.getSourceDatabase().getColumnNames(sel);	//list columns in table
			
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			buttonPanel.addStretch(10);
			buttonPanel.addComponent(okButton,0);
			buttonPanel.addComponent(cancelButton,0);
			buttonPanel.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			
			getContentPane().add(contentPanel,strings[1]);
			getContentPane().add(buttonPanel,strings[2]);

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			pack();
			// Runs after pack so the key and value combos match the first selected source table;
			// the width then grows by 200 pixels beyond the packed size.
			refreshColumnCombos();
			setSize((int)getSize().getWidth()+200,(int)getSize().getHeight());
			
			setTitle(strings[7]);
			setLocationRelativeTo(null);
			// Application-modal, so this call blocks until OK succeeds or Cancel or the window
			// close disposes the dialog.
			setVisible(true);
			requestFocus();
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}		
	}
	
	/**
	 * The key and value combos get the same column list, because the user picks both from the
	 * selected source table.
	 */
	protected void refreshColumnCombos() 
	{
		try
		{
			String sel = tableCombo.getSelectedString();
			ArrayList<String> columns = session.getSourceDatabase().getColumnNames(sel);	//list columns in table
			valueCombo.setStringArray(columns);
			keyCombo.setStringArray(columns);
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}		
	}

	protected com.BrasaLin.JDBC.DatabaseConnection getJdbcConnection() 
	{
		try
		{
			// This is the session's main database, not the source database that the lookups use.
			return com.BrasaLin.Refraction.RefractionSession.getInstance().getDatabase();
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}		
		return null;		
	}
	
	@Override
	public void handleGenericObjectListener(Object sender, Object arg) 
	{
		try
		{
			// Only events from tableCombo matter; any other sender is ignored.
			if(sender == tableCombo)
			{
				refreshColumnCombos();
			}
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}		
	}
	
	//user has pressed OK so map the data to table
	protected boolean applyMapping()
	{
		try
		{
			String outColumn = columnCombo.getSelectedString();
			String idColumn = idColumnCombo.getSelectedString();
			
			// An output column whose name matches either of two text-table entries is refused with
			// a message. Returning false keeps the dialog open.
			boolean preserveExisting = 
					outColumn.equalsIgnoreCase(strings[19]) || 
					outColumn.equalsIgnoreCase(strings[9]);
			
			if(preserveExisting)
			{
				JOptionPane.showMessageDialog(null,strings[18]," ",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			int idColumnIndex = table.column_indexOfColumn(idColumn);
			int outColumnIndex = table.column_indexOfColumn(outColumn);

			//use id to populate table rows
			//we create a hash map of table ids then use sql query to lookup data
			HashMap_Integer ids = new HashMap_Integer();
			// Maps each target id to its row before anything is changed. For example, ids 5, 7, 5
			// fail on the third row, and the method returns with the table untouched.
			for(int irow=0; irow<table.row_count(); irow++)
			{
				int id = table.getInt(irow, idColumnIndex);
				if(ids.containsKey(id))
				{
					JOptionPane.showMessageDialog(null,strings[4]," ",JOptionPane.ERROR_MESSAGE);
					return false;
				}
				ids.put(id,irow);
			}
			//fill column with default value?
			if(fillCheckBox.isSelected())
			{
				// The fill runs before the lookup, so it acts as the value for unmatched rows. For
				// example, with target ids 5 and 7, fill 0 and a source holding only 5→2.5, row 7
				// ends at 0 and row 5 at 2.5.
				double defaultValue = Tools_Widget.extractDouble(fillValueField,-9999,-1e20,1e20);
				for(int irow=0; irow<table.row_count(); irow++)
					table.putDouble(irow, outColumnIndex, defaultValue);
			}
			
			String tblName = tableCombo.getSelectedString();
			String idName = keyCombo.getSelectedString();
			String dataName = valueCombo.getSelectedString();

			// The format entry receives the key column, the value column and the table name, in
			// that order.
			String query = String.format(strings[14],idName,dataName,tblName); 
			Table_Abstract tableData = session.getSourceDatabase().queryTable(tblName,query,Pecos.ALL_ROWS);
			
			int idColumnIndex2 = tableData.column_indexOfColumn(idName);
			int outColumnIndex2 = tableData.column_indexOfColumn(dataName);			
			
			//map table data to table on given column
			for(int irow=0; irow<tableData.row_count(); irow++)
			{
				int id = tableData.getInt(irow, idColumnIndex2);
				double value = tableData.getDouble(irow, outColumnIndex2);

				// Source ids absent from the target are skipped. If a source id appears twice, the
				// later row's value overwrites the earlier one.
				if(ids.containsKey(id))
				{
					int irow2 = ids.get(id);
					table.putDouble(irow2, outColumnIndex, value);
				}
			}
			
			//save changes back to database
			if(this.sourceType == com.BrasaLin.Refraction.RefractionContext.Geometry)
				session.getDatabase().updateTable(table,outColumn);
			// Import edits go back to the source database, while the Geometry branch above writes
			// to the session's main database; both save only outColumn.
			if(this.sourceType == com.BrasaLin.Refraction.RefractionContext.Import)
				session.getSourceDatabase().updateTable(table,outColumn);
			return true;
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}		
		// Reached only after an exception, so OK leaves the dialog open.
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == okButton)
			{
				// OK closes the dialog only when the mapping has fully run and been saved.
				if(!applyMapping())
					return;
				dispose();
			}
			else if(e.getSource() == cancelButton)
				dispose();
		}
		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}		
	}
	

	// decodes the dialog's text table from two encoded parts
	private static final String strings[];
	/**
	 * Decodes two encoded parts one after the other into the same 23-slot table, with each part
	 * having its own first chunk length and mask. Each later chunk's length is read from the
	 * character that follows the previous chunk.
	 */
	static 
	{
		int i=0; 
		String[] localStrings = new String[23]; 
		String[] encodedParts = { "", "" };
		int[] firstLengths = { 17, 12 };
		int[] masks = { 30, 107 };
		for (int part = 0; part < encodedParts.length; part++) {
			String encoded = encodedParts[part];
			int encodedLength = encoded.length();
			int chunkLength = firstLengths[part];
			int pos = -1;
			for (;encodedLength > 0;) {
				pos++;
				char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
				int mask = masks[part];
				for (int k = 0; chars.length > k ; k++) {
					int m = chars[k];
					switch (k % 7) {case 0: m ^= 10; break;case 1: m ^= 97; break;case 2: m ^= 36; break;case 3: m ^= 51; break;case 4: m ^= 79; break;case 5: m ^= 27; break;default: m ^= 90;}
					m ^= mask;
					chars[k] = (char)m;
				}
				localStrings[i++] = new String(chars).intern();
				pos += chunkLength;
				if(pos >= encodedLength) break;
				chunkLength = encoded.charAt(pos);
			}
		}
		strings = localStrings;
	}
}
