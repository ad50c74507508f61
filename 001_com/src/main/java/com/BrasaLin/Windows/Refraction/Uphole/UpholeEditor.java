/*
 * Presents a wizard page with a ten-row table whose three text columns are edited through one
 * shared combo box listing the names in the ColumnConfig, plus a checkbox that sets the flag on
 * the third text column. Rows live in one in-memory table that is kept for the life of the page,
 * while the SelectableTableModel wrapping it is rebuilt on every show so the combo options follow
 * the current names. On leave, each name chosen in a cell is replaced in config.columnNames by a
 * column-specific prefix plus the row index. Every failure is handed to ExceptionMonitor instead
 * of being thrown.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.SelectableTableModel;
import com.BrasaLin.Refraction.Uphole.ColumnConfig;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.table.DefaultTableModel;

/**
 * Wizard hooks are onShow, which rebuilds the model, and onLeave, which renames the chosen
 * entries; canAdvance always returns true.
 */
public class UpholeEditor extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
	protected TableWidget tableWidget;
	/**
	 * Backing rows shared by every model built over it, so cell choices survive a refresh.
	 */
	protected Table_Memory memoryTable;
	protected ColumnConfig config;
	/**
	 * Replaced by refreshTable; actionPerformed always acts on the model current at the time.
	 */
	protected SelectableTableModel tableModel;
	protected JCheckBox selectCheckBox;

	protected ArrayList<String> candidates=new ArrayList<>();
	protected ArrayList<String> skipped=new ArrayList<>();
	protected ArrayList<String> names=new ArrayList<>();

	/**
	 * Indexes returned by column_append; they address both the memory table and the JTable column
	 * model.
	 */
	protected int idColumn, firstTextColumn, secondTextColumn, thirdTextColumn;

	/**
	 * Filled once by the static block; labels, column names, excluded names and rename prefixes
	 * are all read from it by index.
	 */
	private static final String[] STRINGS;

	//Decodes the string table; every chunk after the first is preceded by its length
	static
	{
		// Twenty slots; count advances by one per chunk processed.
		String[] decoded=new String[20];
		int count=0;
		String encoded="";
		int encodedLength="".length();
		int chunkLength=7;
		int key=94;
		boolean secondPass=false;
		int position=-1;
		while(encodedLength>0)
		{
			position++;
			char[] chars=encoded.substring(position, position+chunkLength).toCharArray();
			for(int index=0; index<chars.length; index++)
			{
				int mask;
				// Each character is XORed with the key combined with one of seven masks, chosen by
				// the character's position modulo 7.
				switch(index%7)
				{
					case 0:
						mask=116;
						break;
					case 1:
						mask=50;
						break;
					case 2:
						mask=12;
						break;
					case 3:
						mask=75;
						break;
					case 4:
						mask=93;
						break;
					case 5:
						mask=65;
						break;
					default:
						mask=18;
						break;
				}
				chars[index]=(char)(chars[index]^(key^mask));
			}
			decoded[count++]=new String(chars).intern();
			position+=chunkLength;
			// The character after a chunk gives the next chunk's length; the increment at the loop
			// top then steps past it to the chunk's first character.
			if(position<encodedLength)
			{
				chunkLength=encoded.charAt(position);
				continue;
			}
			// After the second source is finished the loop ends; otherwise it switches to the
			// second source with its own first length and key, and position restarts at -1 so the
			// increment yields 0.
			if(secondPass)
				break;
			encoded="";
			encodedLength="".length();
			chunkLength=9;
			key=116;
			secondPass=true;
			position=-1;
		}
		STRINGS=decoded;
	}

	public UpholeEditor(ColumnConfig columnConfig)
	{
		super(Direction.Vertical, 3, null);
		tableWidget=new TableWidget();
		memoryTable=new Table_Memory();
		selectCheckBox=new JCheckBox(STRINGS[4]);

		try
		{
			this.config=columnConfig;

			// Starts unchecked, so the third text column's flag begins false.
			addComponent(selectCheckBox, 0);
			selectCheckBox.setSelected(false);
			selectCheckBox.addActionListener(this);

			{
				tableWidget.getTable().setGridColor(Color.black);
				tableWidget.getTable().setShowGrid(true);
				addComponent(tableWidget, 10);
			}
			// Temporary empty model; the table gets its real model once the columns and rows
			// exist.
			tableWidget.getTable().setModel(new DefaultTableModel());

			int row;
			memoryTable.setName(STRINGS[13]);

			idColumn=memoryTable.column_append(STRINGS[3], DataType.Int);
			firstTextColumn=memoryTable.column_append(STRINGS[16], DataType.Text);
			secondTextColumn=memoryTable.column_append(STRINGS[2], DataType.Text);
			thirdTextColumn=memoryTable.column_append(STRINGS[7], DataType.Text);

			ArrayList<String> options=new ArrayList<>();
			// A single space is the blank choice; renumberEntries skips cells holding it.
			options.add(" ");
			for(String name : config.columnNames)
			{
				if(!(name.equalsIgnoreCase(STRINGS[0])) && !(name.equalsIgnoreCase(STRINGS[14])) && !(name.equalsIgnoreCase(STRINGS[18])))
					options.add(name);
			}

			// Ten fixed rows, each storing the row index from row_increment in the id column.
			for(row=0; row<10; row++)
			{
				int newRow=memoryTable.row_increment();
				memoryTable.putInt(newRow, idColumn, newRow);
			}

			tableModel=new SelectableTableModel(memoryTable);
			tableWidget.getTable().setModel(tableModel);

			{
				// One editor and renderer serve all three text columns, so they offer the same
				// option list.
				SelectableTableModel.ComboBoxCellEditor cellEditor=tableModel.createComboBoxEditor(options);
				SelectableTableModel.StringCellRenderer cellRenderer=tableModel.createStringRenderer();

				tableWidget.getTable().getColumnModel().getColumn(firstTextColumn).setCellEditor(cellEditor);
				tableWidget.getTable().getColumnModel().getColumn(firstTextColumn).setCellRenderer(cellRenderer);
				tableWidget.getTable().getColumnModel().getColumn(secondTextColumn).setCellEditor(cellEditor);
				tableWidget.getTable().getColumnModel().getColumn(secondTextColumn).setCellRenderer(cellRenderer);
				tableWidget.getTable().getColumnModel().getColumn(thirdTextColumn).setCellEditor(cellEditor);
				tableWidget.getTable().getColumnModel().getColumn(thirdTextColumn).setCellRenderer(cellRenderer);
			}

			{
				// The id column's flag is false; the third text column follows the checkbox.
				tableModel.setColumnFlags(idColumn, false);
				tableModel.setColumnFlags(firstTextColumn, true);
				tableModel.setColumnFlags(secondTextColumn, true);
				tableModel.setColumnFlags(thirdTextColumn, selectCheckBox.isSelected());
			}

			tableWidget.setColumnWidth(idColumn, 200);
			tableWidget.setColumnWidth(firstTextColumn, 200);
			tableWidget.setColumnWidth(secondTextColumn, 200);
			tableWidget.setColumnWidth(thirdTextColumn, 200);
		}
		catch(Exception ex)
		{
			// A failure part way through leaves the page only partly built.
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns the first config name that contains the STRINGS[10] text, ignoring case, and that,
	 * after removing every match of the regex STRINGS[9], equals the decimal form of
	 * sequenceNumber; otherwise null.
	 */
	protected String findEntry(int sequenceNumber)
	{
		try
		{
			String typeInteger=STRINGS[10];

			for(String name : config.columnNames)
			{
				if(name.toLowerCase().contains(typeInteger.toLowerCase()))
				{
					String string=name.replaceAll(STRINGS[9], "");

					if(Integer.toString(sequenceNumber).equalsIgnoreCase(string))
						return name;
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	/**
	 * Same search as findEntry, but with STRINGS[5] as the contained text and STRINGS[17] as the
	 * regex removed.
	 */
	protected String findLabel(int sequenceNumber)
	{
		try
		{
			String typeInteger=STRINGS[5];

			for(String name : config.columnNames)
			{
				if(name.toLowerCase().contains(typeInteger.toLowerCase()))
				{
					String string=name.replaceAll(STRINGS[17], "");

					if(Integer.toString(sequenceNumber).equalsIgnoreCase(string))
						return name;
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	/**
	 * Same search as findEntry, but with STRINGS[11] as the contained text.
	 */
	protected String findValue(int sequenceNumber)
	{
		try
		{
			String typeInteger=STRINGS[11];

			for(String name : config.columnNames)
			{
				if(name.toLowerCase().contains(typeInteger.toLowerCase()))
				{
					String string=name.replaceAll(STRINGS[9], "");

					if(Integer.toString(sequenceNumber).equalsIgnoreCase(string))
						return name;
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	/**
	 * Walks every cell outside the id column; a cell whose text equals a config name, ignoring
	 * case, gets that name renamed by its column's prefix and its row.
	 */
	protected void renumberEntries()
	{
		try
		{
			Table_Abstract table=tableModel.getTable();

			for(int row=0; row<table.row_count(); row++)
			{
				for(int column=0; column<table.column_count(); column++)
				{
					if(column==idColumn)
						continue;

					String escapeString=table.getString(row, column);

					if((escapeString==null) || escapeString.equalsIgnoreCase(" "))
						continue;

					for(String name : config.columnNames)
					{
						if(name.equalsIgnoreCase(escapeString))
						{
							String newName="";

							if(column==firstTextColumn)
							{
								// The suffix is the row position, not the id column's value; a
								// name picked in row 2 of the first text column becomes
								// STRINGS[15] followed by 2.
								String string=Integer.toString(row);
								newName=STRINGS[15]+string;
							}
							else if(column==secondTextColumn)
							{
								String string=Integer.toString(row);
								newName=STRINGS[8]+string;
							}
							else if(column==thirdTextColumn)
							{
								String string=Integer.toString(row);
								newName=STRINGS[6]+string;
							}

							// Columns other than the three text columns leave newName empty and
							// rename nothing.
							if(newName.length()>0)
								config.columnNames.set(config.columnNames.indexOf(name), newName);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Builds a fresh model over the same memoryTable and fresh options from config.columnNames, so
	 * renames made by onLeave show up in the combo box.
	 */
	protected void refreshTable()
	{
		try
		{
			//Text Combo Options
			{
				ArrayList<String> optionNames=new ArrayList<>();
				optionNames.add(" ");
				for(String name : config.columnNames)
				{
					if(!(name.equalsIgnoreCase(STRINGS[19])) && !(name.equalsIgnoreCase(STRINGS[1])) && !(name.equalsIgnoreCase(STRINGS[12])))
						optionNames.add(name);
				}

				tableModel=new SelectableTableModel(memoryTable);
				tableWidget.getTable().setModel(tableModel);

				{
					SelectableTableModel.ComboBoxCellEditor cellEditor=tableModel.createComboBoxEditor(optionNames);
					SelectableTableModel.StringCellRenderer cellRenderer=tableModel.createStringRenderer();

					// Editors and renderers are attached again because the table has just been
					// given a new model.
					tableWidget.getTable().getColumnModel().getColumn(firstTextColumn).setCellEditor(cellEditor);
					tableWidget.getTable().getColumnModel().getColumn(firstTextColumn).setCellRenderer(cellRenderer);
					tableWidget.getTable().getColumnModel().getColumn(secondTextColumn).setCellEditor(cellEditor);
					tableWidget.getTable().getColumnModel().getColumn(secondTextColumn).setCellRenderer(cellRenderer);
					tableWidget.getTable().getColumnModel().getColumn(thirdTextColumn).setCellEditor(cellEditor);
					tableWidget.getTable().getColumnModel().getColumn(thirdTextColumn).setCellRenderer(cellRenderer);
				}

				tableModel.setColumnFlags(idColumn, false);
				tableModel.setColumnFlags(firstTextColumn, true);
				tableModel.setColumnFlags(secondTextColumn, true);
				// Reapplies the checkbox state so it carries over to the new model.
				tableModel.setColumnFlags(thirdTextColumn, selectCheckBox.isSelected());
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public GenericObjectListener getObjectListener()
	{
		// The page has no object listener to offer.
		return null;
	}

	@Override
	public void onLeave()
	{
		try
		{
			//Rename the selected entries after the row they were placed in
			renumberEntries();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent action)
	{
		try
		{
			if(action.getSource()==selectCheckBox)
			{
				// Updates only the current model's flag; refreshTable reapplies it from the
				// checkbox.
				tableModel.setColumnFlags(thirdTextColumn, selectCheckBox.isSelected());
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void onShow()
	{
		// Rebuilt on every show so the options match the current names.
		refreshTable();
	}

	@Override
	public void reset()
	{

	}

	@Override
	public boolean canAdvance()
	{
		// No check is made before advancing.
		return true;
	}

	public void handleGenericObjectListener(Object sender, Object data)
	{
	}
}
