/*
 * Builds a vertical panel with a toolbar above a table that shows the Refraction session's trace
 * table through a TraceTableModel, and acts as a closable application frame. The widget is its own
 * listener for buttons, the row field and an hourly timer (actionPerformed), for pick-panel
 * choices (onNotified) and for Messenger broadcasts (handleMessenger). These handlers run session
 * refreshes, actions and dialogs, and several end in reloadTable, which sets a new model built
 * from the session's current trace data. Caught exceptions go to ExceptionMonitor, except in
 * scrollToRow, where they are dropped.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.TraceTableTextExport;
import com.BrasaLin.Action.Import.TableImport;
import com.BrasaLin.Action.JDBC.TraceTableColumnRefreshAction;
import com.BrasaLin.Data.TraceTable.TraceTableModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.JDBC.SqlQueryDialog;
import com.BrasaLin.Windows.Shared.Notifier;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

public class RefractionWidget extends LinearLayoutWidget implements ActionListener, Notifier.Listener, Messenger.Listener, ApplicationFrame {
    protected TableWidget tablePanel;
    protected JButton newButton;
    protected JButton refreshButton;
    protected JButton jdbcButton;
    protected JButton geometryButton;
    protected JTextField rowField;
    protected JProgressBar progressBar;
    protected JCheckBox autoRefreshBox;
    protected Notifier pickPanel;
    /**
     * These four labels double as the item tags added to pickPanel, and onNotified compares
     * incoming tags against them to choose a branch.
     */
    protected String exportLabel;
    protected String importLabel;
    protected String refreshLabel;
    protected String jdbcLabel;
    /**
     * Fires every 3,600,000 ms (one hour) into actionPerformed, which refreshes the session only
     * while autoRefreshBox is checked.
     */
    protected Timer refreshTimer;

    /**
     * Both dialogs are created on first use, then kept and reused for later clicks.
     */
    protected ModelGrid geometryDialog;
    protected FillColumnDialog modelDialog;

    private static final String[] STRINGS;

    static {
        // 26 slots, matching the highest index read, STRINGS[25].
        String[] texts = new String[26];
        int count = decode(texts, 0, "", '\u001a', 75);
        decode(texts, count, "", '\u0016', 15);
        STRINGS = texts;
    }

    // Unpacks length-prefixed, XOR-masked texts into target starting at index; returns the next free index.
    private static int decode(String[] target, int index, String packed, int length, int key) {
        int position = 0;
        if (packed.length() == 0) return index;
        while (true) {
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 95;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    case 4:
                        mask = 18;
                        break;
                    case 5:
                        mask = 67;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    @Override
    public String getTitle() {
        return STRINGS[10];
    }

    @Override
    public String getSubtitle() {
        return STRINGS[6];
    }

    @Override
    public String getDescription() {
        return STRINGS[4];
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    public RefractionWidget() {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        rowField = new JTextField("");
        progressBar = new JProgressBar();
        autoRefreshBox = new JCheckBox(STRINGS[15]);
        exportLabel = STRINGS[17];
        importLabel = STRINGS[18];
        refreshLabel = STRINGS[24];
        jdbcLabel = STRINGS[20];
        refreshTimer = new Timer(3600000, this);

        // A failure while building the toolbar or loading the table is recorded and swallowed, so
        // construction still returns a widget.
        try {
            LinearLayoutWidget toolbar = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

            refreshButton = toolbar.createButton(STRINGS[25], this, 0);
            jdbcButton = toolbar.createButton(STRINGS[23], this, 0);
            jdbcButton.setToolTipText(STRINGS[22]);

            geometryButton = toolbar.createButton(STRINGS[9], this, 0);
            newButton = toolbar.createButton(STRINGS[14], this, 0);
            toolbar.createLabel(STRINGS[13], 4, 0);
            toolbar.addComponent(rowField, 2);
            // Pressing Enter in the row field sends an ActionEvent here, which actionPerformed
            // routes to scrollToRow.
            rowField.addActionListener(this);
            toolbar.addStretch(10);
            // The panel calls back onNotified with the chosen item's tag.
            pickPanel = new Notifier(null, STRINGS[5], this);
            pickPanel.addItem(refreshLabel);
            pickPanel.addItem(jdbcLabel);
            pickPanel.addItem(exportLabel);
            pickPanel.addItem(importLabel);
            toolbar.addComponent(pickPanel, 0);
            // Auto-refresh starts off, so the timer's ticks are ignored until the user checks the
            // box.
            autoRefreshBox.setSelected(false);
            toolbar.addComponent(autoRefreshBox, 0);
            tablePanel = new TableWidget();
            addComponent(tablePanel, 10);
            // Loads the initial model; later reloads come from Messenger broadcasts, buttons and
            // pick-panel choices.
            reloadTable();
            Messenger.singleton().addListener(this);
            refreshTimer.start();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }

    /**
     * A picks change keeps the current model and only signals that its data changed, or does a
     * full reload if no model is set. A new pick column or a reloaded trace table rebuilds the
     * model. Other message types are ignored.
     */
    public void handleMessenger(Messenger.Message messageType, Object argument0, Object argument1) {
        try {
            if (messageType == Messenger.Message.PicksChanged) {
                if (tablePanel.getTable().getModel() == null) {
                    this.reloadTable();
                    return;
                }

                if (tablePanel.getTable().getModel() instanceof TraceTableModel) {
                    TraceTableModel traceTableModel = (TraceTableModel) tablePanel.getTable().getModel();
                    // fireTableDataChanged makes the JTable re-read all rows from the same model.
                    traceTableModel.fireTableDataChanged();
                }

                return;
            }

            if (messageType == Messenger.Message.PickColumnAdded || messageType == Messenger.Message.TraceTableReloaded) {
                reloadTable();
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }

    @Override
    public void onNotified(Notifier sender, String tag) {
        // Read before any branch runs; only the JDBC branch uses it, to show an error even after a
        // successful session reload when no flags are returned.
        String[] flags = Flags.current.values();

        try {
            RefractionSession.getInstance();

            try {
                // Tags are matched case-insensitively in separate ifs, not else-ifs, so every
                // branch whose label equals the tag runs.
                if (tag.equalsIgnoreCase(refreshLabel)) {
                    RefractionSession.getInstance().refresh();
                    JOptionPane.showMessageDialog(this, STRINGS[0]);
                }
            } catch (Exception exception) {
                throw exception;
            }

            if (tag.equalsIgnoreCase(jdbcLabel)) {
                if (RefractionSession.getInstance().reloadSession()) {
                    JOptionPane.showMessageDialog(this, STRINGS[12]);
                    if (flags == null) {
                        // Message type 0 is JOptionPane.ERROR_MESSAGE.
                        JOptionPane.showMessageDialog(this, STRINGS[21], STRINGS[3], 0);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, STRINGS[21], STRINGS[3], 0);
                }
                // Runs whether or not reloadSession succeeded, so the table reflects whatever
                // trace data the session now holds.
                reloadTable();
            }

            if (tag.equalsIgnoreCase(exportLabel)) {
                TraceTableTextExport action = new TraceTableTextExport();
                // The export and import actions each get one string parameter and are executed by
                // the session, not here.
                action.parameters.string_put(STRINGS[16], STRINGS[7]);
                RefractionSession.getInstance().runAction(action);
            }

            if (tag.equalsIgnoreCase(importLabel)) {
                TableImport action = new TableImport();
                action.parameters.string_put(STRINGS[19], STRINGS[1]);
                RefractionSession.getInstance().runAction(action);
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }

    protected void scrollToRow() {
        try {
            RefractionSession refractionSession = RefractionSession.getInstance();
            // The row index comes from the text field via Tools_Widget.extractInteger; getCellRect
            // with includeSpacing true gives the full rectangle of that row's cell in column 0.
            int rowID = Tools_Widget.extractInteger(rowField, 0, 0, 1000000000);
            JTable table = tablePanel.getTable();
            table.scrollRectToVisible(table.getCellRect(rowID, 0, true));
        } catch (Exception exception) {
        }

    }

    protected void reloadTable() {
        try {
            // An empty model is set first, so if fetching the trace data below throws, the table
            // is left empty instead of showing the old model.
            tablePanel.getTable().setModel(new DefaultTableModel());
            RefractionSession refractionSession = RefractionSession.getInstance();
            ITraceTable_Wrapper traceTableWrapper = refractionSession.getTraceData();
            ITraceTable traceTable = traceTableWrapper.traceTable();
            TraceTableModel traceTableModel = new TraceTableModel(traceTable);
            tablePanel.getTable().setModel(traceTableModel);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }

    protected void openGeometry() {
        try {
            // Created on the first click and reopened on later ones.
            if (geometryDialog == null) {
                geometryDialog = new ModelGrid();
            }
          geometryDialog.open();
        } catch (Exception exception){
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // A timer tick with the box unchecked matches none of the later sources and falls
            // through to the final return, doing nothing.
            if (event.getSource() == refreshTimer && autoRefreshBox.isSelected()) {
                RefractionSession session = RefractionSession.getInstance();
                session.refresh();
                return;
            }

            if (event.getSource() == rowField) {
                scrollToRow();
                return;
            }

            if (event.getSource() == geometryButton) {
                openGeometry();
                return;
            }

            if (event.getSource() == newButton) {
                if (modelDialog == null) {
                    modelDialog = new FillColumnDialog();
                }

                modelDialog.showDialog();
                // The table is rebuilt once showDialog returns.
                reloadTable();
                return;
            }

            // Inverted checks: refreshButton reloads the table, any other unmatched source
            // returns, and only jdbcButton reaches the query dialog below.
            if (event.getSource() != jdbcButton) {
                if (event.getSource() != refreshButton) {
                    return;
                }

                reloadTable();
                return;
            }

            SqlQueryDialog dialog = new SqlQueryDialog(STRINGS[8], null, STRINGS[2], null);
            // accepted and result are read right after the constructor; if the dialog was not
            // accepted, nothing runs.
            if (dialog.accepted) {
                String query = dialog.result;
                TraceTableColumnRefreshAction refresh = new TraceTableColumnRefreshAction();
                // The entered SQL is passed as a string parameter to a column refresh action that
                // the session executes.
                refresh.parameters.string_put(STRINGS[11], query);
                RefractionSession session = RefractionSession.getInstance();
                session.runAction(refresh);
                return;
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }
}
