/*
 * Runs a list of actions on a background worker and shows their progress in a panel that a
 * one-second timer refreshes. open replaces any earlier run: it cancels a live worker, swaps in a
 * new progress panel bound to the new worker, then starts the worker and the timer. Each tick
 * refreshes the panel and stops the timer once the worker has finished, so polling lasts only
 * while a run is going.
 */
package com.BrasaLin.Windows.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.AVO.RefractionProject;
import com.BrasaLin.Action.ActionCallback;
import com.BrasaLin.Action.ActionOwner;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The window of a profile (AVO) project's refraction run: it runs the actions queued in the project (an import, an
 * export, ...) one after the other and shows their progress, as the task dialog does, but inside the main frame.
 */
public class RefractionWindow extends JPanel implements ApplicationFrame, ActionListener {

    /** what the window runs when opened */
    public enum Mode {
        /** the actions queued in the profile project */
        Refraction
    }

    /**
     * Refraction is the only value, and open does not read this field.
     */
    public Mode mode = Mode.Refraction;

    protected ActionOwner worker;
    protected TaskProgressPanel progressPanel;
    /**
     * Calls actionPerformed on this window every 1000 ms while started; the same timer is reused
     * for every run.
     */
    protected final Timer timer = new Timer(1000, this);

    public RefractionWindow() {
        super(new BorderLayout());
    }

    /**
     * Runs the given actions, or for null those queued in the profile project; a run still going on is cancelled
     * first.
     */
    public void open(ActionCallback actions) {
        try {
            if (actions == null)
                actions = RefractionProject.getInstance().getActions();
            if (worker != null && worker.isAlive())
                worker.cancel();
            if (progressPanel != null)
                remove(progressPanel);
            // Each run gets a new worker, and the cancelled one is dropped.
            worker = new ActionOwner();
            worker.setActionCallback(actions);
            progressPanel = new TaskProgressPanel(worker);
            add(progressPanel, BorderLayout.CENTER);
            // Lays the window out again after the panel swap so that the new panel shows.
            revalidate();
            worker.begin();
            timer.start();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (progressPanel != null)
                progressPanel.refresh();
            // Polling stops with the run and starts again with the next open.
            if (worker == null || worker.isFinished())
                timer.stop();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String getTitle() {
        return "Refraction run";
    }

    @Override
    public String getSubtitle() {
        return "Profile project";
    }

    @Override
    public String getDescription() {
        return "Runs the actions queued in the profile project";
    }

    @Override
    public boolean isClosable() {
        return true;
    }
}
