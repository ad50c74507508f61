/*
 * Shows and edits a Segy_Dictionary as a table, with an optional row of file controls. The panel
 * listens to both the dictionary and the Segy, and any event from either calls refresh. refresh
 * relabels the file and reloads the table model from dictionary.entries(). Cell edits change the
 * Entry objects in place and then call dictionary.entryChanged. Button actions change the
 * dictionary without reloading the table themselves. The last column asks the dictionary for each
 * entry's value in its test trace header.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

/**
 * The header dictionary of a SEG-Y file: one row a trace header word (column, byte, type in the file, column type,
 * modification, operand) with its value in the trace header that the dictionary was last given as test data. The
 * rows can be edited. Above the table, unless the host handles the dictionary file itself (hideFileControls), the
 * dictionary's file and buttons to start from the standard words, open, save, add and remove entries.
 */
public class EnsembleFilePanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

    /**
     * Choices for the File type column, in combo order.
     */
    protected static final DataType[] fileTypes = {DataType.Short, DataType.Int, DataType.Float, DataType.FloatIBM};
    /**
     * Choices for the Column type column; Long and Double are offered here but not as file types.
     */
    protected static final DataType[] columnTypes = {DataType.Short, DataType.Int, DataType.Long, DataType.Float, DataType.Double};
    /**
     * The column order here must match the cases in getValueAt and setValueAt and the editor
     * columns 3 to 5.
     */
    protected static final String[] columnTitles = {"Table", "Column", "Byte", "File type", "Column type",
            "Modification", "Operand", "Value"};

    protected final Segy segy;
    protected final Segy_Dictionary dictionary;
    protected final EntryTableModel model = new EntryTableModel();
    protected final JTable table = new JTable(this.model);
    /**
     * The label and buttons stay null when hideFileControls is set. refresh tests fileLabel, and
     * in actionPerformed a null button never matches an event source.
     */
    protected JLabel fileLabel;
    protected JButton defaultButton;
    protected JButton openButton;
    protected JButton saveButton;
    protected JButton addButton;
    protected JButton removeButton;

    public EnsembleFilePanel(Segy segy, Segy_Dictionary dictionary, boolean hideFileControls) {
        super(Direction.Vertical, 3, null);
        this.segy = segy;
        this.dictionary = dictionary;
        try {
            if (!hideFileControls) {
                LinearLayoutWidget row = createHorizontal(3, null, 0);
                this.fileLabel = row.createLabel(" ", JLabel.LEFT, 10);
                this.defaultButton = row.createButton("Standard words", this, 0);
                this.openButton = row.createButton("Open...", this, 0);
                this.saveButton = row.createButton("Save as...", this, 0);
                this.addButton = row.createButton("Add", this, 0);
                this.removeButton = row.createButton("Remove", this, 0);
                // An empty dictionary is filled with the standard words only when the file
                // controls are shown.
                if (this.dictionary.entries().isEmpty())
                    this.dictionary.addDefaultEntries();
            }
            JComboBox<String> fileTypeCombo = new JComboBox<>();
            for (DataType type : fileTypes)
                fileTypeCombo.addItem(type.Description);
            JComboBox<String> columnTypeCombo = new JComboBox<>();
            for (DataType type : columnTypes)
                columnTypeCombo.addItem(type.Description);
            JComboBox<String> modificationCombo = new JComboBox<>();
            for (Segy_Dictionary.Modification modification : Segy_Dictionary.Modification.values())
                modificationCombo.addItem(modification.Description);
            // Columns 3 to 5 edit through combos of Description strings, which setValueAt maps
            // back to a type or modification.
            this.table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(fileTypeCombo));
            this.table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(columnTypeCombo));
            this.table.getColumnModel().getColumn(5).setCellEditor(new DefaultCellEditor(modificationCombo));
            this.table.getColumnModel().getColumn(5).setPreferredWidth(220);
            addComponent(new JScrollPane(this.table), 10);

            // Listens to both, so an edit to the dictionary or a new file in the Segy, which
            // changes the test values, refreshes the table.
            this.dictionary.getListenerController().addListener(this);
            this.segy.getListenerController().addListener(this);
            refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void refresh() {
        if (this.fileLabel != null) {
            String name = this.dictionary.getFileName();
            // An unsaved, modified dictionary reads "(dictionary not saved) *".
            this.fileLabel.setText((name == null ? "(dictionary not saved)" : name) + (this.dictionary.modified ? " *" : ""));
        }
        this.model.reload();
    }

    @Override
    public void handleGenericObjectListener(Object source, Object data) {
        try {
            if (source == this.dictionary || source == this.segy)
                refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == this.defaultButton) {
                // Replaces every entry with the standard words, so all edits are dropped.
                this.dictionary.removeAll();
                this.dictionary.addDefaultEntries();
            } else if (e.getSource() == this.openButton) {
                FileNameExtensionFilter filter = new FileNameExtensionFilter("SEG-Y header dictionary",
                        Segy_Dictionary.FILE_EXTENSION);
                String name = Tools_Chooser.getFileName("Open header dictionary", filter);
                // A null name means the chooser was cancelled, and the dictionary is left as it
                // is.
                if (name != null)
                    this.dictionary.setOpenFileName(name);
            } else if (e.getSource() == this.saveButton) {
                String name = Tools_Chooser.getSaveFileName(Segy_Dictionary.FILE_EXTENSION);
                if (name != null)
                    this.dictionary.setFileName(name);
            } else if (e.getSource() == this.addButton) {
                String name = JOptionPane.showInputDialog(this, "Column name", "Add header word", JOptionPane.PLAIN_MESSAGE);
                // Blank names and names already in the header table are ignored without a message.
                // The name is trimmed both for the check and for the new entry.
                if (name != null && !name.isBlank() && !this.dictionary.hasEntry(Segy.headerTableName, name.trim()))
                    this.dictionary.getEntry_Create(Segy.headerTableName, name.trim());
            } else if (e.getSource() == this.removeButton) {
                // The view row maps straight to model.entries because no sorter is set on the
                // table.
                int row = this.table.getSelectedRow();
                if (row >= 0 && row < this.model.entries.size()) {
                    Segy_Dictionary.Entry entry = this.model.entries.get(row);
                    this.dictionary.removeEntry(entry.group, entry.name);
                }
            }
        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    /**
     * Compares by identity and returns -1 when the type is not in the array.
     */
    protected static int indexOf(DataType[] types, DataType type) {
        for (int i = 0; i < types.length; i++)
            if (types[i] == type)
                return i;
        return -1;
    }

    /**
     * The dictionary's entries, one a row.
     */
    protected class EntryTableModel extends AbstractTableModel {

        /**
         * Replaced whole on each reload; row indices refer to this list until the next reload.
         */
        protected ArrayList<Segy_Dictionary.Entry> entries = new ArrayList<>();

        protected void reload() {
            // Takes the dictionary's current entries and tells the table that every row may have
            // changed.
            this.entries = dictionary.entries();
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return this.entries.size();
        }

        @Override
        public int getColumnCount() {
            return columnTitles.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnTitles[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Table and Column identify the entry and Value is computed, so only Byte through
            // Operand can be edited.
            return column >= 2 && column <= 6;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Segy_Dictionary.Entry entry = this.entries.get(row);
            switch (column) {
                case 0:
                    return entry.group;
                case 1:
                    return entry.name;
                case 2:
                    // Positions are stored from zero and shown from one: a stored 8 shows as byte
                    // 9.
                    return entry.position + 1;
                case 3:
                    return entry.dataType.Description;
                case 4:
                    return entry.outputType.Description;
                case 5:
                    return entry.modification.Description;
                case 6:
                    return entry.intValue;
                default: {
                    // NaN shows as an empty cell. Whole values lose their decimal part, so 1250.0
                    // shows as 1250; others print as Double.toString gives them.
                    double value = dictionary.testValue(entry);
                    return Double.isNaN(value) ? "" : (value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value));
                }
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            try {
                Segy_Dictionary.Entry entry = this.entries.get(row);
                String text = String.valueOf(value).trim();
                switch (column) {
                    case 2:
                        // The typed byte is clamped to 1..traceHeaderBytes and then made
                        // zero-based. Typing 0 stores 0, and a value past the header stores the
                        // last byte's index. A non-number throws NumberFormatException, which is
                        // caught below and leaves the entry unchanged.
                        entry.position = Math.max(1, Math.min(Segy.traceHeaderBytes, Integer.parseInt(text))) - 1;
                        break;
                    case 3:
                    case 4:
                        // Columns 3 and 4 share one case; each line changes only its own field and
                        // writes the other back unchanged.
                        entry.dataType = (column == 3) ? DataType.typeFromDescription(text) : entry.dataType;
                        entry.outputType = (column == 4) ? DataType.typeFromDescription(text) : entry.outputType;
                        break;
                    case 5:
                        // Text that matches no Description leaves the modification unchanged.
                        for (Segy_Dictionary.Modification modification : Segy_Dictionary.Modification.values())
                            if (modification.Description.equals(text))
                                entry.modification = modification;
                        break;
                    case 6:
                        entry.intValue = Integer.parseInt(text);
                        break;
                    default:
                        // Returning here skips entryChanged for columns that carry no edit.
                        return;
                }
                // Tells the dictionary that this entry was changed in place.
                dictionary.entryChanged(entry);
            } catch (NumberFormatException e) {
                ExceptionMonitor.add(e);
            }
        }
    }
}
