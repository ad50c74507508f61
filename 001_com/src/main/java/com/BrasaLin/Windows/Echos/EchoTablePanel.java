/*
 * Shows one of the settings' two ECHOS queues, with a summary comparing its record count to the
 * row count of the matching table of the chosen line. Which queue a page shows is fixed when the
 * page is made, from a counter shared on the settings, so the order in which pages are built on
 * one settings object decides shot or receiver. Showing the page reloads the records and looks the
 * line up by the settings' path. Advancing only needs the page's queue to exist.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.EchoQueue;
import com.BrasaLin.Echos.EchoRecord;
import com.BrasaLin.Windows.Wizard.WizardPage;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Wizard page showing one ECHOS geometry queue of the settings (the first page made on the settings shows the
 * shot queue, the next the receiver queue) with its records, and the size of the line's table that goes with it.
 * The queue is what the wizard then transfers or checks the line's geometry against.
 */
public class EchoTablePanel extends LinearLayoutWidget implements WizardPage {

    protected final EchoSettings settings;
    protected final DataSource source;
    /**
     * True on a receiver page; set once in the constructor.
     */
    protected final boolean receivers;
    /** the page writes the line into ECHOS (processing) */
    protected final boolean writing;
    /** the page checks the line against ECHOS */
    protected final boolean checking;
    protected final DefaultTableModel model = new DefaultTableModel(new Object[] { "#", "ECHOS record" }, 0);
    protected final JLabel summary = new JLabel(" ");

    public EchoTablePanel(boolean writing, String title, String label, EchoSettings settings, DataSource source,
            boolean checking) {
        super(Direction.Vertical, 3, title);
        this.settings = settings;
        this.source = source;
        this.writing = writing;
        this.checking = checking;
        // Reads, then raises, the settings' shared counter: pages built in order get counts 0, 1,
        // 2, so shot, receiver, shot, alternating for every later page made on the same settings.
        this.receivers = settings.tablePanels++ % 2 == 1;
        try {
            if (label != null)
                addComponent(new JLabel(label), 0);
            addComponent(summary, 0);
            addComponent(new JScrollPane(new JTable(model)), 10);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the queue of this page: the settings' receiver queue on a receiver page, else its shot queue */
    public EchoQueue getQueue() {
        return receivers ? settings.secondaryQueue : settings.primaryQueue;
    }

    @Override
    public GenericObjectListener getObjectListener() {
        return null;
    }

    @Override
    public boolean canAdvance() {
        return getQueue() != null;
    }

    @Override
    public void reset() {
        model.setRowCount(0);
        summary.setText(" ");
    }

    /** lists the queue's records and counts the rows of the line's table */
    @Override
    public void onShow() {
        reset();
        try {
            EchoQueue queue = getQueue();
            if (queue != null) {
                int n = 0;
                // Rows are numbered from 1 in the queue's record order.
                for (EchoRecord record : queue.getRecords())
                    model.addRow(new Object[] { ++n, record.getName() });
            }
            // A missing data source, or a path that matches no line (index below zero), leaves the
            // table null, which the summary reports as "no line table".
            int line = source == null ? -1 : source.findLineIndex(settings.path);
            Table_Abstract table = line < 0 ? null : receivers ? source.getRecTable(line) : source.getShotTable(line);
            String what = receivers ? "receiver" : "shot";
            // Writing takes precedence when both flags are set; with neither the action is "to
            // match".
            String action = writing ? "to write" : checking ? "to check" : "to match";
            // For example 12 shot records and a shot table of 240 rows on a writing page give "12
            // ECHOS shot records; 240 rows of the line to write".
            summary.setText(model.getRowCount() + " ECHOS " + what + " records; "
                    + (table == null ? "no line table" : table.row_count() + " rows of the line " + action));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void onLeave() {
        summary.setText(" ");
    }
}
