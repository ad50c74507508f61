/*
 * Builds and drives a Swing editor for a table model of ASCII data lines, with two widgets. One is
 * a table with a file bar and an edit toolbar. The other is a navigator with a file chooser, an
 * index field, a status label, a page view and a vertical scroll bar. Most button, sort-choice and
 * cell-edit handlers change or load the model, fire a table data change, then call commitFile.
 * commitFile writes to the path in the file path field, refreshes the pager and, when asked,
 * broadcasts the model to registered listeners. The scroll bar and the pager drive each other,
 * guarded by the scrollSuppressed and skipScrollUpdate flags. Labels and dialog texts come from a
 * string table built once by the static initializer.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Tools.ToolButtonFactory;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.Notifier;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;

public class DataTablePanel implements GenericObjectListener.Listener, ActionListener, CellEvent.Listener, AdjustmentListener, Notifier.Listener, ListSelectionListener {
/**
 * Shown inside a scroll pane by buildTable, which sets mainModel as its model and allows only a
 * single selected row.
 */
protected JTable table = new JTable();
public AsciiFormat getModel() {
    return mainModel;
}

/**
 * Default model, replaced in the constructor when a non-null model is passed; the table and the
 * pager both read from this one instance.
 */
protected AsciiFormat mainModel = new AsciiFormat();
/**
 * Receives a broadcast of the model from commitFile, but only when that call asks to export
 * changes.
 */
protected GenericObjectListener mainListeners = new GenericObjectListener();
public GenericObjectListener getListeners() {
    return mainListeners;
}

protected LinearLayoutWidget navigatorWidget;
public LinearLayoutWidget getNavigatorWidget() {
    return navigatorWidget;
}

protected LinearLayoutWidget tableWidget;
public LinearLayoutWidget getTableWidget() {
    return tableWidget;
}

/**
 * This initial field is replaced by the one that createFileBar creates, so code must not hold on
 * to it across construction.
 */
protected JTextField filePathField = new JTextField();
/// <summary>
///     Buttons of the file bar and of the table toolbar.
/// </summary>

protected JButton openButton;
protected JButton saveButton;
protected JButton saveAsButton;
protected JButton newButton;
protected JButton commitButton;
protected JButton addButton;
protected JButton deleteButton;
protected JButton deleteAllButton;
protected Notifier sortOptions;
/**
 * The static initializer runs when the class is initialized, before any instance field
 * initializer, so the string table is already filled here; onNotified compares chosen sort texts
 * against these four labels.
 */
protected String firstOptionLabel = lookupStrings[23];
protected String secondOptionLabel = lookupStrings[16];
protected String thirdOptionLabel = lookupStrings[8];
protected String fourthOptionLabel = lookupStrings[14];
/// <summary>
///     The combo box used as editor of the type column.
/// </summary>
protected JComboBox<String> typeCombo = new JComboBox<>();
/// <summary>
///     The chooser of the file shown in the pager.
/// </summary>
protected FileChooserWidget fileNameWidget;
/// <summary>
///     The text field that shows the current index.
/// </summary>
protected JTextField indexField = new JTextField("");
/// <summary>
///     A flag indicating if the index text field should be shown.
/// </summary>
protected boolean showIndex = true;
/// <summary>
///     A label showing the number of loaded lines.
/// </summary>
protected JLabel statusLabel = new JLabel(lookupStrings[19], SwingConstants.CENTER);
/// <summary>
///     The scroll bar that moves the pager.
/// </summary>
protected JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
/**
 * Starts true so that scroll events are ignored until updateScrollBar has given the bar real
 * values for a file longer than one page.
 */
protected boolean scrollSuppressed = true;
/// <summary>
///     The page buffer for the current ASCII file.
/// </summary>
public CellEvent getPager() {
    return mPager;
}

/**
 * Stays null until buildNavigator runs, so loadFile, updateStatus and commitFile depend on
 * construction having finished.
 */
protected CellEvent mPager;
/// <summary>
///     The file bar with the file name and the file buttons.
/// </summary>
protected LinearLayoutWidget fileBarWidget;
/// <summary>
///     Set while the table is refreshed after a cell edit, so that selection events are ignored.
/// </summary>
boolean suppressSelection = false;
/// <summary>
///     Flag to get out of scroll handling when we already know position matches scroller.
///     Update event does cause index to move to scroll value, but we know this already.
/// </summary>
protected boolean skipScrollUpdate = false;
/// <summary>
///     Factor that draws movements of scroll thumb between number of lines in file and scroller.
/// </summary>
protected double scrollScale = 0.001;


