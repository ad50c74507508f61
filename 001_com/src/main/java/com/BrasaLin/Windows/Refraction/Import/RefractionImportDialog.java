/*
 * Modal dialog where the user builds a list of SEG-Y files to import, with each file's path,
 * derived name, trace count and status shown in a table. The filePaths list is the source of
 * truth, and reloadFileRows rebuilds fileTable from it, dropping files that Segy rejects. Button
 * and checkbox events go through actionPerformed, which ends each change with updateStatus; that
 * method enables OK only if at least one row exists, no derived name already exists under the
 * project path, and the chooser path is non-empty. Because the dialog is application-modal, the
 * constructor returns only after dispose, and callers then read confirmed and the getters.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionCallback;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.RadioChoiceWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.RadioChoicePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RefractionImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{
	
	public boolean confirmed = false;
	public boolean isOptionSelected() { return optionCheckBox.isSelected(); }
	public int getMaxTraces()
	{
		return Tools_Widget.extractInteger(maxTracesField, 
				1000, 100, 10000);
	}
	
	/**
	 * Shows the one message for the first failed check in updateStatus, or stays blank when OK is
	 * enabled.
	 */
	protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
	protected JButton okButton = new JButton(stringTable[21]);
	protected JButton cancelButton = new JButton(stringTable[6]);
	protected JCheckBox cleanNamesCheckBox = new JCheckBox(stringTable[4]);
	protected FileChooserWidget chooseFilesButton;
	protected JButton addButton;
	protected JButton clearButton;
	protected JButton removeButton;
	/**
	 * Holds one row per accepted file, in filePaths order; its rows are cleared and rebuilt on
	 * every reload rather than edited.
	 */
	protected Table_Abstract fileTable = new Table_Memory();
	protected TableModelAdapter tableModel;
	/**
	 * The column indexes come from column_append in the constructor, and every table read and
	 * write goes through them.
	 */
	protected int pathColumn;
	protected int nameColumn;
	protected int statusColumn;
	protected int tracesColumn;
	protected JTable tableView = new JTable();
	protected JCheckBox optionCheckBox = new JCheckBox(stringTable[2]);
	protected JTextField maxTracesField = new JTextField(stringTable[24]);
	protected RadioChoiceWidget primaryPanel = 
			new RadioChoiceWidget(3, stringTable[5]);
	protected RadioChoicePanel secondaryPanel = new RadioChoicePanel(3);
	protected ActionCallback action = null;
	/**
	 * Paths the user has picked, including ones Segy rejected; those stay in the list and are
	 * skipped again on each reload.
	 */
	protected ArrayList<String> filePaths = new ArrayList<String>();
	
	public RadioChoiceWidget getPrimaryPanel() { return primaryPanel; }
	public RadioChoicePanel getSecondaryPanel() { return secondaryPanel; }
	/**
	 * updateStatus requires this path to be non-empty before it enables OK.
	 */
	public String getPrimaryPanelLabel() { return chooseFilesButton.getPath(); }
	public Table_Abstract getFileTable() { return fileTable; }
	
	public RefractionImportDialog()
	{
		try
		{
			this.getContentPane().setLayout(new BorderLayout());
			
			// create components and layout manager
			
			LinearLayoutWidget vert = 
					LinearLayoutWidget.vert(3, null);
			
			LinearLayoutWidget horz = vert.createHorizontal(3, null, 0);
			addButton = horz.createButton(stringTable[23], this, 0);
			clearButton = horz.createButton(stringTable[10], this,0);
			removeButton = horz.createButton(stringTable[11], this, 0);
			horz.addStretch(10);
			horz.addComponent(cleanNamesCheckBox, 0);
			cleanNamesCheckBox.addActionListener(this);
			// Columns are appended before the TableModelAdapter is built, so the JTable's model
			// has all four columns from the start.
			pathColumn = fileTable.column_append(stringTable[0], DataType.Text);
			nameColumn = fileTable.column_append(stringTable[7], DataType.Text);
			tracesColumn = fileTable.column_append(stringTable[14], DataType.Int);
			statusColumn = fileTable.column_append(stringTable[3], DataType.Text);
			tableModel = new TableModelAdapter(fileTable);
			tableView.setModel(tableModel);
			
			vert.addComponent(new JScrollPane(tableView), 10);
			// The dialog is passed to the widget as its listener; handleGenericObjectListener
			// re-runs updateStatus whatever the sender.
			chooseFilesButton = new FileChooserWidget(false, false, 3, stringTable[18] , this);
			vert.addComponent(chooseFilesButton, 0);
			horz = vert.createHorizontal(3, null, 0);
			horz.addComponent(primaryPanel, 10);
			horz.addComponent(secondaryPanel, 10);

			vert.addComponent(createOptionsPanel(), 0);

			LinearLayoutWidget buttonPanel = 
					new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			buttonPanel.addComponent(statusLabel, 100);
			
			// add sub-panels to primary layout manager and set some other properties
			
			this.getContentPane().add(vert, stringTable[15]);
			this.getContentPane().add(buttonPanel, stringTable[13]);
			// With application modality, setVisible(true) below blocks until dispose, so all setup
			// must come before it.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing the window only hides it and leaves confirmed false, the same outcome as
			// Cancel.
			this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.setSize(850, 600);
			this.setTitle(stringTable[9]);
				
			// Runs before any file is added, so OK starts disabled.
			updateStatus();
			this.setLocationRelativeTo(null);
			fillNameColumn();
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	protected JComponent createOptionsPanel()
	{
		try
		{
			LinearLayoutWidget vert = LinearLayoutWidget
					.vert(3, stringTable[1]);
			vert.addComponent(new JLabel(stringTable[16]), 0);
			vert.addComponent(optionCheckBox, 0);
			vert.addHorzPair(new JLabel(stringTable[12]), 0, 
					maxTracesField, 10);
			maxTracesField.setEnabled(true);
			optionCheckBox.addActionListener(this);
			return vert;
		}
		catch(Exception e) { ExceptionMonitor.add(e); return null; }
	}
	
	/**
	 * Replaces each row's name with the first token of the path's file name, overwriting the name
	 * set by reloadFileRows. If the tokenizer returns no tokens, get(0) throws, the exception is
	 * logged, and the remaining rows keep their old names.
	 */
	protected void fillNameColumn()
	{
		try
		{
			for(int i = 0; i < fileTable.row_count(); i++)
			{
				String rawPath = fileTable.getString(i, pathColumn);
				File dataFile = new File(rawPath);
				String rawName = dataFile.getName();
				ArrayList<String> words = Tools_Strings.tokenizer(rawName, "", false);
				fileTable.putString(i, nameColumn, words.get(0)); // just first word
			}
			updateStatus();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	@Override 
	public void valueChanged(ListSelectionEvent e)
	{ 
		try { updateStatus(); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * OK is disabled and the label is reset first, so every early return below leaves the dialog
	 * unconfirmable. The checks run in order: empty table, existing names, then empty chooser
	 * path.
	 */
	protected void updateStatus()
	{
		try
		{
			okButton.setEnabled(false);
			statusLabel.setText(" ");
			statusLabel.setForeground(Color.RED);

			if(fileTable.row_count() < 1)
			{
				statusLabel.setText(stringTable[19]);
				return;
			}
			// any name that already exists in the project keeps OK disabled
			boolean existingFilesFound = false;
			String projectPath = SharedApplicationData.staticsProjectPath();
			for(int row = 0; row < fileTable.row_count(); row++)
			{
				String name = fileTable.getString(row, nameColumn);
				// The name is appended with no separator, so a project path "/p/" and the name
				// "line1" give "/p/line1".
				name = projectPath + "" + name;
				// The loop does not stop at the first match, so every row gets its status cell
				// set, either to the marker or to a blank.
				if(Tools_FileSystem.exists_path(name))
				{
					existingFilesFound = true;
					statusLabel.setText(stringTable[22]);
					fileTable.putString(row, statusColumn, stringTable[17]);
				}
				else
				{
					fileTable.putString(row, statusColumn, " ");
				}
			}
			// Tells the JTable to redraw after the status cells were written directly into
			// fileTable.
			tableModel.fireTableStructureChanged();
			if(existingFilesFound) return;
			String namePath = chooseFilesButton.getPath();
			if(namePath.isEmpty())
			{
				statusLabel.setText(stringTable[8]);
				return;
			}
			okButton.setEnabled(true);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object captured)
	{
		try
		{
			updateStatus();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	public ActionCallback getAction() { return action; }

	public String getHelpText() { return ""; }
	
	/**
	 * A new path is skipped only if it already appears in the table's path column; accepted paths
	 * are appended to filePaths, and the table is rebuilt from that list.
	 */
	protected void addFiles()
	{
		try
		{
			ArrayList<String> newPaths = Tools_Chooser.getFileNames(null);
			for(String newPath : newPaths)
			{
				boolean exists = false;
				for(int row = 0; row < fileTable.row_count(); row++)
				{
					String oldPath = fileTable.getString(row, pathColumn);
					exists = exists || oldPath.equals(newPath);
				}
				if(!exists) filePaths.add(newPath);
			}
			reloadFileRows();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }

	}
	
	/**
	 * Sets the name, path and trace columns but not status, so callers run updateStatus afterwards
	 * to fill status and re-check OK.
	 */
	protected void reloadFileRows()
	{
		try
		{
			fileTable.row_clear(true);
			for(String path : filePaths)
			{
				Segy segy = new Segy();
				segy.setFileName(path);
				// Unreadable files get no row, and the row index comes from row_increment only
				// after this check.
				if(!segy.isFileOK()) continue;
				int row = fileTable.row_increment();
				File file = new File(path);
				String name = file.getName();
				name = Tools_Strings.removeFileSuffix(name);
				if(cleanNamesCheckBox.isSelected())
				{
					name = Tools_Strings.removeCrap(name, false);
				}
				fileTable.putString(row, nameColumn, name);
				fileTable.putString(row, pathColumn, path);
				// The trace count is narrowed to int for the Int column.
				fileTable.putInt(row, tracesColumn, (int)segy.traceCount());
			}
			tableModel.fireTableStructureChanged();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{


		try
		{
			if(e.getSource() == cleanNamesCheckBox)
			{
				reloadFileRows();
				updateStatus();
				return;
			}
			if(e.getSource() == addButton)
			{
				addFiles();
				updateStatus();
				return;
			}
			if(e.getSource() == clearButton)
			{
				// Emptying filePaths makes the following reload produce an empty table, and
				// updateStatus then shows the no-files message.
				filePaths.clear();
				fileTable.row_clear(true);
				reloadFileRows();
				tableModel.fireTableStructureChanged();
				updateStatus();
				return;
			}
			if(e.getSource() == removeButton)
			{
				int rows[] = tableView.getSelectedRows();
				if(rows == null) return;
				// Rows map to paths through the path column, and ArrayList.remove(Object) drops
				// the first equal entry from filePaths.
				for(int i = rows.length - 1; i >= 0; i--)
				{
					filePaths.remove(fileTable.getString(rows[i], pathColumn));
				}
				reloadFileRows();
				updateStatus();
				return;
			}
			if(e.getSource() == okButton)
			{
				// The flag is set before dispose, so it is true when the blocked setVisible call
				// in the constructor returns.
				confirmed = true;
				this.dispose();
				return;
			}
			if(e.getSource() == cancelButton)
			{
				this.dispose();
				return;
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	/**
	 * Filled by the static initializer below, which runs at class initialization, before any
	 * instance field initializer above reads it.
	 */
	private static final String[] stringTable;
	// decodes the dialog's string table from two encoded blocks
	static 
	{
		// Has 25 slots; the highest index the class uses is 24.
		String[] table = new String[25];
		int i = 0;
		String fullString = "";
		int k = fullString.length();
		int length = 9;
		// Starts at -1 because each pass pre-increments it. The first part covers positions 0 to 8
		// (length 9), position then lands on 9, the char there gives the next length, and the next
		// part starts at 10.
		int position = -1;
		int baseKey = 61;
		boolean secondBlock = false;
		while(k > 0)
		{
			position++;
			String shortString = fullString.substring(position, position + length);
			char[] chars = shortString.toCharArray();
			for(int c = 0; c < chars.length; c++)
			{
				int key;
				// The key cycles by character index mod 7 and restarts at index 0 for each part.
				switch(c % 7)
				{
					case  0: { key = 1; break; }
					case  1: { key = 22; break; }
					case  2: { key = 63; break; }
					case  3: { key = 40; break; }
					case  4: { key = 86; break; }
					case  5: { key = 2; break; }
					default: { key = 53; break; }
				}
				// XOR with baseKey ^ key reverses itself, so applying the same step again restores
				// the input.
				chars[c] = (char)(chars[c] ^ (baseKey ^ key));
			}
			table[i++] = (new String(chars)).intern();
			position += length;
			if(position < k)
			{
				// the next part's length is stored in the data itself
				length = fullString.charAt(position);
				continue;
			}
			// After the second block ends the loop stops; otherwise it switches to the second
			// block with its own first length, 14, and base key, 26.
			if(secondBlock) break;
			fullString = "";
			k = fullString.length();
			length = 14;
			position = -1;
			baseKey = 26;
			secondBlock = true;
		}
		stringTable = table;
	}
}
