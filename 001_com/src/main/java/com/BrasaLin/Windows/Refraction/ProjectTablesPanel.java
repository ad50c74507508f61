/*
 * Shows each table of the open project's database as its own DatabaseTabs tab, and rebuilds all
 * tabs after any change made through the panel. loadTabs reads the session's database at each
 * call, so the panel follows whichever project is open. With no project it shows a placeholder tab
 * and disables every button except reload. The tool buttons act on the table of the selected tab.
 * After the SQL dialog or a tool dialog, the session is refreshed before the tabs are rebuilt.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.JDBC.ColumnAddDialog;
import com.BrasaLin.Windows.JDBC.DatabaseTabs;
import com.BrasaLin.Windows.JDBC.JdbcDataPanel;
import com.BrasaLin.Windows.JDBC.JdbcTransferDialog;
import com.BrasaLin.Windows.JDBC.ListPickerDialog;
import com.BrasaLin.Windows.JDBC.NearestMatchDialog;
import com.BrasaLin.Windows.JDBC.NearestShotDialog;
import com.BrasaLin.Windows.JDBC.SqlQueryDialog;
import com.BrasaLin.Windows.JDBC.TableFillDialog;
import com.BrasaLin.Windows.JDBC.TableLinkDialog;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The tables of the open project as tabs, one {@link DatabaseTabs} (data, structure, query) a table of the
 * project database, with buttons that run SQL statements on the database and show the tables again, and buttons of
 * the table tools on the table of the selected tab. Opened by class name from the project menu
 * ({@link ProjectMenu#TABLES_PANEL}).
 */
public class ProjectTablesPanel extends JPanel {

    protected final JTabbedPane tabs = new JTabbedPane();
    protected final JButton sqlButton = new JButton("SQL statement...");
    protected final JButton reloadButton = new JButton("Reload tables");
    protected final JButton goToButton = new JButton("Go to table...");
    protected final JButton addColumnButton = new JButton("Add a column...");
    protected final JButton copyColumnButton = new JButton("Copy a column...");
    protected final JButton nearestMatchButton = new JButton("Values of the nearest point...");
    protected final JButton nearestShotButton = new JButton("Values of the nearest shot or receiver...");
    protected final JButton fillButton = new JButton("Fill from the nearest value...");
    protected final JButton linkButton = new JButton("Values by id from a table...");
    protected final JButton rowButton = new JButton("Find a row...");

    public ProjectTablesPanel() {
        super(new BorderLayout());
        JPanel buttons = new JPanel();
        buttons.add(sqlButton);
        buttons.add(reloadButton);
        buttons.add(goToButton);
        buttons.add(rowButton);
        JPanel tools = new JPanel();
        // The six table tools share one listener, which passes the clicked button to runTool.
        for (JButton button : new JButton[] { addColumnButton, copyColumnButton, nearestMatchButton, nearestShotButton, fillButton, linkButton }) {
            tools.add(button);
            button.addActionListener(event -> runTool(event.getSource()));
        }
        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.add(buttons);
        rows.add(tools);
        add(rows, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        sqlButton.addActionListener(event -> runSql());
        reloadButton.addActionListener(event -> loadTabs());
        goToButton.addActionListener(event -> goToTable());
        rowButton.addActionListener(event -> findRow());
        // Runs last, after the buttons exist, because it sets their enabled state.
        loadTabs();
    }

    /** one tab a table of the project database */
    public void loadTabs() {
        try {
            // Clearing first keeps a reload from adding every table twice.
            tabs.removeAll();
            DatabaseConnection database = RefractionSession.getInstance().getDatabase();
            // The reload button is left out of this list, so it stays enabled and can pick up a
            // project opened later.
            for (JButton button : new JButton[] { sqlButton, goToButton, rowButton, addColumnButton, copyColumnButton, nearestMatchButton, nearestShotButton, fillButton, linkButton })
                button.setEnabled(database != null);
            if (database == null) {
                // The placeholder is a JLabel, not a DatabaseTabs, so selectedTable returns null
                // and the tools do nothing.
                tabs.addTab("No project", new JLabel("Open or create a project first (Project menu)."));
                return;
            }
            // Tab titles are the table names, which goToTable relies on to find a tab by name.
            for (String table : database.getTableNames())
                tabs.addTab(table, new DatabaseTabs(database, table, RefractionContext.Geometry));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public JTabbedPane getTabs() {
        return tabs;
    }

    /** the SQL dialog on the project database (modal); afterwards the tables are read again */
    protected void runSql() {
        RefractionSession session = RefractionSession.getInstance();
        // The dialog starts with empty text.
        new SqlQueryDialog("", SharedApplicationData.singleton().appFrame(), "SQL", session.getDatabase());
        session.refresh();
        // Rebuilding the tabs leaves the first tab selected.
        loadTabs();
    }

    /** the name of the table of the selected tab, or null */
    protected String selectedTable() {
        return tabs.getSelectedComponent() instanceof DatabaseTabs ? ((DatabaseTabs) tabs.getSelectedComponent()).title : null;
    }

    /** the dialogs of the table tools, on the table of the selected tab; afterwards the tables are read again */
    protected void runTool(Object button) {
        try {
            String table = selectedTable();
            // No dialog runs unless a table tab is selected.
            if (table == null)
                return;
            RefractionSession session = RefractionSession.getInstance();
            if (button == addColumnButton)
                new ColumnAddDialog(table, SharedApplicationData.singleton().appFrame(), "Add a column to " + table,
                        session.getDatabase(), null, null);
            else if (button == copyColumnButton)
                new JdbcTransferDialog(table).showDialog();
            else if (button == nearestMatchButton)
                new NearestMatchDialog(table).display();
            else if (button == nearestShotButton)
                new NearestShotDialog(table).showDialog();
            else if (button == fillButton)
                new TableFillDialog(table).display();
            else if (button == linkButton)
                new TableLinkDialog(RefractionContext.Geometry, table);
            session.refresh();
            // The selected position is kept across the rebuild. If tab 3 was selected and the
            // rebuild gives five tabs, tab 3 is selected again; with only three tabs, the first
            // one stays selected. The position is restored, not the table name.
            int selected = tabs.getSelectedIndex();
            loadTabs();
            if (selected < tabs.getTabCount())
                tabs.setSelectedIndex(selected);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the list of the database's tables (modal); the chosen table's tab is selected */
    protected void goToTable() {
        // Cleared first so that a value left by an earlier dialog can't select a tab when this one
        // is cancelled.
        SharedApplicationData.singleton().displayText = null;
        new ListPickerDialog(SharedApplicationData.singleton().appFrame(), "Tables", RefractionSession.getInstance().getDatabase());
        String chosen = SharedApplicationData.singleton().displayText;
        // indexOfTab needs an exact title match. A missing or unknown name gives -1 and the
        // selection stays as it was.
        int index = chosen == null ? -1 : tabs.indexOfTab(chosen);
        if (index >= 0)
            tabs.setSelectedIndex(index);
    }

    /** the rows of the selected table to pick one from; the picked row is selected in the table's data tab */
    protected void findRow() {
        if (tabs.getSelectedComponent() instanceof DatabaseTabs) {
            DatabaseTabs table = (DatabaseTabs) tabs.getSelectedComponent();
            // Acts only when the selected table's first inner tab is its data panel. That tab is
            // brought forward before the row picker opens.
            if (table.getTabCount() > 0 && table.getComponentAt(0) instanceof JdbcDataPanel) {
                table.setSelectedIndex(0);
                ((JdbcDataPanel) table.getComponentAt(0)).pickRow();
            }
        }
    }
}
