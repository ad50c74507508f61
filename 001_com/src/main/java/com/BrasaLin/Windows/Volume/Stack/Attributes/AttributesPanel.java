/*
 * Keeps a volume and an ensemble-worker sequence. Each compute loads one line of the volume into a
 * reused input ensemble, runs the sequence on a fresh copy, and gives the view the input as
 * ensemble 0 and the result as ensemble 1. Working on the copy means the sequence never receives
 * the ensemble shown as input. The spinner's change listener and the Run button both call compute,
 * so choosing another line recomputes at once.
 */
package com.BrasaLin.Windows.Volume.Stack.Attributes;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Volume.VolumeData;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Attributes of a volume: the traces of one line of the volume (an inline of a SEG-Y volume, a trace group of
 * the others) on the left, and what the attribute sequence makes of them on the right. The line is chosen with
 * the spinner; Run (or a new line) loads the line and runs the sequence on a copy of it.
 */
public class AttributesPanel extends JPanel implements ActionListener {

    protected final VolumeData volume;
    protected final EnsembleWorker_Sequence sequence;
    /**
     * Line numbers start at 1 and step by 1, with 0 as the lowest value allowed.
     */
    protected final JSpinner lineSpinner = new JSpinner(new SpinnerNumberModel(1, 0, Integer.MAX_VALUE, 1));
    protected final JButton runButton = new JButton("Run");
    protected final JLabel statusLabel = new JLabel(" ");
    protected final EnsembleGraphView view = new EnsembleGraphView(2);
    protected final Ensemble input = new Ensemble();
    protected Ensemble output;

    public AttributesPanel(VolumeData volume, EnsembleWorker_Sequence sequence) {
        super(new BorderLayout());
        this.volume = volume;
        this.sequence = sequence;
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Line"));
        top.add(lineSpinner);
        top.add(runButton);
        top.add(statusLabel);
        add(top, BorderLayout.NORTH);
        add(view, BorderLayout.CENTER);
        runButton.addActionListener(this);
        lineSpinner.addChangeListener(e -> compute());
    }

    /** loads the chosen line of the volume into the ensemble */
    protected void loadLine(int line, Ensemble ensemble) throws Exception {
        // The same spinner value is an inline number for SEG-Y volumes and a group number for the
        // others.
        if (volume.isSegyFormat())
            volume.populateEnsembleByInline(ensemble, line, true);
        else
            volume.populateEnsembleByGroup(ensemble, line, true);
    }

    /** loads the chosen line, runs the sequence on a copy and shows both; the output stays for {@link #getOutput} */
    public void compute() {
        try {
            int line = (Integer) lineSpinner.getValue();
            input.clearTraces(true);
            loadLine(line, input);
            Ensemble work = new Ensemble();
            input.copyToOtherEnsemble(work);
            // Without a sequence, the output is the unprocessed copy.
            output = sequence == null ? work : sequence.work(work);
            view.setEnsemble(0, input);
            view.setEnsemble(1, output);
            view.autoScale();
            view.refresh();
            statusLabel.setText(input.traceCount() + " traces");
        } catch (Exception e) {
            // The message shows as "null" when the exception has none. If the failure comes before
            // the assignment, output keeps its earlier value.
            statusLabel.setText(String.valueOf(e.getMessage()));
            ExceptionMonitor.add(e);
        }
    }

    /** the attribute traces of the last run (null before) */
    public Ensemble getOutput() {
        return output;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Spinner changes reach compute through their own listener; here only the Run button
        // triggers it.
        if (event.getSource() == runButton)
            compute();
    }
}
