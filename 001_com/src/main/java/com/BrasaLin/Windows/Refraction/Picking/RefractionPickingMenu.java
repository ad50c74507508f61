/*
 * Builds a Swing menu for refraction picking work and sends every click on its items through one
 * actionPerformed method. The constructor reads a view preference and the session's license flag
 * once, which decide whether the optional items are created at all. It then builds the item tree
 * with createMenuItem, which registers this object as the listener on each item. actionPerformed
 * compares the event source with the stored item fields and does one of three things: opens a
 * dialog, shows a component through the shared component manager, or passes an action object to
 * the session's runAction. Labels, preference keys and messages are taken from the static strings
 * table, and exceptions met while building or handling clicks go to ExceptionMonitor instead of
 * reaching Swing.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Export.EnsembleExportAction;
import com.BrasaLin.Action.Export.ExportAction;
import com.BrasaLin.Action.Export.ShotExportAction;
import com.BrasaLin.Action.Export.SyntheticDataExport;
import com.BrasaLin.Action.Export.TraceExporter;
import com.BrasaLin.Action.Export.TraceExporter2;
import com.BrasaLin.Action.Import.ValueImport;
import com.BrasaLin.Action.QC.ZeroColumnAction;
import com.BrasaLin.Action.TraceTable.PickWindowTraceAction;
import com.BrasaLin.Action.TraceTable.ShotReceiverTraceAction;
import com.BrasaLin.Data.TraceTable.LogRatioColumn;
import com.BrasaLin.Data.TraceTable.MinimumTravelTimeTrace;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.InputFormDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Clicks are recognised by identity with ActionEvent.getSource, so an item is only handled while
 * its field still holds it. A field left null (an optional item that was not created, or one whose
 * creation failed) never matches, because an event source cannot be null.
 */
