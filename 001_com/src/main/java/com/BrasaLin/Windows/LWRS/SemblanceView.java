/*
 * Provides the shared parts of the semblance views: a MapPanel filling the panel, the current
 * line, and static helpers that turn one row of the line's semblance file into a [velocity][time]
 * panel. setSeismicData stores the line and calls the subclass's refresh, which draws through show
 * or through its own canvas code. The velocity count used to split a row comes from the line's
 * hvaSecondAxis when its length divides the row length evenly, and otherwise from
 * PROFILE_VELOCITIES.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Stack.SemblanceFile;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.SectionImage;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Base of the semblance profile's views: a plot of the profile's line and the reading of its semblance file.
 * A row of the file is the semblance panel of one station as written by
 * {@link com.BrasaLin.Stack.StackProcessor#write}: velocity by velocity, each over the intercept times.
 */
public abstract class SemblanceView extends JPanel {

    /** the number of velocities the profile semblance scans (ProfileSemblanceAction computes with 80) */
    public static final int PROFILE_VELOCITIES = 80;

    protected final MapPanel plotPanel = new MapPanel(false);
    protected SeismicLine line;

    protected SemblanceView() {
        super(new BorderLayout());
        add(plotPanel, BorderLayout.CENTER);
    }

    /** the number of velocities of a row of rowLength values */
    public static int velocityCount(SeismicLine line, int rowLength) {
        // For example, a row of 4000 values with a 50-entry hvaSecondAxis gives 50 velocities; a
        // row of 4010 values does not divide evenly by 50 and falls back to 80.
        int count = PROFILE_VELOCITIES;
        if (line != null && line.hvaSecondAxis != null && line.hvaSecondAxis.length > 0
                && rowLength % line.hvaSecondAxis.length == 0)
            count = line.hvaSecondAxis.length;
        return count;
    }

    /** the semblance panel [velocity][time] of the station, null when the file has no such row or no values */
    public static float[][] readPanel(SeismicLine line, int station) throws Exception {
        if (line == null)
            return null;
        SemblanceFile file = line.semblanceFile();
        return readPanel(file, station, velocityCount(line, file.getRowLength()));
    }

    /** the semblance panel [velocity][time] of row station of a file of panels of the given velocity count */
    public static float[][] readPanel(SemblanceFile file, int station, int velocities) throws Exception {
        // Rejects out-of-range stations, empty rows and non-positive velocity counts before any
        // read.
        if (station < 0 || station >= file.getRowCount() || file.getRowLength() < 1 || velocities < 1)
            return null;
        float[] row = file.readRow(station);
        // Integer division drops the trailing values; for example, 810 values over 80 velocities
        // give 10 samples each, and the last 10 values are ignored.
        int samples = row.length / velocities;
        // A row with fewer values than velocities gives 0 samples and therefore no panel.
        if (samples < 1)
            return null;
        float[][] panel = new float[velocities][samples];
        // Velocity v's samples are the contiguous block starting at v*samples, matching the
        // velocity-by-velocity row layout.
        for (int v = 0; v < velocities; v++)
            System.arraycopy(row, v * samples, panel[v], 0, samples);
        return panel;
    }

    /** shows the image (null: nothing) with the status text */
    protected void show(SectionImage image, String status) {
        PlotCanvas canvas = plotPanel.getCanvas();
        canvas.clearLayers();
        if (image != null)
            canvas.addLayer(image, 0);
        canvas.getViewTransform().setMode(ViewTransform.Mode.Inverted);
        canvas.resetView();
        plotPanel.setStatus(status);
        canvas.redraw();
    }

    /** shows the line's data again */
    public void setSeismicData(SeismicLine value) {
        try {
            // The line is stored before refresh so that refresh reads the new value; if refresh
            // fails, the failure is reported and the new line stays set.
            line = value;
            refresh();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public SeismicLine getSeismicData() {
        return line;
    }

    /** draws the view from {@link #line} */
    protected abstract void refresh() throws Exception;
}
