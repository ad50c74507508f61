/*
 * Builds a horizontally split editing pane: the left side shows the source panel's table widget,
 * and the right side holds tabs for the source navigator and for a grid built from the loaded
 * files. The load button asks the source panel's model to lay out a Table_Memory, adds one row per
 * file name from the pager, and shows the result through a TableModelAdapter. The add-column
 * button appends an integer column numbered from 1000, creates a database table from it and
 * exports the rows, then reloads. Per-tab settings are read in setTabIndex and written back
 * whenever the source panel notifies this listener. User-visible text comes from a static array
 * filled when the class loads.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Shared.LayoutOptions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class TableEditorPane extends JSplitPane implements FrameContent, GenericObjectListener.Listener, ActionListener, ApplicationFrame {
	/**
	 * Provides the file list (pager), the row model, the 1-based start index and both widgets; its
	 * listener events trigger saveSettings.
	 */
	protected DataTablePanel sourcePanel;
	protected JTabbedPane tabs;
	/**
	 * Null whenever no usable table is loaded; loadTable sets it only after a successful load, and
	 * addColumn refuses to run while it is null.
	 */
	protected Table_Abstract table = null;
	protected JTable grid = new JTable();
	protected JButton loadButton;
	protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
	protected JButton addColumnButton;
	protected JTextField columnNameField = new JTextField(STRINGS[19]);
	protected ParameterTree settings = new ParameterTree();
	/**
	 * Assigned only in setTabIndex, so saveSettings writes to a path built there.
	 */
	protected String settingsPath;
	protected LayoutOptions helper = new LayoutOptions();
	protected int tabIndex = 1;
	protected boolean flag = false;
	protected double threshold = 0.001;
	/**
	 * Filled by the static initializer below; each use reads a fixed slot of the 25.
	 */
	private static final String[] STRINGS;
	/**
	 * Constructor
	 */
	public TableEditorPane() {
		// The split is horizontal, so buildSourcePanel goes on the left and buildTabs on the
		// right.
		super(JSplitPane.HORIZONTAL_SPLIT);
		tabs = new JTabbedPane();
		try {
			sourcePanel = new DataTablePanel(true, true, null);
			sourcePanel.getListeners().addListener(this);
			setLeftComponent(buildSourcePanel());
			setRightComponent(buildTabs());
			// Applied after both sides are attached, so the smaller font reaches every child
			// component built above.
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			sourcePanel.getListeners().addListener(this);
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	/**
	 * TabIndex
	 */
	@Override
	public int getTabIndex() {
		return tabIndex;
	}
	/**
	 * TabIndex
	 */
	@Override
	public void setTabIndex(int index) {
		// The settings file path combines the project directory, a prefix, the index and a suffix,
		// so each tab index gets its own settings file.
		tabIndex = index;
		try {
			RefractionSession session = RefractionSession.getInstance();
			String directory = session.projectPath();
			String index_str = Integer.toString(tabIndex);
			settingsPath = directory + STRINGS[23] + index_str + STRINGS[8];
			settings.read(settingsPath);
			String fileName = settings.string_get(STRINGS[21], "");
			sourcePanel.loadFile(fileName);
			sourcePanel.getModel().setPath(fileName);
			// The stored start index defaults to 1, which loadTable treats as the first file.
			int index2 = settings.int_get(STRINGS[20], 1);
			sourcePanel.setIndexValue(index2);
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	/**
	 * TabTitle
	 */
	@Override
	public String getTitle() {
		return STRINGS[7];
	}
	/**
	 * HelpText
	 */
	@Override
	public String getDescription() {
		return STRINGS[15];
	}
	/**
	 * IconName
	 */
	@Override
	public String getSubtitle() {
		return STRINGS[6];
	}
	/**
	 * AllowsClose
	 */
	@Override
	public boolean isClosable() {
		return false;
	}
	/**
	 * BuildSourcePanel
	 */
	protected JComponent buildSourcePanel() {
		try {
			// Any failure is recorded and yields null, leaving the left side empty.
			return sourcePanel.getTableWidget();
		} catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}
	/**
	 * BuildTabs
	 */
	protected JComponent buildTabs() {
		try {
			// The navigator tab is added first and the grid tab second.
			tabs.addTab(STRINGS[3], sourcePanel.getNavigatorWidget());
			tabs.addTab(STRINGS[0], buildTablePanel());
			return tabs;
		} catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}
	/**
	 * BuildTablePanel
	 */
	protected JComponent buildTablePanel() {
		try {
			LinearLayoutWidget page = LinearLayoutWidget.vert(3, null);
			LinearLayoutWidget line = page.createHorizontal(3, null, 0);
			// Registers this pane as the listener; actionPerformed tells the buttons apart by
			// identity.
			loadButton = line.createButton(STRINGS[22], this, 0);
			line.addComponent(statusLabel, 10);
			page.addComponent(new JScrollPane(grid), 10);
			grid.setGridColor(Color.LIGHT_GRAY);
			grid.setShowGrid(true);
			line = page.createHorizontal(3, null, 0);
			addColumnButton = line.createButton(STRINGS[10], this, 0);
			line.addComponent(new JLabel(STRINGS[13]), 0);
			line.addComponent(columnNameField, 1);
			line.addStretch(8);
			// Must run after addColumnButton exists, because clearTable disables it; this also
			// starts the pane with an empty grid.
			clearTable();
			return page;
		} catch (Exception e) {ExceptionMonitor.add(e);}
		return null;
	}
	/**
	 * LoadTable
	 */
	protected void loadTable() {
		String[] labels = AsciiFormat.getFlags();
		try {
			// Clearing first means any early return below leaves an empty grid, a null table and a
			// disabled add-column button.
			clearTable();
			if (sourcePanel.getPager().getFiles().size() < 1) {
				statusLabel.setText(STRINGS[18]);
				statusLabel.setForeground(Color.red);
				return;
			}
			ArrayList<String> fileNames = sourcePanel.getPager().getFiles();
			if (sourcePanel.getModel().getItems().size() < 1) {
				statusLabel.setText(STRINGS[9]);
				statusLabel.setForeground(Color.red);
				return;
			}
			table = new Table_Memory();
			// If the model cannot lay out the columns, the half-built table is dropped.
			if (!sourcePanel.getModel().fillTable(table)) {
				table = null;
				statusLabel.setText(STRINGS[11]);
				statusLabel.setForeground(Color.red);
				return;
			}
			// The panel's index is 1-based: a value of 1 starts at entry 0, and 0 or a negative
			// value is clamped to 0. A start past the end skips the loop entirely.
			int index = sourcePanel.getIndexValue() - 1;
			index = Math.max(index, 0);
			int rowCount = 0;
			boolean stopped = false;
			for (int i = index; i < fileNames.size(); i++) {
				String fileName = fileNames.get(i);
				boolean empty = fileName.isEmpty();
				if (labels == null) {
					// without flags only the first entry is looked at
					rowCount = empty ? 1 : 0;
					stopped = true;
					break;
				}
				// Empty file names are skipped, so they never become rows.
				if (!empty) {
					sourcePanel.getModel().addRow(table, fileName);
				}
			}
			if (!stopped) rowCount = table.row_count();
			if (rowCount < 1) {
				table = null;
				statusLabel.setText(STRINGS[1]);
				statusLabel.setForeground(Color.red);
				return;
			}
			// On success the status shows the row count in blue, while every failure above shows
			// red text.
			statusLabel.setText(STRINGS[12] + table.row_count() + STRINGS[5]);
			statusLabel.setForeground(Color.blue);
			grid.setModel(new TableModelAdapter(table));
			// Enabled only here, so a column can be added only to a table that loaded with at
			// least one row.
			addColumnButton.setEnabled(true);
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	/**
	 * AddColumn
	 */
	protected void addColumn() {
		String[] labels = AsciiFormat.getFlags();
		try {
			if (table == null) {
				clearTable();
				return;
			}
			// The cleaned name is written back to the field, so the user sees exactly what was
			// checked.
			String columnName = columnNameField.getText();
			columnName = Tools_Strings.removeSpace(columnName);
			columnName = Tools_Strings.removeCrap(columnName);
			columnName = Tools_Strings.removeMostSpecialChars(columnName);
			columnNameField.setText(columnName);
			// A name that is shorter than two characters after cleaning is rejected with an error
			// dialog.
			if (columnName.length() < 2) {
				String message = STRINGS[2];
				String title = STRINGS[17];
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
				return;
			}
			RefractionSession session = RefractionSession.getInstance();
			DatabaseConnection db = session.getDatabase();
			// The name also becomes the database table name, so it must not collide with an
			// existing table.
			if (db.hasTable(columnName)) {
				String message = STRINGS[14];
				String title = STRINGS[24];
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The table takes the bare name, and the new column takes the name plus a suffix.
			table.setName(columnName);
			columnName += STRINGS[4];
			int col = table.column_append(columnName, DataType.Int);
			int rowIndex = 0;
			for (int i = 0; i < table.row_count(); i = rowIndex) {
				// Each row receives 1000 plus its index: row 0 gets 1000 and row 4 gets 1004.
				table.putInt(i, col, 1000 + i);
				rowIndex = i + 1;
				if (labels == null) return;
				if (labels != null) continue;
			}
			// The table is created before its rows are exported from row 0. The reload then
			// rebuilds the grid from the source files.
			db.createTable(table);
			db.exportRows(table, 0);
			loadTable();
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	/**
	 * ClearTable
	 */
	protected void clearTable() {
		try {
			statusLabel.setText(" ");
			grid.setModel(new DefaultTableModel());
			table = null;
			addColumnButton.setEnabled(false);
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	/**
	 * AddSource
	 */
	protected void addSource() {
		try {
			String sourcePath = sourcePanel.getFilePath();
			if (sourcePath.isEmpty()) return;
			sourcePanel.getModel().setPath(sourcePath);
			sourcePanel.getPager().refresh();
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	/**
	 * ActionPerformed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Events from any other source fall through and are ignored.
			if (e.getSource() == addColumnButton) {
				addColumn();
				return;
			}
			if (e.getSource() == loadButton) {
				loadTable();
				return;
			}
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	/**
	 * OnEvent
	 */
	public void onEvent(CellEvent event, int row, int col) {}
	/**
	 * SaveSettings
	 */
	protected void saveSettings() {
		try {
			// Stores the source panel's current file path, then writes the whole settings tree to
			// the path built in setTabIndex.
			settings.string_put(STRINGS[16], sourcePanel.getFilePath());
			settings.save(settingsPath);
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	/**
	 * HandleGenericObjectListener
	 */
	public void handleGenericObjectListener(final Object source, Object value) {
		try {
			// Only notifications from the source panel cause a save.
			if (source != sourcePanel) return;
			saveSettings();
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}

	/**
	 * XORs each character with the key combined with one of seven constants, chosen by position
	 * modulo 7, and stores the interned result in slot c.
	 */
	private static void decipher(String[] array, String str, int start, int c) {
		char[] ch = str.toCharArray();
		int n = ch.length, i = 0;
		for ( i = 0; n > i; i++){
			char x = ch[i];
			switch (i % 7) {
			case 0: x = (char)(x ^ (start ^ 62)); break;
			case 1: x = (char)(x ^ (start ^ 67)); break;
			case 2: x = (char)(x ^ (start ^ 25)); break;
			case 3: x = (char)(x ^ (start ^ 118)); break;
			case 4: x = (char)(x ^ (start ^ 106)); break;
			case 5: x = (char)(x ^ (start ^ 2)); break;
			default: x = (char)(x ^ (start ^ 7)); break;
			}
			ch[i] = x;
		}
		array[c] = new String(ch).intern();
	}

	// each chunk is followed by the length of the next one
	private static int decipherAll(String[] array, int count, String data, char chunkLength, int key) {
		int length = data.length();
		// Starting at -1 lets the increment land on 0 for the first chunk; later increments step
		// past the length character. For example, with a first length of 3 the chunk is chars 0 to
		// 2, char 3 gives the next length n, and the next chunk starts at 4.
		int pos = -1;
		if (length == 0) return count;
		while (true) {
			pos++;
			decipher(array, data.substring(pos, pos + chunkLength), key, count++);
			pos += chunkLength;
			// The return value is the next free slot, so a following call can continue filling the
			// same array.
			if (pos >= length) return count;
			chunkLength = data.charAt(pos);
		}
	}

	static {
		// The two calls fill consecutive slots, and the second begins where the first stopped.
		String[] strings = new String[25];
		int count = decipherAll(strings, 0, "", (char)14, 74);
		decipherAll(strings, count, "", (char)6, 26);
		STRINGS = strings;
	}
}
