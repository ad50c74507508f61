/*
 * setTraces copies both sample arrays and the timing of the first trace, and setRange sets a time
 * window; paintComponent asks sampleWindow for the sample range and draws sample i as the point
 * (first[i], second[i]). Both components share one scale, taken from the largest absolute value
 * inside the window. Clearing with null keeps the previous timing, so only the arrays are emptied.
 */
package com.BrasaLin.Windows.Shear;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JPanel;

/**
 * Particle-motion plot of two components: the samples of one trace against the samples of the other, sample by
 * sample, inside a time window. A linear path means the two components are in phase (their ratio gives the
 * direction of motion); an open loop means a phase difference.
 */
public class PairPlot extends JPanel {

    /**
     * Both arrays are read only up to the shorter one's length, so traces of different lengths
     * plot only their common samples.
     */
    protected float[] first = new float[0], second = new float[0];
    protected double sampleInterval = 1.0, firstSampleTime = 0.0;
    /** the time window in milliseconds; an empty window (min >= max) means all samples */
    protected double minTime = 0.0, maxTime = 0.0;

    public PairPlot() {
        setBackground(Color.white);
        setPreferredSize(new Dimension(200, 200));
        setMinimumSize(new Dimension(80, 80));
    }

    /** the two traces to plot against each other (the first along x); null clears the plot */
    public void setTraces(EnsembleTrace a, EnsembleTrace b) {
        try {
            if (a == null || b == null) {
                first = new float[0];
                second = new float[0];
            } else {
                first = samples(a.data());
                second = samples(b.data());
                // A sample interval of zero or less becomes 1.0, so the divisions in sampleWindow
                // never divide by zero.
                sampleInterval = a.data().getSampleInterval() > 0 ? a.data().getSampleInterval() : 1.0;
                firstSampleTime = a.data().getFirstSampleCoord_WithShifts();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        repaint();
    }

    /**
     * The array is sized from data.length() and then filled, giving a copy that later changes to
     * the trace do not affect.
     */
    protected static float[] samples(FloatArrayWrapper data) {
        float[] values = new float[data.length()];
        data.copyToArray(values);
        return values;
    }

    /** the time window (milliseconds) of the samples plotted */
    public void setRange(double min, double max) {
        minTime = min;
        maxTime = max;
        repaint();
    }

    /** the index range [first, last] of the samples inside the time window, or null when none is */
    public int[] sampleWindow() {
        int n = Math.min(first.length, second.length);
        if (n == 0)
            return null;
        if (!(maxTime > minTime))
            return new int[] { 0, n - 1 };
        // Rounding inward keeps only samples whose times lie inside the window. For example, with
        // first sample at 0, interval 4, and window 10..30: from = ceil(2.5) = 3 and to =
        // floor(7.5) = 7, so samples 3 to 7 are plotted.
        int from = (int) Math.ceil((minTime - firstSampleTime) / sampleInterval);
        int to = (int) Math.floor((maxTime - firstSampleTime) / sampleInterval);
        // The window is clipped to the samples that exist; a window entirely before or after the
        // trace leaves from > to, and null is returned.
        from = Math.max(0, from);
        to = Math.min(n - 1, to);
        return from <= to ? new int[] { from, to } : null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        try {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            int cx = w / 2, cy = h / 2;
            g2.setColor(Color.lightGray);
            g2.drawLine(0, cy, w, cy);
            g2.drawLine(cx, 0, cx, h);
            int[] window = sampleWindow();
            if (window == null)
                return;
            // Starting at a tiny positive value instead of 0 keeps the scale finite when every
            // sample in the window is zero.
            double max = 1e-30;
            for (int i = window[0]; i <= window[1]; i++)
                max = Math.max(max, Math.max(Math.abs(first[i]), Math.abs(second[i])));
            // The largest sample reaches 45% of the smaller side from the centre. For example, at
            // 200x200 with max 2, scale is 45 and a value of 2 is drawn 90 pixels from the centre.
            double scale = 0.45 * Math.min(w, h) / max;
            Path2D.Double path = new Path2D.Double();
            for (int i = window[0]; i <= window[1]; i++) {
                double x = cx + scale * first[i];
                // Subtracted because screen y grows downward, so positive values of the second
                // trace plot upward.
                double y = cy - scale * second[i];
                if (i == window[0])
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            g2.setColor(Color.blue);
            g2.draw(path);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
