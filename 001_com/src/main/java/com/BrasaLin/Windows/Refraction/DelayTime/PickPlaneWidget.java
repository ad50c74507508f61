/*
 * Pairs a pick-plane combo box with a small scatter plot of one gather's first-break picks. The
 * box reports to this widget through handleGenericObjectListener, which re-broadcasts the selected
 * plane with this widget as the sender. setPickPlane changes the box quietly, so a change made in
 * code is not echoed to the listeners. setEnsemble stores the gather and repaints, and the inner
 * PickPlot reads that field each time it paints.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.BrasaLin.Windows.Refraction.Picking.PickPlaneComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The gather of the delay-time pick widget: a choice of the pick plane (shot or receiver gathers, ...) above a plot
 * of the gather's first break picks against source-receiver distance, as the delay-time analysis sees them (its
 * geometry error data), each pick coloured by the refractor it was assigned to. A change of the plane is passed on
 * to the listeners of {@link #getBroadcaster()}.
 */
public class PickPlaneWidget extends JPanel implements GenericObjectListener.Listener {

    /** colours of the refractors 1, 2, ...; picks on no refractor are grey */
    protected static final Color[] REFRACTOR_COLORS = { Color.blue, Color.red, new Color(0, 140, 0), Color.magenta,
            Color.orange, Color.cyan.darker() };

    protected final GenericObjectListener broadcaster = new GenericObjectListener();
    protected final PickPlaneComboBox planeBox;
    protected final PickPlot plot = new PickPlot();
    protected Ensemble ensemble;

    public PickPlaneWidget() {
        super(new BorderLayout());
        planeBox = new PickPlaneComboBox(this);
        add(planeBox, BorderLayout.NORTH);
        add(plot, BorderLayout.CENTER);
        plot.setPreferredSize(new Dimension(320, 220));
    }

    /** told when the user picks another plane (sender: this widget, data: the plane) */
    public GenericObjectListener getBroadcaster() {
        return broadcaster;
    }

    public PickPlaneEnum getPickPlane() {
        return planeBox.getSelectedPlane();
    }

    /** shows the plane without telling the listeners */
    public void setPickPlane(PickPlaneEnum plane) {
        // A null plane, or one whose ordinal is at or past the box's item count, is ignored, so a
        // plane the box does not list leaves the selection unchanged.
        if (plane != null && plane.ordinal() < planeBox.getItemCount())
            planeBox.selectPlane(plane, false);
    }

    /** the gather whose picks are plotted (null: none) */
    public void setEnsemble(Ensemble ensemble) {
        this.ensemble = ensemble;
        plot.repaint();
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            if (sender == planeBox)
                broadcaster.broadcast(this, planeBox.getSelectedPlane());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the picks of the gather: distance (across) against time (down) */
    protected class PickPlot extends JComponent {
        @Override
        protected void paintComponent(Graphics graphics) {
            try {
                Graphics2D g = (Graphics2D) graphics;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth(), h = getHeight(), margin = 8;
                g.setColor(Color.white);
                g.fillRect(0, 0, w, h);
                g.setColor(Color.lightGray);
                g.drawRect(margin, margin, w - 2 * margin - 1, h - 2 * margin - 1);
                // The field is read once into a local, so the whole paint uses one gather
                // throughout.
                Ensemble shown = ensemble;
                if (shown == null || shown.traceCount() == 0)
                    return;
                int n = shown.traceCount();
                double[] offset = new double[n];
                // Starting the maxima at 1e-9 instead of zero keeps the scale factors below finite
                // when no pick is positive, or when all positive picks lie at zero offset.
                double maxOffset = 1e-9, maxTime = 1e-9;
                for (int i = 0; i < n; i++) {
                    EnsembleTrace.GeometryError e = shown.trace(i).geometryErrorData();
                    offset[i] = Math.hypot(e.receiverX - e.sourceX, e.receiverY - e.sourceY);
                    // Only picks with a positive time count toward the scale and are drawn; the
                    // offsets of the other picks are computed but not used.
                    if (e.pickTime > 0.0f) {
                        maxOffset = Math.max(maxOffset, offset[i]);
                        maxTime = Math.max(maxTime, e.pickTime);
                    }
                }
                // These are pixels per unit, so the largest offset lands on the right margin and
                // the largest time on the bottom margin. In a 320 by 220 plot with 8-pixel margins
                // and maxOffset 600, sx = 304/600 ≈ 0.51.
                double sx = (w - 2.0 * margin) / maxOffset, sy = (h - 2.0 * margin) / maxTime;
                for (int i = 0; i < n; i++) {
                    EnsembleTrace.GeometryError e = shown.trace(i).geometryErrorData();
                    if (!(e.pickTime > 0.0f))
                        continue;
                    int x = (int) Math.round(margin + offset[i] * sx);
                    int y = (int) Math.round(margin + e.pickTime * sy);
                    // A sourceIndex of 1 or more chooses a colour cyclically: with six colours,
                    // index 7 gives (7 - 1) % 6 = 0, which is blue. An index of 0 or less draws
                    // grey.
                    g.setColor(e.sourceIndex >= 1 ? REFRACTOR_COLORS[(e.sourceIndex - 1) % REFRACTOR_COLORS.length]
                            : Color.gray);
                    // Each pick is drawn as a 5 by 5 dot centred on its point.
                    g.fillOval(x - 2, y - 2, 5, 5);
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
    }
}
