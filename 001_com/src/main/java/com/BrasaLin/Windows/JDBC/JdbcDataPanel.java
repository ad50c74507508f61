/*
 * Loads one database table into a widget through a table model adapter and writes cell edits back,
 * a column at a time. The constructor fills the table choice from the database, fixes it to the
 * given name when that name matches a table ignoring case, and loads the choice. Choosing another
 * table or pressing Reload loads again, and each load replaces both the shown model and the table
 * field that saving uses. The status text reports row and column counts, saves and errors. pickRow
 * copies the shown rows into a picker dialog and selects the row picked there.
 */
package com.BrasaLin.Windows.JDBC;

import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.SqlTableSource;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

/**
 * The data tab of {@link DatabaseTabs}: the rows of one table of a database, editable. An edited cell is written
 * back into the database (the whole column, see {@link DatabaseConnection#updateTable}). When the panel is not
 * given the name of a table of the database, a list of the database's tables lets the user choose one.
 */
public class JdbcDataPanel extends JPanel {

    protected final DatabaseConnection database;
    protected final RefractionContext context;
    protected final JComboBox<String> tableChoice = new JComboBox<>();
    protected final TableWidget tableWidget = new TableWidget();
    protected final JLabel statusLabel = new JLabel(" ");
    protected final JButton reloadButton = new JButton("Reload");
    /**
     * The table last read; saveColumn writes from it, so it must be the one behind the shown
     * model.
     */
    protected Table_Abstract table;
    /**
     * Name of the last load attempt, kept even when that load failed; Reload reads it.
     */
    protected String tableName;

    public JdbcDataPanel(DatabaseConnection database, String tableName, RefractionContext context) {
        super(new BorderLayout());
        this.database = database;
        this.context = context;
        try {
            JPanel top = new JPanel();
            top.add(new JLabel("Table"));
            top.add(tableChoice);
            top.add(reloadButton);
            add(top, BorderLayout.NORTH);
            add(tableWidget, BorderLayout.CENTER);
            add(statusLabel, BorderLayout.SOUTH);

            // Without a database the choice stays empty and the load below reports "No table".
            ArrayList<String> names = database == null ? new ArrayList<>() : database.getTableNames();
            String chosen = null;
            for (String name : names) {
                tableChoice.addItem(name);
                // equalsIgnoreCase is false for a null tableName, so then nothing is fixed and the
                // user picks from the list.
                if (name.equalsIgnoreCase(tableName))
                    chosen = name;
            }
            if (chosen != null) {
                tableChoice.setSelectedItem(chosen);
                // Locked so the panel stays on the table it was given.
                tableChoice.setEnabled(false);
            }
            // Listeners are added only after the items and selection are in place, so filling the
            // box starts no loads; the call below then loads once, the first listed table when no
            // name matched.
            tableChoice.addActionListener(event -> loadTable((String) tableChoice.getSelectedItem()));
            reloadButton.addActionListener(event -> loadTable(this.tableName));
            loadTable((String) tableChoice.getSelectedItem());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** reads the table from the database and shows it */
    public void loadTable(String name) {
        try {
            tableName = name;
            // A null name, as with an empty table list, leaves the previous table and model in
            // place.
            if (database == null || name == null) {
                statusLabel.setText("No table");
                return;
            }
            // Reads every row and column of the table; the name passes through
            // SqlTableSource.quote before it goes into the statement.
            table = database.queryTable(name, "SELECT * FROM " + SqlTableSource.quote(name), 0);
            table.setName(name);
            TableModelAdapter model = new TableModelAdapter(table);
            // Only edits that name a column and a data row are saved: a whole-table refresh has
            // column -1 and a structure change has first row -1, so neither writes back.
            model.addTableModelListener(event -> {
                if (event.getType() == TableModelEvent.UPDATE && event.getColumn() >= 0
                        && event.getFirstRow() >= 0)
                    saveColumn(event.getColumn());
            });
            // Each load sets a new model; the listener above is on that model only, so edits in an
            // older model no longer reach the database.
            tableWidget.getTable().setModel(model);
            statusLabel.setText(table.row_count() + " rows, " + table.column_count() + " columns");
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            statusLabel.setText("Cannot read " + name + ": " + e.getMessage());
        }
    }

    protected void saveColumn(int column) {
        // Called only from the listener of a loaded model, so database and table are set; the
        // whole edited column is written, not just the cell.
        try {
            database.updateTable(table, table.column_name(column));
            statusLabel.setText("Saved " + table.column_name(column));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            statusLabel.setText("Cannot save: " + e.getMessage());
        }
    }

    /** the rows of the table to pick one from ({@link RowPickerDialog}, modal); the picked row is selected */
    public void pickRow() {
        try {
            JTable view = tableWidget.getTable();
            String[] names = new String[view.getModel().getColumnCount()];
            for (int column = 0; column < names.length; column++)
                names[column] = view.getModel().getColumnName(column);
            // Records are taken in model order, so the picker's index is a model row index.
            ArrayList<RecordTable.Record> records = new ArrayList<>();
            for (int row = 0; row < view.getModel().getRowCount(); row++) {
                Object[] values = new Object[names.length];
                for (int column = 0; column < names.length; column++)
                    values[column] = view.getModel().getValueAt(row, column);
                records.add(new RecordTable.Record(values));
            }
            RowPickerDialog picker = new RowPickerDialog(new RecordTable.RowTableModel(names, records), records);
            // Nothing changes when the picker is cancelled or returns an index outside the rows
            // copied.
            if (!picker.confirmed || picker.selectedIndex < 0 || picker.selectedIndex >= records.size())
                return;
            view.setRowSelectionInterval(picker.selectedIndex, picker.selectedIndex);
            // Scrolls the table so the first cell of the selected row is visible.
            view.scrollRectToVisible(view.getCellRect(picker.selectedIndex, 0, true));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
