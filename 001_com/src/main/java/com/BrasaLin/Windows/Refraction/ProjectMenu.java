/*
 * Builds the Project menu, adds it to the given menu bar, and turns each item's click into a
 * dialog, wizard, panel or session action. Three listeners split the work: actionPerformed serves
 * the main items, databaseAction serves the Project database submenu and runSegyAction serves the
 * SEG-Y import actions submenu. Each one dispatches on the event source's identity and reports any
 * exception to ExceptionMonitor. Work on projects goes through the RefractionSession singleton,
 * and panels open by class name through the shared component manager. Paths that create a project
 * or import into a new one first call confirmProjectsFolder, which may ask the user for a home
 * folder.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The project menu of the main frame: create, open and reload a refraction project and show its tables (the
 * tables panel also runs SQL statements on them).
 */
public class ProjectMenu extends JMenu implements ActionListener {

    /**
     * These are the main items, added in the order of the constructor's array. actionPerformed
     * tells them apart by identity, so each needs its own instance.
     */
    protected final JMenuItem newItem = new JMenuItem("New project...");
    protected final JMenuItem openItem = new JMenuItem("Open project...");
    protected final JMenuItem openByNameItem = new JMenuItem("Open project by name...");
    protected final JMenuItem reloadItem = new JMenuItem("Reload project");
    protected final JMenuItem tablesItem = new JMenuItem("Project tables");
    protected final JMenuItem tracesItem = new JMenuItem("Trace table");
    protected final JMenuItem upholeItem = new JMenuItem("Uphole model");
    protected final JMenuItem importSegyItem = new JMenuItem("Import SEG-Y into a new project...");
    protected final JMenuItem importEchosItem = new JMenuItem("Import from ECHOS...");
    protected final JMenuItem importStaticsItem = new JMenuItem("Import statics tables...");
    protected final JMenuItem importFolderItem = new JMenuItem("Import a folder into a project...");
    protected final JMenuItem importSubdirectoryItem = new JMenuItem("Import subdirectories into a project...");
    protected final JMenuItem importGridItem = new JMenuItem("Import a grid trace table...");
    protected final JMenuItem importPluginItem = new JMenuItem("Import through a format plug-in...");
    protected final JMenuItem geometryItem = new JMenuItem("Geometry projects...");
    protected final JMenuItem exportColumnsItem = new JMenuItem("Export trace table columns...");
    protected final JMenuItem exportHeadersItem = new JMenuItem("Write table values into SEG-Y trace headers...");
    protected final JMenuItem writeTraceTableItem = new JMenuItem("Write the trace table as text");
    protected final JMenuItem rebinItem = new JMenuItem("Rebin the traces...");
    protected final JMenuItem trendTimesItem = new JMenuItem("Moveout trend times map");

    /** the panel of the project tables, opened by class name through the component manager */
    public static final String TABLES_PANEL = "com.BrasaLin.Windows.Refraction.ProjectTablesPanel";
    /** the panel of the uphole velocity model (uphole tables, their columns and map), opened by class name */
    public static final String UPHOLE_PANEL = "com.BrasaLin.Windows.Refraction.Uphole.UpholeModelPanel";

    /**
     * The database submenu's fields are declared below the constructor, but all field initializers
     * run before the constructor body, so they already exist when used here.
     */
    public ProjectMenu(JMenuBar menuBar) {
        super("Project");
        // Every main item shares actionPerformed as its listener, and the array order is the menu
        // order.
        for (JMenuItem item : new JMenuItem[] { newItem, openItem, openByNameItem, reloadItem, tablesItem, tracesItem, upholeItem, importSegyItem, importEchosItem, importStaticsItem, importFolderItem, importSubdirectoryItem, importGridItem, importPluginItem, geometryItem, exportColumnsItem, exportHeadersItem, writeTraceTableItem, rebinItem, trendTimesItem }) {
            item.addActionListener(this);
            add(item);
        }
        // Added as a submenu after the main items.
        add(new com.BrasaLin.Windows.Echos.EchoGeometryMenu());
        add(databaseMenu);
        // The database submenu items go to databaseAction instead, through a method reference.
        for (JMenuItem item : new JMenuItem[] { geometryTablesItem, modelTablesItem, applyValuesItem, planeFitItem, subdirectoriesItem, interpolateItem }) {
            item.addActionListener(this::databaseAction);
            databaseMenu.add(item);
        }
        // The SEG-Y submenu comes last and wires its own items to runSegyAction.
        add(createSegyActionsMenu());
        // The menu adds itself to the bar only once it is complete.
        menuBar.add(this);
    }

    /** the project database: its tables as tabs and the edits of the shot and receiver tables */
    protected final JMenu databaseMenu = new JMenu("Project database");
    protected final JMenuItem geometryTablesItem = new JMenuItem("Geometry tables");
    protected final JMenuItem modelTablesItem = new JMenuItem("Model tables");
    protected final JMenuItem applyValuesItem = new JMenuItem("Set a value inside the polygon...");
    protected final JMenuItem planeFitItem = new JMenuItem("Plane through three points into a column...");
    protected final JMenuItem subdirectoriesItem = new JMenuItem("Database subdirectories...");
    protected final JMenuItem interpolateItem = new JMenuItem("Interpolate or filter a column...");