public class RefractionPickingMenu
        implements ActionListener {

    /**
     * Top-level menu that the constructor adds to the menu bar; all items and both submenus are
     * placed under it.
     */
    protected
    JMenu mainMenu;
    protected
    JMenuItem reloadItem;

    protected
    JMenuItem openPicksItem;
    protected
    JMenuItem savePicksItem;

    /**
     * Created only when the session reports a license at construction time; otherwise both stay
     * null and their branches in actionPerformed never run.
     */
    protected
    JMenuItem enableItemE, enableItemF;
    protected
    JMenuItem componentAItem, componentBItem, componentCItem,
            componentDItem;
    protected
    JMenuItem refractionJItem;
    protected
    JMenuItem refractionIItem;
    protected
    JMenuItem runEItem, runFItem;
    protected
    JMenuItem qcExportItem;
    protected
    JMenuItem linearPicksItem;
    protected
    JMenuItem traceTableItem;
    protected
    JMenuItem exportCItem;
    protected
    JMenuItem exportDItem;
    protected
    JMenuItem exportAItem;
    protected
    JMenuItem exportBItem;
    protected
    JMenuItem syntheticItem;
    protected
    JMenuItem segyItem;
    /**
     * Created only when the advanced view was chosen at construction; changing the preference
     * later does not add or remove them.
     */
    protected
    JMenuItem exportItemX, importItem;
    protected
    JMenu pickSubMenu;
    protected
    JMenuItem coordsItem, coordsSecondItem,
            coordsNoItem;
    protected
    JMenuItem ffidItem, ffidSecondItem;
    protected
    JMenuItem ffidPointItem, ffidPointSecondItem;
    protected
    JMenuItem combinedLinePointItem, combinedLinePointSecondItem;
    protected
    JMenuItem linePointItem, linePointSecondItem;
    protected
    JMenu pickTableMenu;
    protected
    JMenuItem addColumnItem, clearPicksItem,
            clearPicksSecondItem,
            layerItem;
    protected
    JMenuItem pickCollectorItem, pickCollectorAltItem;
    protected
    JMenuItem scaleItem;
    protected
    JMenuItem linearItem;
    protected
    JMenuItem layerPicksItem;
    /**
     * Built once in the constructor and shown again on every click of addColumnItem, so its
     * accepted flag reflects the latest showing.
     */
    protected
    ColumnNameDialog columnPicker;
    protected
    ColumnExportDialog pickManager;
    /**
     * Two PickDialog instances that differ only in the boolean given to the constructor (false for
     * pickCollector, true for pickCollectorAlt); each has its own menu item.
     */
    protected
    PickDialog pickCollector, pickCollectorAlt;
    protected
    com.BrasaLin.Windows.Synthetic.ParameterDialog syntheticDialog;
    protected
    com.BrasaLin.Windows.Segy.SegyFolderDialog segyDialog;
    /**
     * Created on the first click of runEItem and reused on later clicks.
     */
    protected
    ImportSequenceDialog runEPanel;
    /**
     * Built on the first call of applyLinearPicks and reused by later calls.
     */
    InputFormDialog linearDialog;
    /**
     * Built on the first call of applyLayerPicks; before each showing its fields are refilled, so
     * earlier entries do not carry over.
     */
    InputFormDialog layerDialog;

    /**
     * Created on the first click of runFItem and reused afterwards.
     */
    protected PickingSettingsDialog pickPanel;

    public RefractionPickingMenu(JMenuBar menuBar)
    {
        // The menus and dialogs are created before the session is read, so these fields are set
        // even when a later step throws.
        mainMenu = new JMenu(strings[117]);
        pickSubMenu = new JMenu(strings[0]);
        pickTableMenu = new JMenu(strings[15]);
        columnPicker = new ColumnNameDialog();
        pickManager = new ColumnExportDialog();
        pickCollector = new PickDialog(false);
        pickCollectorAlt = new PickDialog(true);
        // create items in the menu and tell the menu to listen to them
        try {
            RefractionSession session = RefractionSession.getInstance();
            ParameterTree prefs = session.getParameters();
            // The view setting is read once here. actionPerformed reads a view preference again on
            // every click, so the check on layerItem uses the current value while the set of items
            // built below stays fixed.
            String view = prefs
                    .string_get(strings[31], strings[103]);
            boolean advancedView = view.equalsIgnoreCase(strings[90]);
            boolean isLicensed = session.isLicensed();
            try {
                // The bar gets the menu first; after that, the order of the createMenuItem and
                // addSeparator calls is the order the user sees.
                menuBar.add(mainMenu);
                reloadItem = createMenuItem(mainMenu, strings[82]);
                mainMenu.addSeparator();
                openPicksItem = createMenuItem(mainMenu, strings[101]);
                savePicksItem = createMenuItem(mainMenu, strings[93]);
                // License-only items, placed right after the open and save items.
                if (isLicensed) {
                    enableItemE = createMenuItem(mainMenu, strings[95]);
                    enableItemF = createMenuItem(mainMenu, strings[4]);
                }
            }
            catch (Exception ignored) {
                // unchecked returns the same exception, so throwing it here passes the original
                // exception to the outer catch, which records it.
                throw unchecked(ignored);
            }
            try {
                mainMenu.addSeparator();
                componentAItem = createMenuItem(mainMenu,
                                                strings[19]);
                componentBItem = createMenuItem(mainMenu,
                                                strings[10]);
                componentCItem = createMenuItem(mainMenu, null);
                mainMenu.addSeparator();
                linearPicksItem = createMenuItem(mainMenu,
                                                 strings[25]);
                mainMenu.addSeparator();
                refractionJItem = createMenuItem(mainMenu,
                                                 strings[98]);
                refractionIItem = createMenuItem(mainMenu,
                                                 strings[94]);
                mainMenu.addSeparator();
                componentDItem = createMenuItem(mainMenu,
                                                strings[42]);
                mainMenu.addSeparator();
                // The pick submenu is added to mainMenu before it is filled. Its items are grouped
                // in pairs, and a second item of each pair opens the same selection mode with a
                // different first constructor argument.
                mainMenu.add(pickSubMenu);
                coordsItem = createMenuItem(pickSubMenu,
                                            strings[7]);
                coordsSecondItem = createMenuItem(pickSubMenu,
                                                  strings[85]);
                coordsNoItem = createMenuItem(pickSubMenu, strings[59]);
                pickSubMenu.addSeparator();
                ffidItem = createMenuItem(pickSubMenu, strings[52]);
                ffidSecondItem = createMenuItem(pickSubMenu, strings[50]);
                pickSubMenu.addSeparator();
                ffidPointItem = createMenuItem(pickSubMenu,
                                               strings[58]);
                ffidPointSecondItem = createMenuItem(pickSubMenu,
                                                     strings[41]);
                pickSubMenu.addSeparator();
                combinedLinePointItem = createMenuItem(pickSubMenu,
                                                       strings[89]);
                combinedLinePointSecondItem = createMenuItem(pickSubMenu, null);
                pickSubMenu.addSeparator();
                linePointItem = createMenuItem(pickSubMenu,
                                               strings[56]);
                linePointSecondItem = createMenuItem(pickSubMenu, strings[124]);
                // The pick table submenu follows the pick submenu inside mainMenu.
                mainMenu.add(pickTableMenu);
                addColumnItem = createMenuItem(pickTableMenu, strings[115]);
                clearPicksItem = createMenuItem(pickTableMenu,
                                                strings[20]);
                clearPicksSecondItem = createMenuItem(pickTableMenu,
                                                      strings[33]);
                layerItem = createMenuItem(pickTableMenu, strings[105]);
                pickCollectorItem = createMenuItem(pickTableMenu,
                                                   strings[9]);
                pickCollectorAltItem = createMenuItem(pickTableMenu,
                                                      strings[3]);
                pickTableMenu.addSeparator();
                linearItem = createMenuItem(pickTableMenu,
                                            strings[27]);
                layerPicksItem = createMenuItem(pickTableMenu,
                                                strings[78]);
                scaleItem = createMenuItem(pickTableMenu, null);
                mainMenu.addSeparator();
                traceTableItem = createMenuItem(mainMenu,
                                                strings[87]);
                runEItem = createMenuItem(mainMenu, null);
                runFItem = createMenuItem(mainMenu, strings[40]);
                qcExportItem = createMenuItem(mainMenu, strings[57]);
                exportCItem = createMenuItem(mainMenu, strings[86]);
                exportDItem = createMenuItem(mainMenu, strings[114]);
                exportAItem = createMenuItem(mainMenu, strings[39]);
                exportBItem = createMenuItem(mainMenu, strings[71]);
                syntheticItem = createMenuItem(mainMenu, strings[16]);
                mainMenu.addSeparator();
                segyItem = createMenuItem(mainMenu, strings[102]);
                // Advanced-only export and import items, with a separator before them.
                if (advancedView) {
                    mainMenu.addSeparator();
                    exportItemX = createMenuItem(mainMenu, strings[22]);
                    importItem = createMenuItem(mainMenu, strings[92]);
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
        }
        catch (Exception ignored1) {
            // Any failure is recorded and the constructor still returns. The menu then keeps only
            // the items created before the failure, and the fields of the rest stay null.
            ExceptionMonitor.add(ignored1);
        }
    }

    /**
     * Adds a new item to parentMenu and registers this menu as its listener, so actionPerformed
     * receives its clicks. If anything throws, the exception is recorded and null is returned,
     * which leaves the caller's field null and that item's branch inactive.
     */
    protected
    JMenuItem createMenuItem(JMenu parentMenu, String name)
    {
        try {
            JMenuItem item = new JMenuItem(name);
            parentMenu.add(item);
            item.addActionListener(this);
            return item;
        }
        catch (Exception ignored) {
            ExceptionMonitor.add(ignored);
            return null;
        }
    }

    // doubles every non-negative value of the column and saves the table
    protected
    void scaleTraceValues()
    {
        // The session list is read once before the loop and tested on every row.
        RefractionSession[] sessions = RefractionContext
                .getSessions();
        try {
            RefractionSession session = RefractionSession
                    .getInstance();
            ITraceTable traceTable = session.getTraceData()
                    .traceTable();
            // Nothing happens unless the column named by strings[36] exists. The values that are
            // changed belong to the column whose index is looked up next under strings[18], and
            // that name is also the column given to TraceExporter2 in actionPerformed.
            if (!traceTable.column_exists(strings[36])) return;
            int offsetIndex = traceTable
                    .column_indexOfColumn(strings[18]);
            // Row indices are long because rowCount is compared against a long counter, so tables
            // with more than Integer.MAX_VALUE rows are still walked.
            for (long i = 0; i < traceTable
                    .rowCount(); i++) {
                float val = traceTable
                        .getFloat(i, offsetIndex);
                try {
                    if (sessions == null)
                        return;
                    // Only values of zero or more are changed. For example, 12.5 becomes 25.0 and
                    // 0 stays 0, while -1 is left as it is.
                    if (val >= 0) traceTable.putFloat(i, offsetIndex, 2.0f * val);
                    // Progress goes to standard output on rows 0, 200000, 400000 and so on.
                    if (i % 200000 == 0) System.out.println(strings[80] + i);
                }
                catch (Exception ignored) {
                    throw unchecked(ignored);
                }
            }
            // The section is saved once, after all rows. An exception partway through skips the
            // save and goes to ExceptionMonitor, and rows changed before it are not saved by this
            // call.
            traceTable.saveCurrentSection();
        }
        catch (Exception ignored) {
            ExceptionMonitor.add(ignored);
        }

    }

    /**
     * Asks for confirmation, reads three numbers from a reused form, turns them into a
     * LogRatioColumn, and scans the session's trace table with it. Cancelling either the warning
     * or the form leaves the table untouched.
     */
    protected
    void applyLinearPicks()
    {
        try {
            int flag = JOptionPane.showConfirmDialog(null, strings[49], strings[113],
                                                     JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                                     null);
            // Any answer other than OK, including closing the warning, ends the method.
            if (flag != JOptionPane.OK_OPTION) return;
            try {
                if (linearDialog == null) {
                    linearDialog = new InputFormDialog(null, strings[69],
                                                               strings[83],
                                                               strings[63], strings[73]);
                }
            }
            catch (Exception ignored) { throw unchecked(ignored); }
            linearDialog.display();
            if (!linearDialog.confirmed) return;
            // In each getFieldDouble call the first number lies between the second and third: 3000
            // between 500 and 10000, and 500 between 100 and 2000. The third call's numbers depend
            // on vZero, so it must be read after vZero.
            double vZero = linearDialog.getFieldDouble(0, 3000, 500, 10000);
            double dV = linearDialog.getFieldDouble(1, 500, 100, 2000);
            double v1 = linearDialog.getFieldDouble(2, vZero + 100, vZero + 50,
                                                    30000);
            // The exponent is the velocity rise divided by the step. With vZero 3000, v1 3100 and
            // dV 500 it is (3100 - 3000) / 500 = 0.2.
            double n = (v1 - vZero) / dV;
            LogRatioColumn column = new LogRatioColumn();
            column.exponent = n;
            column.velocity = vZero;
            RefractionSession session = RefractionSession.getInstance();
            ITraceTable traceTable = session.getTraceData().traceTable();
            // The scan runs on the live trace table of the current session, and the confirmation
            // message is shown only if the scan returns without throwing.
            column.scan(traceTable, null);
            JOptionPane.showMessageDialog(null, strings[38], strings[38],
                                          JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ignored) {
            ExceptionMonitor.add(ignored);
        }
    }

    /**
     * Like applyLinearPicks, but with five fields that become a three-velocity
     * MinimumTravelTimeTrace. Each later field is read with numbers derived from an earlier one,
     * so the reads must stay in this order.
     */
    protected
    void applyLayerPicks()
    {
        try {
            int flag = JOptionPane
                    .showConfirmDialog(null, strings[21],
                                       strings[17],
                                       JOptionPane.OK_CANCEL_OPTION,
                                       JOptionPane.WARNING_MESSAGE, null);
            if (flag != JOptionPane.OK_OPTION) return;
            try {
                if (layerDialog == null) {
                    layerDialog = new InputFormDialog(null,
                                                            strings[32],
                                                            strings[24],
                                                            strings[5], strings[65], strings[28],
                                                            strings[8]);
                }
            }
            catch (Exception ignored) { throw unchecked(ignored); }
            // Fields are refilled before each showing, and field 3 is cleared. The form is reused,
            // so without this the previous entries would reappear.
            layerDialog.setFieldText(0, strings[23]);
            layerDialog.setFieldText(1, strings[126]);
            layerDialog.setFieldText(2, strings[91]);
            layerDialog.setFieldText(3, "");
            layerDialog.setFieldText(4, strings[81]);
            layerDialog.display();
            if (!layerDialog.confirmed) return;
            double v1 = layerDialog.getFieldDouble(0, 3000, 500, 10000);
            double vInt1 = layerDialog.getFieldDouble(1, 100, -100, 100000);
            double v2 = layerDialog.getFieldDouble(2, v1 + 100, v1 + 50,
                                                   30000);
            // The three numbers for field 3 are vInt1 - 400, vInt1 - 5000 and vInt1 - 50. With
            // vInt1 = 100 they are -300, -4900 and 50.
            double tInt2 = layerDialog.getFieldDouble(3, vInt1 - 400,
                                                      vInt1 - 5000, vInt1 - 50);
            double v3 = layerDialog.getFieldDouble(4, v2 + 100, v2 + 50,
                                                   30000);
            MinimumTravelTimeTrace column = new MinimumTravelTimeTrace();
            // Velocities take indices 0 to 2 from v1, v2 and v3, and travelTimes receives only
            // indices 1 and 2. Index 0 of travelTimes is not set here.
            column.velocities[0] = v1;
            column.velocities[1] = v2;
            column.velocities[2] = v3;
            column.travelTimes[1] = vInt1;
            column.travelTimes[2] = tInt2;
            RefractionSession session = RefractionSession.getInstance();
            ITraceTable traceTable = session.getTraceData().traceTable();
            column.scan(traceTable, null);
            JOptionPane.showMessageDialog(null,
                                          strings[72],
                                          strings[38],
                                          JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ignored) {
            ExceptionMonitor.add(ignored);
        }
    }

    /**
     * Each branch compares the source with one item field and usually returns when done. The
     * exportB, exportA, synthetic, segy, exportD and exportC branches do not return, so control
     * goes on to the later checks. Those compare with other item objects, so no second branch runs
     * for the same click.
     */
    @Override
    public
    void actionPerformed(ActionEvent event)
    {
        try {
            // The session, the view flag and the component manager are read again on every click,
            // so their current values are used.
            RefractionSession session = RefractionSession
                    .getInstance();
            ParameterTree prefs = session.getParameters();
            String view = prefs
                    .string_get(strings[74], strings[53]);
            boolean advancedView = view.equalsIgnoreCase(strings[51]);
            IComponentManager manager = SharedApplicationData
                    .singleton().getComponentManager();
            // The linearPicksItem opens the pick window form. The separate linearItem is the one
            // that leads to applyLinearPicks.
            if (event.getSource() == linearPicksItem) {
                InputFormDialog dialog = new InputFormDialog(
                        null, strings[37],
                        strings[118],
                        strings[106], strings[70]);
                // The form is built new on each click, so these preset texts are what the user
                // sees every time.
                dialog.setFieldText(0, strings[96]);
                dialog.setFieldText(1, strings[127]);
                dialog.setFieldText(2, strings[88]);
                dialog.showWithButtonText(strings[12]);
                if (!dialog.confirmed) { return; }
                double startTime = dialog
                        .getFieldDouble(0, 5000, 500, 20000);
                double window = dialog
                        .getFieldDouble(1, 1000, 100, 10000);
                double maxTime = dialog
                        .getFieldDouble(2, 30000, 2000,
                                        100000);
                // The fields are read as start, window and maximum, but the order passed to
                // setPickWindow is start, maximum, window. The window is set on the session before
                // the action is run.
                session.setPickWindow(startTime, maxTime, window);
                session.runAction(new PickWindowTraceAction());
                return;
            }
            if (event.getSource() == layerPicksItem) {
                applyLayerPicks();
                return;
            }
            if (event.getSource() == linearItem) {
                applyLinearPicks();
                return;
            }
            if (event.getSource() == reloadItem) {
                session.reloadSession();
                return;
            }
            // The first group of PickSelectionDialog branches passes false and then true around
            // the mode. The second group, from coordsNoItem on, passes true as the first argument.
            if (event.getSource() == ffidPointItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(
                        false, PickSelectionDialog.Mode.FFIDPointNumber,
                        true);
                dialog.showDialog();

                return;
            }
            if (event.getSource() == ffidItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(
                        false, PickSelectionDialog.Mode.FFID,
                        true);
                dialog.showDialog();

                return;
            }
            if (event.getSource() == coordsItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(
                        false, PickSelectionDialog.Mode.Coords,
                        true);
                dialog.showDialog();
                return;
            }
            if (event.getSource() == combinedLinePointItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(
                        false,
                        PickSelectionDialog.Mode.CombinedLinePoint,
                        true);
                dialog.showDialog();
                return;
            }
            if (event.getSource() == linePointItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(
                        false, PickSelectionDialog.Mode.LinePoint,
                        true);
                dialog.showDialog();
                return;
            }
            try {
                // Import needs a column in the shot table and another in the trace table. If
                // either is missing, an error box is shown and nothing else happens.
                if (event.getSource() == importItem) {
                    String column = strings[68];
                    if (!session.shotTable()
                            .column_exists(column)) {
                        JOptionPane.showMessageDialog(null,
                                                      strings[47],
                                                      strings[111],
                                                      JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    ITraceTable table = session.getTraceData()
                            .traceTable();
                    if (!table.column_exists(strings[29])) {
                        JOptionPane.showMessageDialog(null,
                                                      strings[75],
                                                      strings[44],
                                                      JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    String importPath = Tools_Chooser.getFileName();
                    // A null path from the chooser means no file was picked, and the click ends
                    // there.
                    if (importPath == null) return;
                    InputFormDialog dialog = new InputFormDialog(
                            null, strings[46],
                            strings[79]);
                    dialog.setFieldText(0, "");
                    dialog.showWithButtonText(strings[84]);
                    if (!dialog.confirmed) { return; }
                    ValueImport importer = new ValueImport();
                    importer.filePath = importPath;
                    // The offset comes from the single form field and is read only after
                    // confirmation. It is set on the importer together with the path before
                    // runAction.
                    importer.offset = dialog
                            .getFieldDouble(0, 0, -10000, 10000);
                    session.runAction(importer);
                    return;
                }
            }
            catch (Exception ignored) {
                // The rethrown exception reaches the outer catch at the end of this method, which
                // records it; no later branch runs for this click.
                throw unchecked(ignored);
            }
            try {
                // Advanced-only export: one shot table column is checked, then the chooser asks
                // for a save path, and the exporter is given the same column name that
                // scaleTraceValues changes.
                if (event.getSource() == exportItemX) {
                    String column = strings[128];
                    if (!session.shotTable()
                            .column_exists(column)) {
                        JOptionPane.showMessageDialog(null,
                                                      strings[34],
                                                      strings[112],
                                                      JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    String exportPath = Tools_Chooser.getSaveFileName(strings[116]);
                    if (exportPath == null) return;
                    TraceExporter2 exporter = new TraceExporter2();
                    exporter.outputPath = exportPath;
                    exporter.columnName = strings[18];
                    session.runAction(exporter);
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            // coordsNoItem is the only item that passes false as the third argument;
            // coordsSecondItem uses the same mode and first argument with true.
            if (event.getSource() == coordsNoItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(
                        true, PickSelectionDialog.Mode.Coords,
                        false);
                dialog.showDialog();
                return;
            }
            if (event.getSource() == coordsSecondItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(
                        true, PickSelectionDialog.Mode.Coords,
                        true);
                dialog.showDialog();
                return;
            }
            try {
                // One shot table column must exist before the dialog opens; otherwise the error
                // box ends the click.
                if (event.getSource() == ffidPointSecondItem) {
                    String column = strings[60];
                    if (!session.shotTable()
                            .column_exists(column)) {
                        JOptionPane.showMessageDialog(null,
                                                      strings[30],
                                                      strings[110],
                                                      JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    PickSelectionDialog dialog = new PickSelectionDialog(
                            true,
                            PickSelectionDialog.Mode.FFIDPointNumber,
                            true);
                    dialog.showDialog();
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            try {
                // Two checks run in order, first on the shot table and then on the trace table.
                // The dialog opens only if both columns exist, and both errors use the same title
                // entry.
                if (event.getSource() == ffidSecondItem) {
                    String column = strings[77];
                    if (!session.shotTable()
                            .column_exists(column)) {
                        JOptionPane.showMessageDialog(null,
                                                      strings[2],
                                                      strings[110],
                                                      JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    ITraceTable table = session.getTraceData()
                            .traceTable();
                    if (!table.column_exists(strings[61])) {
                        JOptionPane.showMessageDialog(null,
                                                      strings[108],
                                                      strings[110],
                                                      JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    PickSelectionDialog dialog = new PickSelectionDialog(
                            true, PickSelectionDialog.Mode.FFID,
                            true);
                    dialog.showDialog();
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            if (event.getSource() == combinedLinePointSecondItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(
                        true,
                        PickSelectionDialog.Mode.CombinedLinePoint,
                        true);
                dialog.showDialog();
                return;
            }
            if (event.getSource() == linePointSecondItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(
                        true, PickSelectionDialog.Mode.LinePoint,
                        true);
                dialog.showDialog();
                return;
            }
            if (event.getSource() == scaleItem) {
                scaleTraceValues();
                return;
            }
            try {
                // The import runs only when the dialog reports accepted; closing it any other way
                // does nothing more.
                if (event.getSource() == runEItem) {
                    if (runEPanel == null) {
                        runEPanel = new ImportSequenceDialog();
                    }
                    runEPanel.showDialog();
                    if (runEPanel.accepted) runEPanel.runImport();
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            // Creating the dialog is the whole branch; no reference is kept.
            if (event.getSource() == refractionIItem) {
                new com.BrasaLin.Windows.Refraction.TrendExportDialog();
                return;
            }
            if (event.getSource() == refractionJItem) {
                new com.BrasaLin.Windows.Refraction.CompactTrendExportDialog(
                        false);
                return;
            }
            // Unlike the other showComponent calls, this one passes the same string for both text
            // arguments and true as the last argument.
            if (event.getSource() == componentDItem) {
                String panelName = StaticsCorrectionPicker.class.getName();
                manager.showComponent(panelName, strings[76], strings[76], true);
                return;
            }
            if (event.getSource() == componentCItem) {
                String panelName = ComponentCPanel.class.getName();
                manager.showComponent(panelName, strings[1], strings[109],
                                      false);
                return;
            }
            // enableItemF, enableItemE, savePicksItem and openPicksItem all show
            // EnableComponentPanel. They differ only in the displayText put on the shared
            // application data first and in the two strings passed to showComponent.
            if (event.getSource() == enableItemF) {
                SharedApplicationData.singleton().displayText = strings[125];
                manager.showComponent(
                        EnableComponentPanel.class.getName(), strings[13],
                        strings[45], false);
                return;
            }
            if (event.getSource() == enableItemE) {
                SharedApplicationData.singleton().displayText = strings[64];
                manager.showComponent(
                        EnableComponentPanel.class.getName(), strings[104],
                        strings[97], false);
                return;
            }
            if (event.getSource() == savePicksItem) {
                SharedApplicationData.singleton().displayText = strings[11];
                manager.showComponent(
                        EnableComponentPanel.class.getName(), strings[120],
                        strings[55], false);
                return;
            }
            if (event.getSource() == openPicksItem) {
                SharedApplicationData.singleton().displayText = strings[48];
                manager.showComponent(
                        EnableComponentPanel.class.getName(), strings[66],
                        strings[67], false);
                return;
            }
            if (event.getSource() == componentAItem) {
                String panelName = ComponentAPanel.class.getName();
                manager.showComponent(panelName, strings[119], strings[107],
                                      false);
                return;
            }
            if (event.getSource() == componentBItem) {
                String panelName = ComponentBPanel.class.getName();
                manager.showComponent(panelName, strings[35], strings[99],
                                      false);
                return;
            }
            try {
                // A new float column is refused when the trace table would have to grow its
                // memory. Otherwise the name dialog opens, and listeners are told of a new column
                // only if it was accepted.
                if (event.getSource() == addColumnItem) {
                    ITraceTable table = session.getTraceData()
                            .traceTable();
                    if (table.needToExpandTableMemory(DataType.Float)) {
                        JOptionPane.showMessageDialog(null,
                                                      strings[122],
                                                      strings[14],
                                                      JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    columnPicker.showDialog();
                    if (columnPicker.accepted) Messenger
                            .broadcast(Messenger.Message.PickColumnAdded, null,
                                       null);
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            try {
                // PicksChanged is broadcast only when the dialog reports completed, so cancelling
                // sends no message.
                if (event.getSource() == pickCollectorAltItem) {
                    pickCollectorAlt.open();
                    if (pickCollectorAlt.completed) {
                        Messenger.broadcast(Messenger.Message.PicksChanged, null,
                                            null);
                    }
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            try {
                if (event.getSource() == pickCollectorItem) {
                    pickCollector.open();
                    if (pickCollector.completed) {
                        Messenger.broadcast(Messenger.Message.PicksChanged, null,
                                            null);
                    }
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            try {
                // The dialog is a single shared instance. The finished flag is read from the same
                // instance right after showDialog returns, so the broadcast follows the latest
                // showing.
                if (event.getSource() == clearPicksItem) {
                    TracePickDialog.getInstance()
                            .showDialog(null);
                    if (TracePickDialog.getInstance().finished) {
                        Messenger.broadcast(Messenger.Message.PicksChanged, null,
                                            null);
                    }
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            try {
                // Same pattern with the shared ColumnCombineDialog, using its accepted flag.
                if (event.getSource() == clearPicksSecondItem) {
                    ColumnCombineDialog.getInstance().open(null);
                    if (ColumnCombineDialog.getInstance().accepted) {
                        Messenger
                                .broadcast(Messenger.Message.PicksChanged, null,
                                           null);
                    }
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            try {
                // This check uses the view flag read at the top of this click, not the one used in
                // the constructor, so the warning follows the current preference.
                if (event.getSource() == layerItem) {
                    if (!advancedView) {
                        JOptionPane.showMessageDialog(null,
                                                      strings[43],
                                                      strings[54],
                                                      JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    pickManager.open();
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }

            if (event.getSource() == traceTableItem) {
                session.runAction(new ShotReceiverTraceAction());
                return;
            }
            if (event.getSource() == qcExportItem) {
                session.runAction(new ZeroColumnAction());
                return;
            }
            try {
                // Settings are submitted only when the dialog reports confirmed.
                if (event.getSource() == runFItem) {
                    if (pickPanel == null) {
                        pickPanel = new PickingSettingsDialog();
                    }
                    pickPanel.showDialog();
                    if (pickPanel.confirmed) { pickPanel.submitSettings(); }
                    return;
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            // With no directory chosen the click ends. Otherwise the export action gets the
            // directory as its target and is run.
            if (event.getSource() == exportBItem) {
                String baseDirectory = Tools_Chooser
                        .getDirectory(strings[100]);
                if (baseDirectory == null) { return; }
                ExportAction clickAction = new ExportAction();
                clickAction.targetPath = baseDirectory;
                session.runAction(clickAction);
            }
            if (event.getSource() == exportAItem) {
                String baseDirectory = Tools_Chooser
                        .getDirectory(strings[123]);
                if (baseDirectory == null) { return; }
                EnsembleExportAction ensembleAction = new EnsembleExportAction();
                // The yes/no question is asked only when the session has a filter. The filter is
                // attached whatever the answer, and the answer only sets useFilter. Without a
                // filter, neither field is set here.
                if (session.getFilter() != null) {
                    String message = strings[6];
                    int option = JOptionPane.showConfirmDialog(null, message,
                                                               "",
                                                               JOptionPane.YES_NO_OPTION);
                    ensembleAction.useFilter = option == JOptionPane.YES_OPTION;
                    ensembleAction.filter = session.getFilter();
                }
                ensembleAction.targetPath = baseDirectory;
                session.runAction(ensembleAction);
            }
            try {
                // The dialog is built once and reused. The export runs only when accepted, with
                // the chosen directory and the parameters from the dialog.
                if (event.getSource() == syntheticItem) {
                    if (syntheticDialog == null) {
                        syntheticDialog = new com.BrasaLin.Windows.Synthetic.ParameterDialog();
                    }
                    syntheticDialog.display();
                    if (!syntheticDialog.accepted) { return; }
                    SyntheticDataExport exporter = new SyntheticDataExport();
                    exporter.outputPath = syntheticDialog.getDirectory();
                    exporter.parameters2 = syntheticDialog
                            .getParameters();
                    session.runAction(exporter);
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            try {
                // The SEG-Y folder dialog is created on first use and reused; an unconfirmed
                // dialog ends the click.
                if (event.getSource() == segyItem) {
                    if (segyDialog == null) {
                        segyDialog = new com.BrasaLin.Windows.Segy.SegyFolderDialog();
                    }
                    segyDialog.show();
                    if (!segyDialog.confirmed) { return; }
                }
            }
            catch (Exception ignored) {
                throw unchecked(ignored);
            }
            // Same filter prompt as the ensemble export, using the same message entry as
            // exportCItem, here for a single output file.
            if (event.getSource() == exportDItem) {
                String exportPath = Tools_Chooser
                        .getSaveFileName(strings[121]);
                if (exportPath == null) { return; }
                TraceExporter exporter = new TraceExporter();
                if (session.getFilter() != null) {
                    String message = strings[62];
                    int option = JOptionPane.showConfirmDialog(null, message,
                                                               "",
                                                               JOptionPane.YES_NO_OPTION);
                    exporter.useFilter = option == JOptionPane.YES_OPTION;
                    exporter.filter = session.getFilter();
                }
                exporter.outputPath = exportPath;
                session.runAction(exporter);
            }
            // Shot export: pick a save path, optionally attach the session filter after the yes/no
            // question, then run.
            if (event.getSource() == exportCItem) {
                String exportPath = Tools_Chooser
                        .getSaveFileName(strings[26]);
                if (exportPath == null) { return; }
                ShotExportAction exporter = new ShotExportAction();
                if (session.getFilter() != null) {
                    String message = strings[62];
                    int option = JOptionPane.showConfirmDialog(null, message,
                                                               "",
                                                               JOptionPane.YES_NO_OPTION);
                    exporter.useFilter = option == JOptionPane.YES_OPTION;
                    exporter.filter = session.getFilter();
                }
                exporter.outputPath = exportPath;
                session.runAction(exporter);
            }
        }

        catch (Exception err) {
            // Exceptions from any branch, including those rethrown by the inner catches, end up
            // here and are recorded instead of reaching Swing.
            ExceptionMonitor.add(err);
        }

    }

    /**
     * Returns its argument unchanged. Callers write throw unchecked(e), so the same exception
     * object reaches the nearest enclosing catch of Exception.
     */
    private static
    Exception unchecked(Exception e)
    {
        return e;
    }

    /**
     * Assigned once in the static block below; every label, key and message above is read from it
     * by index.
     */
    private static final String[] strings;

    static {
        // 129 slots, enough for every index used above, the highest being 128.
        String[] decoded = new String[129];
        int count = 0;

        String data = "";
        int length = data.length();

        // The first piece is 18 characters long, and the first block uses key 14 with stage -1.
        int chunk = 18;
        int position = -1;
        int key = 14;
        int stage = -1;
        decode:
        while (length > 0) {
            // Pieces are laid out as piece, then one length character, then the next piece. After
            // a piece, position stops on the length character, and this increment steps past it so
            // the next substring starts at the piece itself.
            position++;
            String part = data.substring(position, position + chunk);
            char[] chars = part.toCharArray();
            int charCount = chars.length;
            for (int n = 0; charCount > n; n++) {
                char value = chars[n];
                char mask;
                // Each character is XORed with key ^ mask, where mask is picked by the character's
                // place within its piece modulo 7. The same place therefore gets the same mask in
                // every piece, and the mask changes when the key changes.
                switch (n % 7) {
                case 1:
                    mask = 61;
                    break;
                case 0:
                    mask = 27;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 85;
                    break;
                case 4:
                    mask = 72;
                    break;
                case 5:
                    mask = 101;
                    break;
                default:
                    mask = 124;
                }
                chars[n] = (char) (value ^ (key ^ mask));
            }
            // Interning makes equal entries share one String instance.
            part = new String(chars).intern();
            // Stage -1 handles the first block and switches to the second block when the first
            // runs out. Stage 0 handles the second block and ends the loop when that block runs
            // out.
            switch (stage) {
            case 0:
                decoded[count++] = part;
                position += chunk;
                if (position < length) {
                    // The next piece's length is the numeric value of the character at position.
                    chunk = data.charAt(position);
                    break;
                }
                // Leaves the outer loop, so the second block is read only once.
                break decode;
            default:
                decoded[count++] = part;
                position += chunk;
                if (position < length) {
                    chunk = data.charAt(position);
                    break;
                }
                // the second block is decoded with another key
                data = "";
                length = data.length();
                // The second block starts with a 4-character piece. position is reset to -1 so the
                // next increment starts at index 0 of the new data.
                chunk = 4;
                position = -1;
                key = 11;
                stage = 0;
                break;
            }

        }
        // Filled slots hold the converted pieces in the order they were read, and any slot never
        // reached stays null.
        strings = decoded;
    }

}
