/*
 * Shows one x-against-elevation section of the session tomography's VELOCITY field, at the y index
 * chosen in the spinner. refresh reads the grid again, limits the spinner to the grid's Z size,
 * and copies the chosen slice into SectionView. SectionView records the slice's minimum and
 * maximum and paints each cell on a blue-to-red scale. The constructor, the Refresh button and
 * every spinner change call refresh, and the label shows the range found.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.WaveEquation.SweepSolver;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

/**
 * The velocity grid of the session's eikonal tomography (Tomography menu): one vertical section (x against
 * elevation) at a chosen y index, coloured from slow (blue) to fast (red), with the velocity range.
 */
@SuppressWarnings("serial")
public class ModelGrid extends JPanel implements ApplicationFrame, ActionListener, ChangeListener {

    /**
     * Starts with range 0 to 0; refresh sets the real maximum from the grid.
     */
    protected final JSpinner sliceSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 0, 1));
    protected final JLabel rangeLabel = new JLabel(" ");
    protected final JButton refreshButton = new JButton("Refresh");
    protected final SectionView section = new SectionView();

    public ModelGrid() {
        super(new BorderLayout());
        try {
            JPanel top = new JPanel();
            top.add(new JLabel("y index"));
            top.add(sliceSpinner);
            top.add(refreshButton);
            top.add(rangeLabel);
            add(top, BorderLayout.NORTH);
            add(section, BorderLayout.CENTER);
            refreshButton.addActionListener(this);
            sliceSpinner.addChangeListener(this);
            refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** Reads the grid of the session's tomography again. */
    public void refresh() {
        try {
            com.BrasaLin.WaveEquation.ModelGrid grid = RefractionSession.getInstance().getSolver().getGrid();
            int slices = grid.getSizeZ();
            SpinnerNumberModel model = (SpinnerNumberModel) sliceSpinner.getModel();
            // A grid with 40 y cells allows indices 0 to 39.
            model.setMaximum(slices - 1);
            // Clamps the selection when the new grid is smaller (for example, 50 becomes 39).
            // Setting the value fires the spinner's change listener, so refresh runs once more
            // inside this call, finds the value in range and stops.
            if ((Integer) model.getValue() > slices - 1)
                model.setValue(slices - 1);
            section.show(grid.getField(SweepSolver.VELOCITY), (Integer) model.getValue());
            // min and max are the ones SectionView.show has just computed for this slice.
            rangeLabel.setText(String.format("%.0f – %.0f m/s", section.min, section.max));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == refreshButton)
            refresh();
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        refresh();
    }

    /** Paints one section of a [x][y][depth] field, elevation upward. */
    protected static class SectionView extends JPanel {
        /**
         * Empty until the first show, so an early paint draws nothing.
         */
        float[][] cells = new float[0][0];
        float min, max;

        SectionView() {
            setPreferredSize(new Dimension(400, 300));
            setBackground(Color.WHITE);
        }

        void show(float[][][] field, int slice) {
            // The depth count is taken from field[0][0] and used for every x.
            int nx = field.length, nz = nx == 0 ? 0 : field[0][0].length;
            cells = new float[nx][nz];
            min = Float.MAX_VALUE;
            max = -Float.MAX_VALUE;
            for (int i = 0; i < nx; i++)
                for (int k = 0; k < nz; k++) {
                    // The slice is clamped per x column, so an index past a column's y count reads
                    // its last y cell.
                    cells[i][k] = field[i][Math.min(slice, field[i].length - 1)][k];
                    min = Math.min(min, cells[i][k]);
                    max = Math.max(max, cells[i][k]);
                }
            repaint();
        }

        /** blue (slowest) through green to red (fastest) */
        static Color colour(float value, float min, float max) {
            // For example, min 500, max 2500 and value 1500 give f 0.5 (green). When every cell
            // has the same value, f is 0.5 so a uniform field is drawn green, and the clamp keeps
            // f in 0 to 1.
            float f = max > min ? (value - min) / (max - min) : 0.5f;
            f = Math.max(0f, Math.min(1f, f));
            // Hue 0.66 (blue) at f 0, falling to 0 (red) at f 1.
            return Color.getHSBColor(0.66f * (1f - f), 0.9f, 0.95f);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            int nx = cells.length, nz = nx == 0 ? 0 : cells[0].length;
            if (nx == 0 || nz == 0)
                return;
            // Cell sizes are kept as doubles so the cells fill the panel exactly whatever its
            // size.
            double w = getWidth() / (double) nx, h = getHeight() / (double) nz;
            for (int i = 0; i < nx; i++)
                for (int k = 0; k < nz; k++) {
                    g.setColor(colour(cells[i][k], min, max));
                    // Rows are flipped so that k 0 is drawn at the bottom and elevation rises up
                    // the screen.
                    int x0 = (int) (i * w), y0 = (int) ((nz - 1 - k) * h);
                    // Each size runs to the next cell's rounded edge plus one pixel, so truncation
                    // leaves no gaps between cells.
                    g.fillRect(x0, y0, (int) ((i + 1) * w) - x0 + 1, (int) ((nz - k) * h) - y0 + 1);
                }
        }
    }

    @Override
    public String getTitle() {
        return "Tomography velocity grid";
    }

    @Override
    public String getSubtitle() {
        return "Velocity section of the eikonal tomography";
    }

    @Override
    public String getDescription() {
        return "Shows a vertical section of the velocity grid that the eikonal tomography fitted to the picks.";
    }

    @Override
    public boolean isClosable() {
        return true;
    }
}