    /**
     * The two table items open a widget for the open project. The other four only call their
     * dialog's constructor and drop the instance.
     */
    protected void databaseAction(ActionEvent event) {
        try {
            Object source = event.getSource();
            if (source == geometryTablesItem || source == modelTablesItem) {
                IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
                // The widget is opened by class name, and its title is the item text plus a
                // suffix, for example "Model tables of the open project".
                Class<?> widget = source == geometryTablesItem ? GeometryWidget.class : ModelWidget.class;
                // Without a component manager, nothing is shown and no message is given.
                if (manager != null)
                    manager.showComponent(widget.getName(), RefractionSession.getInstance().getProjectName(),
                            ((JMenuItem) source).getText() + " of the open project", true);
            } else if (source == applyValuesItem) {
                new com.BrasaLin.Windows.Refraction.Database.ApplyValuesDialog();
            } else if (source == planeFitItem) {
                new com.BrasaLin.Windows.Refraction.Database.CoordinateTransformDialog();
            } else if (source == subdirectoriesItem) {
                new com.BrasaLin.Windows.Refraction.Database.DirectoryChooserDialog();
            } else if (source == interpolateItem) {
                new com.BrasaLin.Windows.Refraction.Database.RefractionDialog();
            }
        } catch (Exception e) {
            // Any failure, including one in a dialog's constructor, is reported and the menu stays
            // usable.
            ExceptionMonitor.add(e);
        }
    }

    /** the projects folder; when the program has no home folder yet, the user chooses one */
    protected boolean confirmProjectsFolder() {
        // An existing projects path needs no dialog, so the chooser appears only while no path is
        // set.
        if (SharedApplicationData.staticsProjectPath() != null)
            return true;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Folder for the program's data and projects");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling the chooser returns false, and callers then stop before opening any dialog of
        // their own.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return false;
        File folder = chooser.getSelectedFile();
        // The chosen folder becomes the home path. The projects path is then read again, so false
        // is still returned if setting the home path gives no projects path.
        SharedApplicationData.singleton().setHomePath(folder.getPath());
        return SharedApplicationData.staticsProjectPath() != null;
    }