public String getFilePath() {
    return filePathField.getText();
}

/** 
 Loads a ASCII file.

*/

public void loadFile(String path) {
    // The path is put in the field before loading, so a later commitFile saves to this same path;
    // the table change is fired before the pager refresh so both show the loaded rows.
    try {
        filePathField.setText(path);
        mainModel.load(path);
        mainModel.fireTableDataChanged();
        mPager.refresh();
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }
}

/** 
 Display a standalone or embedded view.
 \param yesOrNo True to show the standalone format,<BR>
 false to show an embedded table.
*/
public void setEditingEnabled(boolean yesOrNo) {
    // True shows open, save-as and new and enables the path field while hiding the commit button;
    // false does the reverse. The save button is left as it is.
    try {
        openButton.setVisible(yesOrNo);
        saveAsButton.setVisible(yesOrNo);
        newButton.setVisible(yesOrNo);
        filePathField.setEnabled(yesOrNo);
        commitButton.setVisible(!yesOrNo);
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }
}

public void setFileBarHidden(boolean yesOrNo) {
    try {
        // The flag is inverted: passing true hides the bar.
        fileBarWidget.setVisible(!yesOrNo);
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }
}

public FileChooserWidget getFileNameWidget() {
    return fileNameWidget;
}

public String getFileName() {
    return fileNameWidget.getPath();
}

public void setFileName(String path) {
    try {
        // Setting a new path goes through updateStatus, which reloads the pager from that path and
        // rewrites the status label.
        fileNameWidget.setPath(path);
        updateStatus();
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }
}

public int getIndexValue() {
    return (Tools_Widget.extractInteger(indexField, 1, 1, 10000000));
}

public void setIndexValue(int value) {
    indexField.setText(Integer.toString(value));
}

/// <summary>
///     If the data is of "typed" format, the second argument will control whether or not the type column
///     gets a type editor.
/// </summary>
/// <param name="typed">True or false.</param>
public DataTablePanel(boolean showIndex, boolean typed, AsciiFormat model) {
    
    // Construction order matters: typed must be set on the model before buildTable, because
    // buildTable reads it to decide whether column 1 gets the type combo editor. Registering as
    // model listener comes last, once the table and the pager exist.
    try {
        
        if (model != null) {
            mainModel = model;
        }
        
        mainModel.typed = typed;
        
        // Set flags
        this.showIndex = showIndex;
        
        // Build the table and the navigator
        buildTable();
        buildNavigator();
        
        // Listen to changes of the model
        mainModel.getListeners().addListener(this);
        
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }
}


protected JComponent createFileBar(LinearLayoutWidget topWidget) {
    try
    {
        // Create file navigation bar.
        LinearLayoutWidget.Direction direction = LinearLayoutWidget.Direction.Vertical;
        // The bar is stacked vertically, with the path field above a horizontal row of file
        // buttons; this panel listens to every button.
        fileBarWidget = topWidget.createLinearLayoutWidget(direction, 0, lookupStrings[2], 0);
        // Create filename field.
        filePathField = fileBarWidget.createTextField("", null, 0);
        filePathField.setEditable(false);
        // Shrinks the path field's font by two steps relative to its current size.
        Tools_FontChanger.changeSizeOfFont(filePathField, -2);
        // Create horizontal group for file operations.
        LinearLayoutWidget pushButtonGroupWidget = fileBarWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
        // Create open button.
        openButton = ToolButtonFactory.createButton(pushButtonGroupWidget, ButtonDirection.FileOpen, lookupStrings[12], this);
        // Create save button.
        saveButton = ToolButtonFactory.createButton(pushButtonGroupWidget, ButtonDirection.FileSave, lookupStrings[20], this);
        // Create save as button.
        saveAsButton = ToolButtonFactory.createButton(pushButtonGroupWidget, ButtonDirection.FileSaveAs, lookupStrings[24], this);
        // Create new button.
        newButton = ToolButtonFactory.createButton(pushButtonGroupWidget, ButtonDirection.FileNew, lookupStrings[1], this);
        pushButtonGroupWidget.addStretch(10);
        return fileBarWidget;
    }
    catch (Exception ex) {
        // On failure the error is recorded and null is returned; buildTable ignores the return
        // value and relies on the fileBarWidget field instead.
        ExceptionMonitor.add(ex);
        
    }
    
    return (null);
    
}

