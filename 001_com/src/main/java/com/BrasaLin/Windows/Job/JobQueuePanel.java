package com.BrasaLin.Windows.Job;

import com.SoldeBex.Shared.ExceptionMonitor;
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

/** The batch job queue: the queued jobs with their state and times, and a button that runs the selected ones. */
public class JobQueuePanel extends JPanel implements ApplicationFrame, ActionListener {

    protected final JobTableModel model = new JobTableModel();
    protected final JTable table = new JTable(model);
    protected final JButton runButton = new JButton("Run selected jobs");
    protected final JButton refreshButton = new JButton("Refresh");

    public JobQueuePanel() {
        super(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(runButton);
        buttons.add(refreshButton);
        add(buttons, BorderLayout.SOUTH);
        runButton.addActionListener(this);
        refreshButton.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == runButton)
                model.actOnRows(table.getSelectedRows());
            else if (event.getSource() == refreshButton)
                model.refresh();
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