    protected void showTables() {
        // Opens the tables panel by class name under the open project's name; nothing happens
        // without a component manager.
        IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
        if (manager != null)
            manager.showComponent(TABLES_PANEL,
                    RefractionSession.getInstance().getProjectName(), "Tables of the open project", true);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Fetched once for all the branches below.
            RefractionSession session = RefractionSession.getInstance();
            if (event.getSource() == newItem) {
                if (!confirmProjectsFolder())
                    return;
                String name = JOptionPane.showInputDialog(this, "Name of the new project");
                if (name == null || name.isBlank())
                    return;
                // The tables panel opens only on success; otherwise a message is shown.
                if (session.createProject(name.trim()))
                    showTables();
                else
                    JOptionPane.showMessageDialog(this, "The project could not be created.");
            } else if (event.getSource() == openItem) {
                if (!confirmProjectsFolder())
                    return;
                // The dialog's accepted flag and selectedValue are read as soon as its constructor
                // returns.
                ColumnSelectDialog chooser = new ColumnSelectDialog(false, false);
                if (!chooser.accepted)
                    return;
                if (session.openProject(chooser.selectedValue))
                    showTables();
                else
                    JOptionPane.showMessageDialog(this, "The project could not be opened.");
            } else if (event.getSource() == openByNameItem) {
                // the projects of the projects folder by their folder names (the chooser's list reads a
                // parameter file whose name is hidden text)
                if (!confirmProjectsFolder())
                    return;
                // With no projects there is nothing to choose, so a message replaces the selection
                // dialog.
                Object[] names = RefractionSession.projectNames().toArray();
                if (names.length == 0) {
                    JOptionPane.showMessageDialog(this, "There is no project yet.");
                    return;
                }
                // Passing the names array gives a selection dialog with the first name
                // preselected. It returns the chosen element, or null on cancel.
                Object name = JOptionPane.showInputDialog(this, "Project", "Open project",
                        JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
                if (name == null)
                    return;
                if (session.openProject(name.toString()))
                    showTables();
                else
                    JOptionPane.showMessageDialog(this, "The project could not be opened.");
            } else if (event.getSource() == reloadItem) {
                // A false result from reloadSession is reported as no open project.
                if (!session.reloadSession())
                    JOptionPane.showMessageDialog(this, "No project is open.");
            } else if (event.getSource() == tablesItem) {
                showTables();
            } else if (event.getSource() == tracesItem) {
                IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
                if (manager != null)
                    manager.showComponent(RefractionWidget.class.getName(), session.getProjectName(),
                            "Trace table of the open project", true);
            } else if (event.getSource() == upholeItem) {
                IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
                // The uphole panel is keyed by a fixed text instead of the project name.
                if (manager != null)
                    manager.showComponent(UPHOLE_PANEL, "Uphole model", "Uphole velocity model of the open project", false);
            } else if (event.getSource() == importSegyItem) {
                // A SEG-Y import into a new project needs the projects folder; the ECHOS and
                // plug-in imports below don't check it.
                if (confirmProjectsFolder())
                    new com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportWizard().showDialog();
            } else if (event.getSource() == importEchosItem) {
                new com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoImportWizard().showDialog();
            } else if (event.getSource() == importStaticsItem) {
                // A null result means no actions are run. Otherwise each action runs through the
                // session in list order.
                com.BrasaLin.Action.ActionCallback result = new com.BrasaLin.Windows.Refraction.Import.ImportDialog2().getResult();
                if (result != null)
                    result.getActions().forEach(session::runAction);
            } else if (event.getSource() == importFolderItem) {
                // Nothing runs when the dialog left importAction null.
                com.BrasaLin.Action.Import.ImportAction action = new com.BrasaLin.Windows.Refraction.Import.ImportSettingsDialog().importAction;
                if (action != null)
                    session.runAction(action);
            } else if (event.getSource() == importSubdirectoryItem) {
                com.BrasaLin.Action.ActionList actions = new com.BrasaLin.Windows.Refraction.Import.ImportSubdirectoryDialog().getResult();
                if (actions != null)
                    actions.forEach(session::runAction);
            } else if (event.getSource() == importGridItem) {
                new com.BrasaLin.Windows.Refraction.Import.ImportDialog();
            } else if (event.getSource() == importPluginItem) {
                new com.BrasaLin.Windows.Refraction.Import.PluginImportWizard().showDialog();
            } else if (event.getSource() == geometryItem) {
                new com.BrasaLin.Windows.Geometry.GeometryProjectWindow().setVisible(true);
            } else if (event.getSource() == exportColumnsItem) {
                new TraceExportDialog().open();
            } else if (event.getSource() == exportHeadersItem) {
                new com.BrasaLin.Windows.Refraction.Database.TraceTableExportDialog().open();
            } else if (event.getSource() == writeTraceTableItem) {
                // Writes the trace table through a session action, with no dialog first.
                session.runAction(new com.BrasaLin.Action.JDBC.TraceTableExportAction());
            } else if (event.getSource() == rebinItem) {
                new PanelDialog(true, false);
            } else if (event.getSource() == trendTimesItem) {
                IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
                if (manager != null)
                    manager.showComponent(RefractionTimePanel.class.getName(), "Moveout trend times",
                            "Times of the moveout trend at a velocity, on the bin grid", false);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //==============================================================================================================
    // SEG-Y imports through the import actions, each after the dialog that takes its settings

    protected final JMenuItem addSegyItem = new JMenuItem("Add SEG-Y files to the open project...");
    protected final JMenuItem segyDatasetItem = new JMenuItem("Import SEG-Y into a dataset with a geometry table...");
    protected final JMenuItem segyProjectsItem = new JMenuItem("Import a list of SEG-Y files into a new project...");
    protected final JMenuItem traceGridItem = new JMenuItem("Import SEG-Y trace segments onto a bin grid...");

    /**
     * Its items use runSegyAction rather than actionPerformed, so neither dispatcher sees the
     * other's items.
     */
    protected JMenu createSegyActionsMenu() {
        JMenu menu = new JMenu("SEG-Y import actions");
        for (JMenuItem item : new JMenuItem[] { addSegyItem, segyDatasetItem, segyProjectsItem, traceGridItem }) {
            item.addActionListener(this::runSegyAction);
            menu.add(item);
        }
        return menu;
    }

    protected void runSegyAction(ActionEvent event) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            if (event.getSource() == addSegyItem) {
                // Adding files needs an open project. Unlike the other SEG-Y items, this one
                // doesn't check the projects folder.
                if (!session.isOpen()) {
                    JOptionPane.showMessageDialog(this, "No project is open.");
                    return;
                }
                // The same wizard serves both SEG-Y items. They differ in the action passed and in
                // the flag, which is false here and true for the dataset import.
                new com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportWizard()
                        .showDialog(new com.BrasaLin.Action.Import.SegyImportAction(), false);
            } else if (event.getSource() == segyDatasetItem) {
                if (confirmProjectsFolder())
                    new com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportWizard()
                            .showDialog(new com.BrasaLin.Action.Import.SegyImportAction2(), true);
            } else if (event.getSource() == segyProjectsItem) {
                if (!confirmProjectsFolder())
                    return;
                com.BrasaLin.Windows.Refraction.Import.RefractionImportDialog dialog =
                        new com.BrasaLin.Windows.Refraction.Import.RefractionImportDialog();
                // the importer reads the dialog's file list and project from the settings: one run imports them all
                if (dialog.confirmed)
                    session.runAction(new com.BrasaLin.Action.Import.SegyTraceImporter());
            } else if (event.getSource() == traceGridItem) {
                // The && makes the file selection dialog appear only after the projects folder is
                // confirmed, and the importer runs only if that dialog was accepted.
                if (confirmProjectsFolder() && new FileSelectionDialog().accepted)
                    session.runAction(new com.BrasaLin.Action.Import.TraceImporter());
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
