/*
 * Menu of three ECHOS geometry actions that share one listener. A click on any item checks that a
 * project is open, builds a data source from the session and starts a new wizard for that item on
 * the project's name and the name column. Without an open project only a message is shown and no
 * wizard is made. Each click makes a fresh wizard, so nothing is kept between runs.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The ECHOS geometry wizards of the open project: import of the line's geometry from ECHOS queues, transfer of the
 * line's geometry into them (processing), and the shot/receiver QC report. Each works on the project's shot and
 * receiver tables, matched with the ECHOS records by the name column ({@link DataSource#NAME_COLUMN}).
 */
public class EchoGeometryMenu extends JMenu implements ActionListener {

    protected final JMenuItem importItem = new JMenuItem("Import geometry from ECHOS...");
    protected final JMenuItem processItem = new JMenuItem("Write geometry to ECHOS...");
    protected final JMenuItem reportItem = new JMenuItem("Shot and receiver QC report...");

    public EchoGeometryMenu() {
        super("ECHOS geometry");
        // All three items report to this menu, which tells them apart by the event's source.
        for (JMenuItem item : new JMenuItem[] { importItem, processItem, reportItem }) {
            item.addActionListener(this);
            add(item);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            if (!session.isOpen()) {
                JOptionPane.showMessageDialog(null, "Open a project first.", "ECHOS geometry",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            DataSource source = DataSource.fromSession(session);
            String project = session.getProjectName();
            // The source is compared by identity with the item fields; an event from any other
            // component does nothing.
            if (event.getSource() == importItem)
                new EchoWizard(project, DataSource.NAME_COLUMN, project, -1, source).run();
            else if (event.getSource() == processItem)
                new ProcessingWizard(project, DataSource.NAME_COLUMN, project, -1, source).runWizard();
            else if (event.getSource() == reportItem)
                new ShotRecordReport(project, DataSource.NAME_COLUMN, project, -1, source).showWizard();
        } catch (Exception e) {
            // Failures from the session, the data source or a wizard go to the exception monitor
            // rather than out of the Swing event handler.
            ExceptionMonitor.add(e);
        }
    }
}
