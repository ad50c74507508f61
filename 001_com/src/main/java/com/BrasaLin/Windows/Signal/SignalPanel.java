/*
 * setEnsemble keeps a reference to the ensemble and asks for a new layout and repaint.
 * getPreferredSize and paintComponent both rely on sampleX and valueY, so the area asked for
 * matches what is drawn. Nothing is cached, so every paint reads the samples and each trace's
 * maximum again from the ensemble.
 */
package com.BrasaLin.Windows.Signal;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * The traces of an ensemble as signals, one row each (a strip chart): row k is {@link #traceHeight} pixels high
 * and shows trace k from left to right, {@link #traceWidth} pixels for every {@link #SAMPLES_PER_WIDTH} samples.
 * Each trace is scaled to its own largest absolute sample, which reaches the edge of its row; with {@link #fill}
 * the positive lobes are filled. The panel asks for the size its rows need.
 */
public class SignalPanel extends JPanel {

    public static final int SAMPLES_PER_WIDTH = 64;

    /** pixels for every {@link #SAMPLES_PER_WIDTH} samples along a row */
    public float traceWidth = 64f;
    /** pixels of each row */
    public float traceHeight = 8f;
    /** fill the positive lobes */
    public boolean fill = false;
    public Color traceColor = Color.BLACK;

    protected Ensemble ensemble;

    public SignalPanel() {
        setBackground(Color.WHITE);
    }

    /** shows the ensemble's traces (null clears the panel) */
    public void setEnsemble(Ensemble ensemble) {
        this.ensemble = ensemble;
        revalidate();
        repaint();
    }

    public Ensemble getEnsemble() {
        return ensemble;
    }

    /** the horizontal pixel position of sample i of a row */
    public double sampleX(int i) {
        // With the default width of 64, one sample takes one pixel; at traceWidth 32, sample 128
        // is placed at x 64.
        return i * traceWidth / SAMPLES_PER_WIDTH;
    }

    /** the vertical pixel position of a sample value of row k whose trace peaks at maxAbs */
    public double valueY(int row, float value, float maxAbs) {
        double centre = (row + 0.5) * traceHeight;
        // A sample equal to maxAbs reaches the top edge of its row. For example, row 2 with height
        // 8 has its centre at 20, so the peak is drawn at 16. A trace that is all zeros (maxAbs 0)
        // is drawn flat along the centre.
        return maxAbs > 0f ? centre - 0.5 * traceHeight * value / maxAbs : centre;
    }

    @Override
    public Dimension getPreferredSize() {
        if (ensemble == null)
            return new Dimension(200, 100);
        // The width comes from the longest trace, so a panel with short and long traces leaves the
        // short rows' right ends blank.
        int samples = 0;
        for (int k = 0; k < ensemble.traceCount(); k++)
            samples = Math.max(samples, ensemble.trace(k).data().length());
        return new Dimension((int) Math.ceil(sampleX(samples)) + 1,
                (int) Math.ceil(ensemble.traceCount() * traceHeight) + 1);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        try {
            if (ensemble == null)
                return;
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(traceColor);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                // A trace without data still takes up its row, so the rows below keep their
                // positions.
                if (!trace.hasData())
                    continue;
                int n = trace.data().length();
                float maxAbs = trace.data().absoluteMax();
                int centre = (int) Math.round((k + 0.5) * traceHeight);
                int[] xs = new int[n];
                int[] ys = new int[n];
                for (int i = 0; i < n; i++) {
                    xs[i] = (int) Math.round(sampleX(i));
                    ys[i] = (int) Math.round(valueY(k, trace.data().get(i), maxAbs));
                }
                g.drawPolyline(xs, ys, n);
                // Positive samples lie above the centre, where y is smaller, so a vertical line
                // from the centre to each of them shades the positive lobes one sample column at a
                // time.
                if (fill)
                    for (int i = 0; i < n; i++)
                        if (ys[i] < centre)
                            g.drawLine(xs[i], centre, xs[i], ys[i]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
