package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.JDBC.DatabaseTabs;
import com.BrasaLin.Windows.JDBC.SqlQueryDialog;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The tables of the open project as tabs, one {@link DatabaseTabs} (data, structure, query) a table of the
 * project database, with buttons that run SQL statements on the database and show the tables again. Opened by
 * class name from the project menu ({@link ProjectMenu#TABLES_PANEL}).
 */
public class ProjectTablesPanel extends JPanel {

    protected final JTabbedPane tabs = new JTabbedPane();
    protected final JButton sqlButton = new JButton("SQL statement...");
    protected final JButton reloadButton = new JButton("Reload tables");

    public ProjectTablesPanel() {
        super(new BorderLayout());
        JPanel buttons = new JPanel();
        buttons.add(sqlButton);
        buttons.add(reloadButton);
        add(buttons, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        sqlButton.addActionListener(event -> runSql());
        reloadButton.addActionListener(event -> loadTabs());
        loadTabs();
    }

    /** one tab a table of the project database */
    public void loadTabs() {
        try {
            tabs.removeAll();
            DatabaseConnection database = RefractionSession.getInstance().getDatabase();
            sqlButton.setEnabled(database != null);
            if (database == null) {
                tabs.addTab("No project", new JLabel("Open or create a project first (Project menu)."));
                return;
            }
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
        new SqlQueryDialog("", SharedApplicationData.singleton().appFrame(), "SQL", session.getDatabase());
        session.refresh();
        loadTabs();
    }
}