protected void buildTable() {
    try {
        // The table widget stacks the file bar, then the toolbar row, then the scrolled table,
        // which gets stretch 10 so it takes the spare height.
        tableWidget = LinearLayoutWidget.vert(3, null);
        createFileBar(tableWidget);
        LinearLayoutWidget groupH = tableWidget.createHorizontal(0, null, 0);
        addButton = ToolButtonFactory.createButton(groupH, ButtonDirection.Add, lookupStrings[7], this);
        deleteButton = ToolButtonFactory.createButton(groupH, ButtonDirection.Delete, lookupStrings[25], this);
        deleteAllButton = ToolButtonFactory.createButton(groupH, ButtonDirection.DeleteAll, lookupStrings[15], this);
        groupH.addStretch(10);
        commitButton = ToolButtonFactory.createButton(groupH, ButtonDirection.FileSave, lookupStrings[10], this);
        // The commit button shares the save icon but starts hidden; setEditingEnabled(false) is
        // what shows it.
        commitButton.setVisible(false);
        sortOptions = new Notifier(null, lookupStrings[13], this);
        groupH.addComponent(sortOptions, 0);
        sortOptions.addItem(firstOptionLabel);
        sortOptions.addItem(secondOptionLabel);
        sortOptions.addItem(thirdOptionLabel);
        sortOptions.addItem(fourthOptionLabel);
        table.setModel(mainModel);
        table.setGridColor(Color.LIGHT_GRAY);
        table.setShowGrid(true);
        
        // Enlarge the rows
        int nominalHeight = table.getRowHeight();
        nominalHeight = Math.max(nominalHeight, 12);
        table.setRowHeight(nominalHeight + 6);
        
        // Show type combo if type data
        if (mainModel.typed == true) {
            typeCombo.addItem(DataType.Int.Description);
            typeCombo.addItem(DataType.Double.Description);
            typeCombo.addItem(DataType.Text.Description);
            // Column 1 is treated as the type column, so the model must have at least two columns
            // when typed is true; edits in it are picked from the three data type descriptions.
            TableColumn col = table.getColumnModel().getColumn(1);
            col.setCellEditor(new DefaultCellEditor(typeCombo));
        }
        
        tableWidget.addComponent(new JScrollPane(table), 10);
        
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selection changes reach valueChanged, which copies the selected row into the model and
        // refreshes the pager.
        table.getSelectionModel().addListSelectionListener(this);
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}

@Override
public void onNotified(Notifier source, String text) {
    try {
        
        // Matching is case-insensitive against the four option labels. Each branch sorts, fires a
        // data change so the table redraws, then saves without broadcasting; any other text is
        // ignored.
        if (source == sortOptions) {
            if (text.equalsIgnoreCase(firstOptionLabel) == true) {
                mainModel.applyFirstSortOrder();
                mainModel.fireTableDataChanged();
                commitFile(false);
                return;
            }
            else if (text.equalsIgnoreCase(secondOptionLabel) == true) {
                mainModel.applySecondSortOrder();
                mainModel.fireTableDataChanged();
                commitFile(false);
                return;
            }
            else if (text.equalsIgnoreCase(thirdOptionLabel) == true) {
                mainModel.applyThirdSortOrder();
                mainModel.fireTableDataChanged();
                commitFile(false);
                return;
            }
            else if (text.equalsIgnoreCase(fourthOptionLabel) == true) {
                mainModel.applyFourthSortOrder();
                mainModel.fireTableDataChanged();
                commitFile(false);
                return;
            }
        }
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}

protected void buildNavigator() {
    
    try {
        navigatorWidget = LinearLayoutWidget.vert(0, null);
        
        // Filename row
        fileNameWidget = new FileChooserWidget(false, false, 0, lookupStrings[21], this);
        // The chooser reports path changes back to handleGenericObjectListener with itself as
        // source, which leads to updateStatus.
        navigatorWidget.addComponent(fileNameWidget, 0);
        
        // Index and status widget
        LinearLayoutWidget groupH = navigatorWidget.createHorizontal(0, null, 0);
        // The index label and field are added only when showIndex was requested, but indexField is
        // still updated by onIndexChanged either way.
        if (showIndex == true) {
            groupH.addComponent(new JLabel(lookupStrings[26]), 0);
            groupH.addComponent(indexField, 1);
        }
        groupH.addComponent(statusLabel, 10);
        
        // Pager widget and row select scroller.
        groupH = navigatorWidget.createHorizontal(3, null, 10);
        // The pager gets this panel as listener, so it calls back onIndexChanged, onPagerChanged
        // and onCellEdited; it shares mainModel with the table.
        mPager = new CellEvent(this, mainModel);
        groupH.addComponent(mPager, 10);
        groupH.addComponent(scrollBar, 0);
        scrollBar.addAdjustmentListener(this);
        
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}


/**
 * Saves to the path in the field and refreshes the pager, but returns without saving when the
 * field is empty; unlike commitFile it never broadcasts.
 */
protected void applyFilePath() {
    try {
        String text = filePathField.getText();
        if (text.isEmpty()) {
            return;
        }
        
        mainModel.save(text);
        mPager.refresh();
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }
}

@Override
public void valueChanged(ListSelectionEvent e) {
    try {
        
        // Three guards come first: events while the selection is still moving, events from any
        // other selection model, and events raised while onCellEdited refreshes the table are all
        // ignored.
        if (e.getValueIsAdjusting() == true) {
            return;
        }
        
        if (e.getSource() != table.getSelectionModel()) {
            return;
        }
        
        if (suppressSelection == true) {
            return;
        }
        
        if (mainModel.getRowCount() < 1) {
            mainModel.selectedRow = -1;
            mPager.refresh();
        }
        
        // Any row selection will update the pager from the data model.
        int row = table.getSelectedRow();
        // A row inside the model's range becomes the model's selectedRow; anything else, including
        // -1 when nothing is selected, clears it to -1. Either way the pager is refreshed to
        // match.
        if (row >= 0 && row < mainModel.getRowCount()) {
            mainModel.selectedRow = row;
            mPager.refresh();
        }
        else {
            mainModel.selectedRow = -1;
            mPager.refresh();
        }
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
    
}

@Override
public void actionPerformed(ActionEvent event) {
    try {
        
        if (event.getSource() == addButton) {
            mainModel.addRow();
            mainModel.fireTableDataChanged();
            commitFile(false);
            return;
        }
        
        if (event.getSource() == deleteButton) {
            // Passes the table's selected row straight to the model, which is -1 when no row is
            // selected.
            mainModel.deleteRow(table.getSelectedRow());
            mainModel.fireTableDataChanged();
            commitFile(false);
            return;
        }
        
        if (event.getSource() == deleteAllButton) {
            // Only OK goes on to clear the table; Cancel or closing the dialog returns with the
            // rows untouched.
            int dlgResult = javax.swing.JOptionPane.showConfirmDialog(null, lookupStrings[0], lookupStrings[6], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (dlgResult != JOptionPane.OK_OPTION) {
                return;
            }
            mainModel.deleteAllRows();
            mainModel.fireTableDataChanged();
            commitFile(false);
            return;
        }
        
        // Save and commit share one path. When no file is set yet, the user picks one, the suffix
        // is confirmed, the table is written there and listeners are notified. applyFilePath then
        // writes to the field's path again and refreshes the pager.
        if (event.getSource() == commitButton || event.getSource() == saveButton) {
            String loadName = filePathField.getText();
            
            // If the file is not defined, you should pick one.
            if (loadName.isEmpty() == true) {
                loadName = Tools_Chooser.getSaveFileName(lookupStrings[11]);
                if (loadName == null) {
                    return;
                }
                loadName = Tools_Strings.confirmSuffix(loadName, lookupStrings[18]);
                filePathField.setText(loadName);
                mainModel.fireTableDataChanged();
                commitFile(true);
            }
            applyFilePath();
            return;
        }
        
        if (event.getSource() == saveAsButton) {
            // Save-as always asks for a new path, puts it in the field, then writes and broadcasts
            // the current rows there.
            String loadName = Tools_Chooser.getSaveFileName(lookupStrings[18]);
            if (loadName == null) {
                return;
            }
            loadName = Tools_Strings.confirmSuffix(loadName, lookupStrings[18]);
            filePathField.setText(loadName);
            mainModel.fireTableDataChanged();
            commitFile(true);
            return;
        }
        
        if (event.getSource() == newButton) {
            String loadName = Tools_Chooser.getSaveFileName(lookupStrings[18]);
            if (loadName == null) {
                return;
            }
            loadName = Tools_Strings.confirmSuffix(loadName, lookupStrings[18]);
            // Rows are cleared before the path is set, so commitFile writes an empty table to the
            // new file and broadcasts it.
            mainModel.deleteAllRows();
            mainModel.fireTableDataChanged();
            filePathField.setText(loadName);
            commitFile(true);
            return;
        }
        
        if (event.getSource() == openButton) {
            FileNameExtensionFilter filter = new FileNameExtensionFilter(lookupStrings[4], lookupStrings[18]);
            String loadName = Tools_Chooser.getFileName(lookupStrings[5], filter);
            if (loadName == null) {
                return;
            }
            // After loading, commitFile(false) writes the loaded rows back to the same path
            // without notifying listeners.
            filePathField.setText(loadName);
            mainModel.load(loadName);
            mainModel.fireTableDataChanged();
            commitFile(false);
            return;
        }
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}

@Override
public void onCellEdited(CellEvent source, int row, int column) {
    try {
        // An edit is applied only when the table has a selected row within the model's range;
        // otherwise an error dialog is shown and nothing changes. The model cell is addressed by
        // the table's selected row plus the pager's row and column.
        if (table.getSelectedRow() >= 0 && table.getSelectedRow() < mainModel.getRowCount()) {
            
            // Preparing for cell edited
            if (mainModel.selectedRow != table.getSelectedRow()) {
                System.out.println(lookupStrings[22]);
            }
            // Process the cell edit
            mainModel.setCell(table.getSelectedRow(), row, column);
            // Disable selection management while refreshing table
            suppressSelection = true;
            // fireTableDataChanged clears the table selection, so suppressSelection keeps
            // valueChanged from resetting selectedRow while the selection is put back on
            // mainModel.selectedRow.
            mainModel.fireTableDataChanged();
            table.getSelectionModel().setSelectionInterval(mainModel.selectedRow, mainModel.selectedRow);
            
            // Re-enable selection actions
            suppressSelection = false;
            commitFile(false);
        }
        else {
            JOptionPane.showMessageDialog(null, lookupStrings[9], lookupStrings[3], JOptionPane.ERROR_MESSAGE);
        }
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}

@Override
public void adjustmentValueChanged(AdjustmentEvent e) {
    try {
        if (scrollSuppressed == true) {
            return;
        }
        
        if (scrollBar.isEnabled() == false) {
            return;
        }
        
        // Populate new page based on scroller position.
        int offset = (int) ((double) scrollBar.getValue() / scrollScale);
        // Set before setFirstLine so that a pager-changed callback raised by that move returns
        // early and does not redraw the scroll bar being dragged.
        skipScrollUpdate = true;
        offset = Math.max(offset, 0);
        mPager.setFirstLine(offset);
        
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}

public void updateScrollBar() {
    try {
        
        // Scroll events are blocked while the values are reset. On the short-file path the method
        // returns with them still blocked, so dragging has no effect until a later call finds more
        // lines than fit on one page.
        scrollSuppressed = true;
        int count = mPager.getFiles().size();
        int lines = mPager.linesPerPage;
        if (count <= mPager.linesPerPage) {
            scrollBar.setEnabled(false);
            // With the extent equal to the maximum, the thumb fills the whole track.
            scrollBar.setValues(0, 10000, 0, 10000);
            return;
        }
        
        // Update scrollbar to the scaled size.
        double scrollRange = 100000;
        double extent = scrollRange * lines / count;
        double unusedRange = scrollRange - extent;
        scrollScale = unusedRange / (double) (count - lines);
        double scrollOffset = scrollScale * (double) mPager.getFirstLine();
        // Draw the scroller to reflect the page index
        scrollBar.setValues((int) scrollOffset, (int) extent, 0, (int) scrollRange);
        scrollBar.setEnabled(true);
        scrollSuppressed = false;
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}

@Override
public void onIndexChanged(CellEvent source, int index) {
    try {
        // Values below 1 are shown as 1, so a reported index of 0 appears as "1".
        index = Math.max(index, 1);
        indexField.setText(Integer.toString(index));
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}

@Override
public void onPagerChanged(CellEvent source) {
    try {
        // A pager change started by the scroll bar has already placed the thumb, so this only
        // clears the flag; any other change redraws the bar from the pager's position.
        if (skipScrollUpdate == true) {
            skipScrollUpdate = false;
            return;
        }
        
        updateScrollBar();
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}

protected void updateStatus() {
    // Lines currently held by the model class.
    String[] text = AsciiFormat.getLines();
    
    try {
        // Reloads the pager from the chooser's path first; the label then shows either the red
        // empty-file message or, in blue, the line count followed by a fixed text.
        mPager.loadFile(fileNameWidget.getPath());
        if (mPager.getFiles().size() < 1) {
            statusLabel.setForeground(Color.red);
            statusLabel.setText(lookupStrings[27]);
            // When the pager holds no lines but the model's lines are non-null, the red message
            // stays and the pager is refreshed. When those lines are null, execution falls
            // through, and the blue count text replaces the red message.
            if (text != null) {
                mPager.refresh();
                return;
            }
        }
        
        statusLabel.setForeground(Color.blue);
        statusLabel.setText(Integer.toString(mPager.getFiles().size()) + lookupStrings[17]);
        
        mPager.refresh();
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
        
    }
}

protected void commitFile(boolean exportChanges) {
    try {
        // Writes to whatever path the field holds, then refreshes the pager so it matches the
        // saved rows.
        mainModel.save(filePathField.getText());
        mPager.refresh();
        // Notify the listeners only when requested.
        if (exportChanges == true) {
            // Only callers that set a new path pass true: the save-as, new and first-time save
            // actions.
            mainListeners.broadcast(this, mainModel);
        }
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }
}

public void handleGenericObjectListener(Object source, Object parameter1) {
    try {
        // This handler gets events from both the file chooser and the model, since the constructor
        // registers it with the model's listeners; any other source is ignored.
        if (source == fileNameWidget) {
            /// <summary>
            /// This event is triggered whenever the file name has
            /// been modified.
            /// <summary>
            updateStatus();
            return;
        }
        
        if (source != mainModel) {
            return;
        }
        
        // The data model has changed: save it and refresh the pager.
        commitFile(false);
    }
    catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }
}

private static final String[] lookupStrings;

// Decodes the encoded string table, stored as two blocks with different keys.
static {
    // The table has 28 slots, and the panel reads entries 0 to 27 by index, so each slot must be
    // filled for the labels to be non-null.
    String[] decoded = new String[28];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int chunkLength = 27;
    int key = 57;
    boolean secondPart = false;
    // Position starts at -1 because each pass first steps it forward by one, past the length
    // character that precedes every chunk after the first.
    int position = -1;
    while (dataLength > 0) {
        position++;
        char[] chars = data.substring(position, position + chunkLength).toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 54;
                    break;
                case 3:
                    mask = 27;
                    break;
                case 4:
                    mask = 63;
                    break;
                case 5:
                    mask = 67;
                    break;
                default:
                    mask = 105;
                    break;
            }
            // Each character is XORed with the block key combined with one of seven masks, chosen
            // by the character's place in the chunk modulo 7, so the same mask pattern restarts
            // with every chunk.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        decoded[count++] = new String(chars).intern();
        position += chunkLength;
        if (position < dataLength) {
            // The character right after a chunk holds the length of the next chunk as its numeric
            // code.
            chunkLength = data.charAt(position);
            continue;
        }
        // When a block is used up, the loop switches once to the second block with its own key and
        // first chunk length of 16; running out of the second block ends the loop.
        if (secondPart) {
            break;
        }
        secondPart = true;
        data = "";
        dataLength = data.length();
        chunkLength = 16;
        key = 5;
        position = -1;
    }
    lookupStrings = decoded;
}
}
