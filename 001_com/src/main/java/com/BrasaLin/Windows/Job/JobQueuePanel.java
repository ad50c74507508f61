/*
 * Shows the batch jobs in a table backed by a JobTableModel and handles the panel's three buttons
 * in one actionPerformed. Run acts on the selected rows, Refresh reloads the model, and the
 * benchmark button submits a new JobRequest to the JobManager singleton. Every failure in a button
 * action goes to ExceptionMonitor instead of reaching the Swing event thread. The ApplicationFrame
 * methods give the hosting frame a fixed title, subtitle and description, and mark the panel as
 * closable.
 */
package com.BrasaLin.Windows.Job;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Job.BenchmarkJob;
import com.BrasaLin.Job.JobManager;
import com.BrasaLin.Job.JobRequest;
import com.BrasaLin.Job.JobTableModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The batch job queue: the queued jobs with their state and times, a button that queues the program's benchmark job
 * (with its default loop sizes) and one that runs the selected jobs.
 */
public class JobQueuePanel extends JPanel implements ApplicationFrame, ActionListener {

    protected final JobTableModel model = new JobTableModel();
    /**
     * Table and model share one instance and no row sorter is set, so the view row indices from
     * getSelectedRows are also the model's row indices passed to actOnRows.
     */
    protected final JTable table = new JTable(model);
    protected final JButton runButton = new JButton("Run selected jobs");
    protected final JButton refreshButton = new JButton("Refresh");
    protected final JButton benchmarkButton = new JButton("Queue benchmark job");

    public JobQueuePanel() {
        super(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(runButton);
        buttons.add(refreshButton);
        buttons.add(benchmarkButton);
        add(buttons, BorderLayout.SOUTH);
        // One listener serves all three buttons; actionPerformed tells them apart by comparing the
        // event source by identity.
        runButton.addActionListener(this);
        refreshButton.addActionListener(this);
        benchmarkButton.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Any exception from the model or the job manager is reported to ExceptionMonitor, and the
        // click then has no further effect.
        try {
            // The benchmark request names the job by its class name and by the name a freshly
            // built BenchmarkJob reports; its third argument is passed as null.
            if (event.getSource() == runButton)
                model.actOnRows(table.getSelectedRows());
            else if (event.getSource() == refreshButton)
                model.refresh();
            else if (event.getSource() == benchmarkButton)
                JobManager.getInstance().submit(
                        new JobRequest(BenchmarkJob.class.getName(), new BenchmarkJob().getJobName(), null));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String getTitle() {
        return "Batch jobs";
    }

    @Override
    public String getSubtitle() {
        return "Job queue";
    }

    @Override
    public String getDescription() {
        return "The queued batch jobs; runs the selected ones";
    }

    @Override
    public boolean isClosable() {
        return true;
    }
}
