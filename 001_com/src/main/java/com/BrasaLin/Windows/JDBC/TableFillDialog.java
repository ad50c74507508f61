/*
 * Fills one column of the session's shot or receiver table with values looked up in a table of the
 * source database, matching each row to the nearest source row on one or two axis columns. The
 * constructor picks the target table from tableType and builds the combo boxes, with optional Y
 * and Z rows that depend on two single-value checks. Picking a source table refreshes the four
 * column combos through handleGenericObjectListener. Pressing OK runs applySelection, which picks
 * one of three nearest-match fill methods; each one writes the filled column back through the
 * session database, and the dialog closes only when the fill returns true.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class TableFillDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {

    /**
     * Compared case-insensitively with two labels in the constructor to choose between the
     * session's shot table and receiver table.
     */
    protected String tableType;
    protected RefractionSession refractionModel;
    /**
     * Target table, read row by row by each fill method, changed in memory with putDouble and then
     * written back for the one target column.
     */
    protected Table_Abstract table;
    protected ComboStringListWrapper xColumnCombo;
    protected ComboStringListWrapper yColumnCombo;
    /**
     * Lists the target table's column names; the selected name is the column that gets filled, and
     * applySelection refuses several axis-like names.
     */
    protected ComboStringListWrapper targetColumnCombo;
    protected ComboStringListWrapper columnCombo;
    /**
     * Lists the source database's tables; a change of selection refills the X, Y, Z and value
     * column combos with that table's columns.
     */
    protected ComboStringListWrapper tableNameCombo;
    protected ComboStringListWrapper zColumnCombo;
    /**
     * When checked, applySelection treats the fill as having no second Z axis, and actionPerformed
     * disables zColumnCombo so the unused choice cannot be edited.
     */
    protected JCheckBox zEnabledCheckBox;
    /**
     * Set once in the constructor from columnHasSingleValue on two fixed columns; together with
     * the checkbox they decide which grid rows exist and which fill method runs.
     */
    protected boolean singleValueColumnB;
    protected boolean singleValueColumnA;
    protected int spareIndex;
    protected int spareCount;
    protected JButton cancelButton;
    protected JButton okButton;
    /**
     * Lookup strings used for button texts, column names, SQL format patterns and messages, filled
     * by the static block; code indexes it by fixed positions from 0 to 26.
     */
    private static final String[] labels;

    // Decodes the XOR-encoded string table when the class is loaded.
    static {
        // Room for 27 entries, matching the highest index 26 that the class reads.
        String[] decoded = new String[27];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Length of the first segment; each later segment's length is read from the character that
        // follows the previous segment.
        char segmentLength = '\u0017';
        int position = -1;
        if (encodedLength == 0) labels = decoded; else
        segments:
        while (true) {
            // The first pass uses key 58 with stage -1; the second pass switches to key 26 and
            // stage 0, and reaching the end of that pass assigns labels and leaves the outer loop.
            int key = 58;
            position++;
            String segment = encoded.substring(position, position + segmentLength);
            int stage = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    // Once every character of the segment is transformed, the result is interned
                    // and stored at the next free slot of decoded.
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                // Skip past the segment just read; if input remains, the character
                                // there gives the next segment's length and the loop continues.
                                if ((position += segmentLength) < encodedLength) {
                                    segmentLength = encoded.charAt(position);
                                    break;
                                }
                                labels = decoded;
                                break segments;
                            default:
                                decoded[count++] = value;
                                if ((position += segmentLength) < encodedLength) {
                                    segmentLength = encoded.charAt(position);
                                    continue segments;
                                }
                                // End of the first pass: position, length and input are reset, and
                                // the code below sets up the second pass.
                                encoded = "";
                                encodedLength = "".length();
                                segmentLength = '\n';
                                position = -1;
                                break;
                        }
                        key = 26;
                        position++;
                        segment = encoded.substring(position, position + segmentLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    // The mask cycles through seven values by position modulo 7, and each
                    // character is XORed with key ^ mask, so equal characters at different
                    // positions change differently.
                    switch (index % 7) {
                        case 0:
                            mask = 56;
                            break;
                        case 1:
                            mask = 116;
                            break;
                        case 2:
                            mask = 85;
                            break;
                        case 3:
                            mask = 11;
                            break;
                        case 4:
                            mask = 90;
                            break;
                        case 5:
                            mask = 14;
                            break;
                        default:
                            mask = 112;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    /**
     * Builds all widgets and layouts and loads the session tables; it does not show the dialog,
     * which is left to display.
     */
    public TableFillDialog(String tableType) {
        this.cancelButton = new JButton(labels[18]);
        this.okButton = new JButton(labels[1]);
        this.tableNameCombo = new ComboStringListWrapper();
        this.columnCombo = new ComboStringListWrapper();
        this.xColumnCombo = new ComboStringListWrapper();
        this.yColumnCombo = new ComboStringListWrapper();
        this.zColumnCombo = new ComboStringListWrapper();
        this.zEnabledCheckBox = new JCheckBox(labels[0]);
        this.targetColumnCombo = new ComboStringListWrapper();
        // The widgets are created before the try, so the fields are never null even if building
        // the layout fails below.
        try {
            this.tableType = tableType;
            this.refractionModel = RefractionSession.getInstance();
            this.getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            try {
                // One of these two checks must set table; if tableType matches neither, table
                // stays null, the column_listOfNames call below throws, and the outer catch
                // reports it.
                if (this.tableType.equalsIgnoreCase(labels[15])) {
                    this.table = this.refractionModel.shotTable();
                }
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
            try {
                if (this.tableType.equalsIgnoreCase(labels[3])) {
                    this.table = this.refractionModel.receiverTable();
                }
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
            LinearLayoutWidget comboRow = mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[7], 0);
            comboRow.addComponent(this.targetColumnCombo, 0);
            this.targetColumnCombo.setStringArray(this.table.column_listOfNames());
            // Both checks are taken once from the target table as it stands now; later changes to
            // its data do not alter the layout or the fill method chosen.
            this.singleValueColumnA = this.table.columnHasSingleValue(labels[23]);
            this.singleValueColumnB = this.table.columnHasSingleValue(labels[25]);
            GridLayoutWidget gridSubLayout = mainLayout.createGridLayoutWidget(3, labels[17], 0);
            int gridRow = 0;
            try {
                // gridRow is advanced only when a row is added, so the grid stays contiguous when
                // the optional Y or Z rows are left out.
                gridSubLayout.addSimple(gridRow++, new JLabel(labels[21]), this.tableNameCombo);
                gridSubLayout.addSimple(gridRow++, new JLabel(labels[24]), this.xColumnCombo);
                // The Y row appears only when column B has more than one value, matching
                // applySelection, which runs the X and Y fill only when singleValueColumnB is
                // false.
                if (!this.singleValueColumnB) {
                    gridSubLayout.addSimple(gridRow++, new JLabel(labels[4]), this.yColumnCombo);
                }
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
            try {
                // The Z combo and its checkbox appear only when column A has more than one value;
                // when A is single-valued, one2one is always true and Z is never used.
                if (!this.singleValueColumnA) {
                    gridSubLayout.addSimple(gridRow++, new JLabel(labels[2]), this.zColumnCombo);
                    gridSubLayout.addSimple(gridRow++, new JLabel(" "), this.zEnabledCheckBox);
                    this.zEnabledCheckBox.addActionListener(this);
                }
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
            gridSubLayout.addSimple(gridRow++, new JLabel(labels[13]), this.columnCombo);
            // The listener is registered before the table list is filled, so if filling the list
            // raises a notification it already reaches handleGenericObjectListener.
            this.tableNameCombo.listener().addListener(this);
            this.tableNameCombo.setStringArray(this.refractionModel.getSourceDatabase().getTableNames());
            String defaultTable = this.tableNameCombo.getSelectedString();
            this.refractionModel.getSourceDatabase().getColumnNames(defaultTable);
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addStretch(10);
            buttonLayout.addComponent(this.okButton, 0);
            buttonLayout.addComponent(this.cancelButton, 0);
            buttonLayout.addStretch(10);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            // The two panels are added to the BorderLayout under constraint strings taken from
            // labels.
            this.getContentPane().add(mainLayout, labels[8]);
            this.getContentPane().add(buttonLayout, labels[19]);
            // Application modal, so setVisible(true) in display blocks until the dialog is
            // disposed.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Value 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing the window disposes the
            // dialog just as Cancel does.
            this.setDefaultCloseOperation(2);
            this.pack();
            // Widens the packed size by 200 pixels, keeping the packed height.
            this.setSize(this.getSize().width + 200, this.getSize().height);
            this.setTitle(labels[11]);
            this.setLocationRelativeTo(null);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Reloads the table names and column lists before showing, since the source database may have
     * changed since construction, then shows the modal dialog.
     */
    public void display() {
        try {
            try {
                this.tableNameCombo.setStringArray(this.refractionModel.getSourceDatabase().getTableNames());
                this.refreshColumnLists();
            } catch (Exception exception) {
                ExceptionMonitor.add(exception);
            }
            // Because the dialog is modal this call returns only after dispose, so requestFocus
            // runs after the dialog has closed.
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Loads the columns of the selected source table and puts the same list into the value, Y, X
     * and Z combos; failures go to ExceptionMonitor and the combos keep their old contents.
     */
    protected void refreshColumnLists() {
        try {
            String tableNamePicked = this.tableNameCombo.getSelectedString();
            ArrayList<String> one = this.refractionModel.getSourceDatabase().getColumnNames(tableNamePicked);
            this.columnCombo.setStringArray(one);
            this.yColumnCombo.setStringArray(one);
            this.xColumnCombo.setStringArray(one);
            this.zColumnCombo.setStringArray(one);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Returns the session's main database, or null after reporting the exception when the lookup
     * fails.
     */
    protected DatabaseConnection getDatabase() {
        try {
            return RefractionSession.getInstance().getDatabase();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return null;
        }
    }

    @Override
    public void handleGenericObjectListener(Object sourceObj, Object argument) {
        try {
            if (sourceObj != this.tableNameCombo) return;
            this.refreshColumnLists();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * One-axis fill: for each target row, finds the source row whose X value is nearest the row's
     * axis value, within 0.5, and copies its value column into the target column. For example,
     * with an axis of 10.2 and source X values 10.0 and 10.6, the distances are 0.2 and 0.4, so
     * the value from the 10.0 row is written. Returns true after the database update and false
     * when stopped or on any error.
     */
    protected boolean fillFromNearest1D() {
        // Sampled once here; each row tests this captured value, not a fresh reading.
        boolean stopped = RunFlags.isStopped();
        try {
            String toValuesTableColumn = this.targetColumnCombo.getSelectedString();
            String fromValuesTable = this.tableNameCombo.getSelectedString();
            String fromValuesChartColumn = this.xColumnCombo.getSelectedString();
            String fromValuesTableColumn = this.columnCombo.getSelectedString();
            // The SQL text comes from a label pattern with the chosen X column, value column and
            // table name inserted as plain text, in that order.
            String valueSql = String.format(labels[22],
                    fromValuesChartColumn, fromValuesTableColumn, fromValuesTable);
            Table_Abstract values = this.refractionModel.getSourceDatabase().queryTable(fromValuesTable, valueSql, Pecos.ALL_ROWS);

            // Column positions are looked up once, outside the loops, and used for every row of
            // both tables.
            int fromValuesColumnPos = values.column_indexOfColumn(fromValuesChartColumn);
            int fromValuesTableColumnPos = values.column_indexOfColumn(fromValuesTableColumn);
            int rxChartColumnPos = this.table.column_indexOfColumn(labels[5]);
            int toValuesTableColumnPos = this.table.column_indexOfColumn(toValuesTableColumn);
            for (int row = 0; row < this.table.row_count(); ++row) {
                // The starting best distance acts as the tolerance: only a source row closer than
                // 0.5 can count as a match.
                double bestDistance = 0.5;
                double bestValue = 0.0;
                double axis = this.table.getDouble(row, rxChartColumnPos);
                boolean found = false;
                // Returning here leaves rows already changed in memory but not written back,
                // because updateTable is reached only after the loop.
                if (stopped) {
                    return false;
                }
                for (int rx = 0; rx < values.row_count(); ++rx) {
                    double distance;
                    try {
                        distance = Math.abs(axis - values.getDouble(rx, fromValuesColumnPos));
                        // The test is strict, so among source rows at the same distance the first
                        // one read is kept.
                        if (distance < bestDistance) {
                            found = true;
                            bestDistance = distance;
                            bestValue = values.getDouble(rx, fromValuesTableColumnPos);
                        }
                    } catch (Exception exception) {
                        throw TableFillDialog.wrapException(exception);
                    }
                }
                try {
                    // A row with no source value within 0.5 keeps its current value in the target
                    // column.
                    if (found) {
                        this.table.putDouble(row, toValuesTableColumnPos, bestValue);
                    }
                } catch (Exception exception) {
                    throw TableFillDialog.wrapException(exception);
                }
            }
            // Only the target column is passed, and the write goes to the session database, not
            // the source database that was queried.
            this.refractionModel.getDatabase().updateTable(this.table, toValuesTableColumn);

            return true;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return false;
        }
    }

    /**
     * Two-axis fill on X and Z: the distance is the sum of the absolute X and Z differences, which
     * must stay below 0.5. For example, differences of 0.2 and 0.25 give 0.45 and match, while 0.3
     * and 0.3 give 0.6 and are rejected. Returns true after writing the target column back, false
     * when not active or on error.
     */
    protected boolean fillFromNearestWithN() {
        boolean active = RunFlags.isActive();
        try {
            String toValuesTableColumn = this.targetColumnCombo.getSelectedString();
            String fromValuesTable = this.tableNameCombo.getSelectedString();
            String fromValuesChartColumnX = this.xColumnCombo.getSelectedString();
            String fromValuesChartColumnZ = this.zColumnCombo.getSelectedString();
            String fromValuesTableColumn = this.columnCombo.getSelectedString();
            // The pattern gets four inserts in order: X column, Z column, value column, then table
            // name.
            String valueSql = String.format(labels[16],
                    fromValuesChartColumnX, fromValuesChartColumnZ, fromValuesTableColumn, fromValuesTable);
            Table_Abstract values = this.refractionModel.getSourceDatabase().queryTable(fromValuesTable, valueSql, Pecos.ALL_ROWS);

            int fromValuesColumnPosX = values.column_indexOfColumn(fromValuesChartColumnX);
            int fromValuesColumnPosZ = values.column_indexOfColumn(fromValuesChartColumnZ);
            int fromValuesTableColumnPos = values.column_indexOfColumn(fromValuesTableColumn);
            // The target table's two axis columns come from labels 10 and 12, so those columns
            // must exist in the shot or receiver table.
            int rxChartColumnPos = this.table.column_indexOfColumn(labels[10]);
            int rnChartColumnPos = this.table.column_indexOfColumn(labels[12]);
            int toValuesTableColumnPos = this.table.column_indexOfColumn(toValuesTableColumn);
            for (int row = 0; row < this.table.row_count(); ++row) {
                double bestDistance = 0.5;
                double bestValue = 0.0;
                boolean found = false;
                double axisX = this.table.getDouble(row, rxChartColumnPos);
                double axisZ = this.table.getDouble(row, rnChartColumnPos);
                // The flag was read once before the try; if it is false, no row is changed and
                // nothing is written.
                if (!active) {
                    return false;
                }
                for (int rx = 0; rx < values.row_count(); ++rx) {
                    double distanceX;
                    double distanceZ;
                    double distance;
                    try {
                        distanceX = axisX - values.getDouble(rx, fromValuesColumnPosX);
                        distanceZ = axisZ - values.getDouble(rx, fromValuesColumnPosZ);
                        distance = Math.abs(distanceZ) + Math.abs(distanceX);
                        if (distance < bestDistance) {
                            found = true;
                            bestDistance = distance;
                            bestValue = values.getDouble(rx, fromValuesTableColumnPos);
                        }
                    } catch (Exception exception) {
                        throw TableFillDialog.wrapException(exception);
                    }
                }
                try {
                    if (found) {
                        this.table.putDouble(row, toValuesTableColumnPos, bestValue);
                    }
                } catch (Exception exception) {
                    throw TableFillDialog.wrapException(exception);
                }
            }
            this.refractionModel.getDatabase().updateTable(this.table, toValuesTableColumn);

            return true;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return false;
        }
    }

    /**
     * Two-axis fill on X and Y, the same as fillFromNearestWithN except that the second axis is
     * the Y column and the target table's second axis comes from label 14; the tolerance, tie rule
     * and write-back are the same.
     */
    protected boolean fillFromNearestWithM() {
        boolean active = RunFlags.isActive();
        try {
            String toValuesTableColumn = this.targetColumnCombo.getSelectedString();
            String fromValuesTable = this.tableNameCombo.getSelectedString();
            String fromValuesChartColumnX = this.xColumnCombo.getSelectedString();
            String fromValuesChartColumnY = this.yColumnCombo.getSelectedString();
            String fromValuesTableColumn = this.columnCombo.getSelectedString();
            // Four inserts in order: X column, Y column, value column, table name.
            String valueSql = String.format(labels[9],
                    fromValuesChartColumnX, fromValuesChartColumnY, fromValuesTableColumn, fromValuesTable);
            Table_Abstract values = this.refractionModel.getSourceDatabase().queryTable(fromValuesTable, valueSql, Pecos.ALL_ROWS);

            int fromValuesColumnPosX = values.column_indexOfColumn(fromValuesChartColumnX);
            int fromValuesColumnPosY = values.column_indexOfColumn(fromValuesChartColumnY);
            int fromValuesTableColumnPos = values.column_indexOfColumn(fromValuesTableColumn);
            int rxChartColumnPos = this.table.column_indexOfColumn(labels[10]);
            int rnChartColumnPos = this.table.column_indexOfColumn(labels[14]);
            int toValuesTableColumnPos = this.table.column_indexOfColumn(toValuesTableColumn);
            for (int row = 0; row < this.table.row_count(); ++row) {
                double bestDistance = 0.5;
                double bestValue = 0.0;
                boolean found = false;
                double axisX = this.table.getDouble(row, rxChartColumnPos);
                double axisY = this.table.getDouble(row, rnChartColumnPos);
                if (!active) {
                    return false;
                }
                for (int rx = 0; rx < values.row_count(); ++rx) {
                    double distanceX;
                    double distanceY;
                    double distance;
                    try {
                        distanceX = axisX - values.getDouble(rx, fromValuesColumnPosX);
                        distanceY = axisY - values.getDouble(rx, fromValuesColumnPosY);
                        distance = Math.abs(distanceX) + Math.abs(distanceY);
                        if (distance < bestDistance) {
                            found = true;
                            bestDistance = distance;
                            bestValue = values.getDouble(rx, fromValuesTableColumnPos);
                        }
                    } catch (Exception exception) {
                        throw TableFillDialog.wrapException(exception);
                    }
                }
                try {
                    if (found) {
                        this.table.putDouble(row, toValuesTableColumnPos, bestValue);
                    }
                } catch (Exception exception) {
                    throw TableFillDialog.wrapException(exception);
                }
            }
            this.refractionModel.getDatabase().updateTable(this.table, toValuesTableColumn);

            return true;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return false;
        }
    }

    /**
     * Checks the target column and picks the fill method; it returns true only when the chosen
     * fill finished and wrote its result back.
     */
    protected boolean applySelection() {
        try {
            boolean one2one;
            String toValuesTableColumn = this.targetColumnCombo.getSelectedString();
            boolean none;
            try {
                // The refused names include labels 10, 12 and 14, which the fill methods read as
                // axis columns, so a fill can never overwrite the coordinates it is matching on.
                none = toValuesTableColumn.equalsIgnoreCase(labels[14]) || toValuesTableColumn.equalsIgnoreCase(labels[10]) || toValuesTableColumn.equalsIgnoreCase(labels[12]) || toValuesTableColumn.equalsIgnoreCase(labels[6]) || toValuesTableColumn.equalsIgnoreCase(labels[26]);
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
            if (none) {
                // Message type 0 is JOptionPane.ERROR_MESSAGE; returning false keeps the dialog
                // open so another column can be picked.
                JOptionPane.showMessageDialog(null, labels[20], " ", 0);
                return false;
            }
            try {
                // True when there is no usable Z axis, either because the user turned it off or
                // because column A holds a single value.
                one2one = this.zEnabledCheckBox.isSelected() || this.singleValueColumnA;
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
            try {
                // Case table: no Z with single-valued B gives the X-only fill, Z with
                // single-valued B gives X and Z, and no Z with multi-valued B gives X and Y.
                if (one2one && this.singleValueColumnB) {
                    return this.fillFromNearest1D();
                }
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
            try {
                if (!one2one && this.singleValueColumnB) {
                    return this.fillFromNearestWithN();
                }
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
            try {
                if (one2one && !this.singleValueColumnB) {
                    return this.fillFromNearestWithM();
                }
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
            // Reached when Z is in use and B has more than one value; there is no three-axis fill,
            // so nothing is written and the dialog stays open.
            return false;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            try {
                try {
                    if (actionEvent.getSource() == this.okButton) {
                        // The dialog closes only after a successful fill; after a refusal or
                        // failure it stays open with its choices kept.
                        if (!this.applySelection()) return;
                        this.dispose();
                        return;
                    }
                } catch (Exception exception) {
                    throw TableFillDialog.wrapException(exception);
                }
                try {
                    if (actionEvent.getSource() == this.zEnabledCheckBox) {
                        // A checked box means Z is not used, so the Z combo is disabled while the
                        // box is checked.
                        this.zColumnCombo.setEnabled(!this.zEnabledCheckBox.isSelected());
                        return;
                    }
                } catch (Exception exception) {
                    throw TableFillDialog.wrapException(exception);
                }
                if (actionEvent.getSource() != this.cancelButton) return;
                this.dispose();
            } catch (Exception exception) {
                throw TableFillDialog.wrapException(exception);
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Returns the same exception unchanged, so each throw of its result rethrows the original
     * exception to the enclosing catch, which reports it to ExceptionMonitor.
     */
    private static Exception wrapException(Exception exception) {
        return exception;
    }
}
