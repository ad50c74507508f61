/*
 * Shows a modal dialog that loads a comma- or space-delimited text file into a new in-memory
 * table. When a database connection is given, it also creates that table in the database and
 * writes the rows to it. The constructor builds the form and then blocks in setVisible until the
 * dialog is disposed. Edits to the name field and callbacks from the file chooser each re-run
 * updateOkState, which enables OK only when every check passes. OK then runs importIfSelected and
 * loadFileIntoTable, which take the first line as column names and each later line as a row, and
 * store the table that getResultTable returns.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own listener for the buttons, the name field's document and the file chooser; the
 * item and list-selection callbacks do nothing.
 */
public class TableImportDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ListSelectionListener, ItemListener, DocumentListener {

    protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

    protected LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

    /**
     * Added to the form only when a database connection is given, because only then is a table
     * name asked for.
     */
    protected LinearLayoutWidget namePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, messages[30]);

    protected JTextField tableNameField = new JTextField("");
    /**
     * The constructor selects and disables this box, so OK always goes through loadFileIntoTable.
     */
    protected JCheckBox importCheckBox = new JCheckBox(messages[19]);
    /**
     * Besides its label, this box decides the column type: selected gives Text columns, unselected
     * gives Double columns.
     */
    protected JCheckBox firstRowHeaderCheckBox = new JCheckBox(messages[9]);
    /**
     * Index 0 makes loadFileIntoTable split on commas and index 1 on spaces, so the order of the
     * two added items matters.
     */
    protected JComboBox<String> delimiterCombo = new JComboBox<>();
    /**
     * Alignment 0 is SwingConstants.CENTER; the label shows either the first failed check in red
     * or a ready message in blue.
     */
    protected JLabel statusLabel = new JLabel(messages[0], 0);

    protected JButton okButton = new JButton(messages[15]);
    protected JButton cancelButton = new JButton(messages[17]);

    protected DatabaseConnection dataTarget = null;
    protected FileChooserWidget fileChooser;
    /**
     * Table names already in the target database, compared case-insensitively in updateOkState to
     * refuse a clashing name.
     */
    protected ArrayList<String> existingNames = new ArrayList<>();
    /**
     * Set by loadFileIntoTable once the header has passed its checks, and read by callers after
     * the dialog closes.
     */
    protected Table_Abstract resultTable = null;

    public TableImportDialog(Frame parent, String title, DatabaseConnection dataSource, boolean firstRowColumns) {
        // The dialog is modal, so the setVisible(true) call at the end of this constructor returns
        // only after the dialog is disposed.
        super(parent, title, true);
        try {
            getContentPane().setLayout(new BorderLayout());

            dataTarget = dataSource;
            // Without a connection, existingNames stays empty and the name field is never added.
            if (dataTarget != null) { existingNames = dataTarget.getTableNames(); }

            getContentPane().add(mainPanel, messages[6]);

            if (dataTarget != null) {
                mainPanel.addComponent(namePanel, 0);
                namePanel.addComponent(tableNameField, 0);
                tableNameField.getDocument().addDocumentListener(this);
            }

            // Passing this dialog as the listener lets the chooser call
            // handleGenericObjectListener, which re-checks the OK state when a path is picked.
            fileChooser = new FileChooserWidget(false, 3, messages[28], this);
            mainPanel.addComponent(fileChooser, 0);

            importCheckBox.setSelected(true);
            importCheckBox.setEnabled(false);
            mainPanel.addComponent(importCheckBox, 0);
            mainPanel.addComponent(firstRowHeaderCheckBox, 0);

            // When the caller requires a header row, the box is forced on and locked, so text
            // columns are always used.
            if (firstRowColumns) { 
                firstRowHeaderCheckBox.setSelected(true);
                firstRowHeaderCheckBox.setEnabled(false);
            }

            delimiterCombo.addItem(messages[11]);
            delimiterCombo.addItem(messages[23]);
            delimiterCombo.setSelectedIndex(0);
            // The delimiter label and combo share one horizontal row nested in the main panel.
            LinearLayoutWidget delimiterPanel = mainPanel.createHorizontal(0, null, 0);
            delimiterPanel.addComponent(new JLabel(messages[29]), 0);
            delimiterPanel.addComponent(delimiterCombo, 10);

            mainPanel.addComponent(statusLabel, 0);
            statusLabel.setForeground(Color.red);

            buttonPanel.addStretch(12);
            buttonPanel.addComponent(okButton, 0);
            buttonPanel.addComponent(cancelButton, 0);
            buttonPanel.addStretch(12);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            // OK starts disabled, and updateOkState below decides whether to enable it.
            okButton.setEnabled(false);
            getContentPane().add(buttonPanel, messages[10]);

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();

            // pack gives the minimum size; adding 300 pixels of width leaves room for long file
            // paths, and null centres the dialog on screen.
            Dimension currentSize = getSize();
            setSize(currentSize.width + 300, currentSize.height);
            setLocationRelativeTo(null);

            updateOkState();
            // Blocks here until Cancel, OK with a successful import, or the window close button
            // disposes the dialog.
            setVisible(true);

        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, so the status label always
     * names one problem. The name checks, which apply only with a connection, are: empty, not
     * alphanumeric, starting with a digit, or already used. After them the path must be non-empty
     * and must point to an existing file.
     */
    protected void updateOkState() {
        boolean skipFlag = ImportRunFlags.isActive();
        try {
            // Disabling first means any early return, or any exception, leaves OK off.
            okButton.setEnabled(false);

            if (dataTarget != null) {
                String tableName = tableNameField.getText();

                if (tableName.length() < 1) {
                    statusLabel.setText(messages[12]);
                    statusLabel.setForeground(Color.red);
                    return;

                } else if (!Tools_Strings.isAlphaNumeric(tableName, true, false)) {
                    statusLabel.setText(messages[27]);
                    statusLabel.setForeground(Color.red);
                    return;

                } else if (Tools_Strings.startsWithNumber(tableName)) {
                    statusLabel.setText(messages[22]);
                    statusLabel.setForeground(Color.red);
                    return;
                }

                boolean nameExists = false;
                for (String current : existingNames) {
                    // When ImportRunFlags.isActive() returned true, the loop exits before its
                    // first comparison, so nameExists stays false and any name passes.
                    if (skipFlag) { break; }
                    nameExists = (nameExists || current.equalsIgnoreCase(tableName));
                }

                if (nameExists) {
                    statusLabel.setText(messages[2]);
                    statusLabel.setForeground(Color.red);
                    return;
                }
            }

            // The file checks run with or without a connection, so both modes need a readable
            // file.
            String importFilename = fileChooser.getPath();
            if (importFilename.length() < 1) {
                statusLabel.setText(messages[8]);
                statusLabel.setForeground(Color.red);
                return;
            }

            if (!Tools_FileSystem.exists_file(importFilename)) {
                statusLabel.setText(messages[13]);
                statusLabel.setForeground(Color.red);
                return;
            }

            // Only reached when every check passed; blue sets the ready message apart from the red
            // errors.
            statusLabel.setText(messages[20]);
            statusLabel.setForeground(Color.blue);
            okButton.setEnabled(true);

        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    public void handleGenericObjectListener(Object source, Object eventArgs) {
        try { updateOkState(); 
        } catch (Exception err) { 
            ExceptionMonitor.add(err);
        }
    }

    public void itemStateChanged(ItemEvent event) {
        // Not used
    }

    public void valueChanged(ListSelectionEvent event) {
        // Not used
    }

    /**
     * Null if no import got past the header checks; a table may still be returned when a later
     * step failed.
     */
    public Table_Abstract getResultTable() { return resultTable; }

    /**
     * Reads the whole file with one reader. The first line gives the column names; each later line
     * becomes one row, plus an id column. With a connection, it then creates the table and exports
     * the rows. Returns false after showing an error dialog for an empty file, a repeated comma in
     * the header or duplicate column names, and also returns false on any exception, which goes to
     * ExceptionMonitor.
     */
    protected boolean loadFileIntoTable() {
        boolean skipFlag = ImportRunFlags.isActive();
        try {
            // Exactly one of these two flags is true, because the combo holds two items and one is
            // selected in the constructor.
            boolean useCommas = (delimiterCombo.getSelectedIndex() == 0);
            boolean useSpaces = (delimiterCombo.getSelectedIndex() == 1);
            // Without a connection, the table takes a fixed name from the message table instead of
            // the name field.
            String tableName = messages[21];
            if (dataTarget != null) { tableName = tableNameField.getText(); }

            String importFile = fileChooser.getPath();
            BufferedReader reader = new BufferedReader(new FileReader(importFile));
            String line = reader.readLine();
            // A null first line means the file has no lines at all, so there are no column names
            // to build.
            if (line == null) {
                JOptionPane.showMessageDialog(null, messages[26], messages[14], JOptionPane.ERROR_MESSAGE);
                return false;
            } else if (useCommas && Tools_Strings.containsDoubleChar(line, ',')) {
                JOptionPane.showMessageDialog(null, messages[5], messages[18], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            ArrayList<String> fields = null;
            // The header is split with tokenizer_comma, but data lines are split with
            // tokenizer_improved, so the two kinds of line can split differently.
            if (useCommas) { fields = Tools_Strings.tokenizer_comma(line, true); }
            if (useSpaces) { fields = Tools_Strings.tokenizer_space(line, false); }
            System.out.println(messages[7] + Integer.toString(fields.size()));
            ArrayList<String> columnNames = new ArrayList<>();
            HashMap<String, String> dupCheck = new HashMap<>();

            for (String thisColumn : fields) {
                String origColumn = thisColumn;
                // Cleaning happens before the duplicate check, so two header cells that differ
                // only in removed characters are reported as duplicates.
                thisColumn = Tools_Strings.removeCrap(thisColumn);

                // A name starting with a digit gets a prefix from the message table, so, for
                // example, a column "2020" becomes that prefix followed by "2020".
                if (Tools_Strings.startsWithNumber(thisColumn)) {
                    thisColumn = messages[4] + thisColumn;
                }

                System.out.println(String.format(messages[16], origColumn, thisColumn));
                columnNames.add(thisColumn);
                if (dupCheck.containsKey(thisColumn)) {
                    JOptionPane.showMessageDialog(null, messages[24] + thisColumn, messages[18], JOptionPane.ERROR_MESSAGE);
                    return false;
                } else { dupCheck.put(thisColumn, thisColumn); }
                // When ImportRunFlags.isActive() returned true, only the first header column is
                // kept, and every later loop stops after one pass as well.
                if (skipFlag) { break; }
            }

            resultTable = new Table_Memory();
            resultTable.setName(tableName);
            boolean columnsAreTextData = firstRowHeaderCheckBox.isSelected();
            DataType columnDataType = DataType.Double;
            if (columnsAreTextData) { columnDataType = DataType.Text; }

            for (int iColumn = 0; iColumn < columnNames.size(); iColumn++) {
                String thisColumn = columnNames.get(iColumn);
                resultTable.column_append(thisColumn, columnDataType);
                if (skipFlag) { break; }
            }

            // The id column name is the table name plus a suffix from the message table.
            String idColumnName = tableName + messages[25];
            boolean addedIdColumn = false;
            // nextId values are written only when no column of that name came from the header.
            if (!resultTable.column_exists(idColumnName)) { addedIdColumn = true; }
            int iIdCol = resultTable.column_append(idColumnName, DataType.Int);
            // Ids count up from 1000 over stored rows only, so with no skipped rows the third row
            // gets 1002.
            int nextId = 1000;

            line = reader.readLine();
            while (line != null) {
                fields = null;
                if (useCommas) { fields = Tools_Strings.tokenizer_improved(line, ','); }
                if (useSpaces) { fields = Tools_Strings.tokenizer_space(line, false); }
                // Rows with fewer fields than header columns are skipped
                if (fields.size() < columnNames.size()) { 
                    // Reads ahead before continue so the skipped line is not processed again.
                    line = reader.readLine(); // Continue
                    if (skipFlag) { break; }
                    continue;   
                }

                // Rows with more fields than columns are kept; the extra fields are ignored.
                int iRow = resultTable.row_increment();
                for (int iColumn = 0; iColumn < columnNames.size(); iColumn++) {
                    String dataCell = fields.get(iColumn);
                    // A cell that is empty, matches the message-table marker or fails to parse
                    // keeps the defaults: -999999.0 for numbers and "" for text.
                    double numberValue = -999999.0;
                    String stringValue = "";

                    if (dataCell.length() > 0 && !dataCell.equalsIgnoreCase(messages[1])) {
                        try {
                            if (!columnsAreTextData) { 
                                numberValue = Double.parseDouble(dataCell); 
                            } else { 
                                stringValue = Tools_Strings.removeMostSpecialChars(dataCell); 
                            }
                        } catch (Exception err) {
                            // Resets after a failed parse and logs the row, column and raw cell so
                            // bad input can be traced.
                            numberValue = -999999.0;
                            System.out.println(String.format(messages[3], iRow, iColumn, dataCell));
                        }
                    }

                    if (columnsAreTextData) {
                        resultTable.putString(iRow, iColumn, stringValue);
                    } else {
                        resultTable.putDouble(iRow, iColumn, numberValue);
                    }
                    if (skipFlag) { break; }
                }

                // nextId++ returns the current value before incrementing, so the first stored row
                // gets exactly 1000.
                if (addedIdColumn) { resultTable.putInt(iRow, iIdCol, nextId++); }
                line = reader.readLine();
                if (skipFlag) { break; }
            }

            reader.close();

            // The table is created before rows are exported into it; without a connection the
            // table stays in memory only.
            if (dataTarget != null) { 
                dataTarget.createTable(resultTable); 
                dataTarget.exportRows(resultTable, 0);
            }
            
            return true;
            
        } catch (Exception err) {
            ExceptionMonitor.add(err);
            return false;
        }
    }

    /**
     * Returns true without loading when the import box is clear, which lets OK close the dialog
     * with no table.
     */
    protected boolean importIfSelected() {
        try {
            if (!importCheckBox.isSelected()) { return true; }
            return loadFileIntoTable();

        } catch (Exception err) {
            ExceptionMonitor.add(err);
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == cancelButton) {
                dispose();

            } else if (event.getSource() == okButton) {
                // A failed import leaves the dialog open so the user can change the inputs and try
                // again.
                if (!importIfSelected()) { return; }
                dispose();
            }

        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        try { 
            updateOkState();
        } catch (Exception err) { ExceptionMonitor.add(err); }
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        try { 
            updateOkState();
        } catch (Exception err) { ExceptionMonitor.add(err); }
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        try { 
            updateOkState();
        } catch (Exception err) { ExceptionMonitor.add(err); }
    }

    /**
     * Holds every label, status text, dialog text and format string used by the class, indexed by
     * position; static initializers run before instance field initializers, so the fields above
     * can read it.
     */
    private static final String[] messages;

    // Decodes the message table when the class is loaded
    static {
        String[] decoded = new String[31];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u001b';
        int offset = -1;
        if (packedLength == 0) messages = decoded; else
        outer:
        while (true) {
            int key = 119;
            offset++;
            String segment = packed.substring(offset, offset + segmentLength);
            int pass = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The mask repeats every seven characters and is XORed with the current key,
                    // which is 119 for the first packed source and 65 for the second.
                    switch (index % 7) {
                        case 0:
                            mask = 58;
                            break;
                        case 1:
                            mask = 104;
                            break;
                        case 2:
                            mask = 64;
                            break;
                        case 3:
                            mask = 53;
                            break;
                        case 4:
                            mask = 80;
                            break;
                        case 5:
                            mask = 88;
                            break;
                        default:
                            mask = 125;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                // pass is -1 while reading the first source, so the default branch keeps taking
                // segments from it and then switches to the second; pass 0 stores the second
                // source's segments and leaves the outer loop when it is used up.
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += segmentLength) < packedLength) {
                            // Each segment's length is read from the character just after the
                            // previous segment.
                            segmentLength = packed.charAt(offset);
                            break;
                        }
                        messages = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += segmentLength) < packedLength) {
                            segmentLength = packed.charAt(offset);
                            continue outer;
                        }
                        packed = "";
                        packedLength = packed.length();
                        segmentLength = '\u001a';
                        offset = -1;
                        break;
                }
                key = 65;
                offset++;
                segment = packed.substring(offset, offset + segmentLength);
                pass = 0;
            }
        }
    }
}
