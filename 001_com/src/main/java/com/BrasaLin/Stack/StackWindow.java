/*
 * Opens a file chooser in the constructor, reads at most MAX_TRACES traces of the chosen SEG-Y
 * file into one Ensemble, and shows them in an EnsembleGraphView that fills the frame. The frame
 * becomes visible only after the file has loaded. When the dialog is cancelled or the file is not
 * SEG-Y, the constructor returns early and the frame stays hidden. Exceptions go to
 * ExceptionMonitor and never reach the caller.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;
import com.BrasaLin.Windows.Java2D.Ensemble.SpacingMode;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window that shows a stacked section: the user picks a SEG-Y file of stacked traces (from the open project's
 * folder when there is one), and its traces, one after the other, are drawn as one ensemble.
 */
public class StackWindow extends JFrame {

    /** at most this many traces of the file are shown */
    public static final int MAX_TRACES = 5000;

    protected final EnsembleGraphView view = new EnsembleGraphView(1);
    protected final Ensemble section = new Ensemble();

    /** asks for the stack file and shows it; nothing is shown when no file is chosen */
    public StackWindow() {
        try {
            JFileChooser chooser = new JFileChooser();
            RefractionSession session = RefractionSession.getInstance();
            if (session.isOpen())
                chooser.setCurrentDirectory(new File(session.projectPath()));
            if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                return;
            File file = chooser.getSelectedFile();
            if (!showSection(file.getAbsolutePath()))
                return;

            setTitle("Stack: " + file.getName());
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(view, BorderLayout.CENTER);
            setSize(900, 700);
            setLocationRelativeTo(null);
            setVisible(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** reads the traces of the SEG-Y file (the standard header words and the samples) into the view; false when the file is no SEG-Y */
    protected boolean showSection(String fileName) throws Exception {
        Segy segy = new Segy();
        segy.setFileName(fileName);
        if (!segy.isFileOK())
            return false;
        // The count is capped before it is passed on, so a larger file shows only part of its
        // traces.
        int count = (int) Math.min(MAX_TRACES, segy.traceCount());
        segy.populateEnsemble(section, 0, count, true, true);
        view.setSpacingMode(SpacingMode.UniformSpacing);
        view.applySettings();
        view.setEnsemble(0, section);
        view.autoScale();
        view.refresh();
        return true;
    }
}
