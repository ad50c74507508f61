/*
 * Builds a station-by-velocity image of peak semblance. refresh reads each station's
 * [velocity][time] panel through the inherited readPanel and reduces it to one maximum per
 * velocity with peakPerVelocity. It then paints the collected rows into a SectionImage that the
 * base class shows. The profile array is kept for getProfile and is reset to null at the start of
 * every refresh, so it stays null when there is no line.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.BrasaLin.Windows.Java2D.Paintables.SectionImage;

/**
 * The semblance profile along the line: for each station (column) and scanned velocity (row) the largest semblance
 * over the intercept times of the station's diagram, read from the line's semblance file. Stations without a
 * written diagram stay empty.
 */
public class GLIDialog extends SemblanceView {

    protected final SemblanceSplitPane.Context context;
    protected final EnsembleWorker_Sequence worker;
    /** the profile shown, [station][velocity]; rows of unwritten stations are null */
    protected float[][] profile;

    /**
     * @param context the pane's shared state
     * @param owner   not used by the profile (the pane passes none)
     * @param worker  the pane's processing sequence
     */
    public GLIDialog(SemblanceSplitPane.Context context, Object owner, EnsembleWorker_Sequence worker) {
        this.context = context;
        this.worker = worker;
    }

    /** the largest value of each velocity's row over time */
    public static float[] peakPerVelocity(float[][] panel) {
        // Each slot starts at 0 and only grows, so negative semblance is clipped to 0 and an empty
        // time row gives 0; for example, the row {-0.2, 0.4, 0.1} gives 0.4.
        float[] out = new float[panel.length];
        for (int v = 0; v < panel.length; v++)
            for (float s : panel[v])
                out[v] = Math.max(out[v], s);
        return out;
    }

    public float[][] getProfile() {
        return profile;
    }

    @Override
    protected void refresh() throws Exception {
        profile = null;
        if (line == null) {
            show(null, "No line");
            return;
        }
        int stations = line.getStationCount();
        // One slot per station; a station whose panel is null keeps a null slot, so its image
        // column stays unset.
        profile = new float[stations][];
        int velocities = 0;
        for (int s = 0; s < stations; s++) {
            float[][] panel = readPanel(line, s);
            if (panel == null)
                continue;
            profile[s] = peakPerVelocity(panel);
            // The image height is the largest velocity count seen, so stations with shorter panels
            // leave their upper rows unset.
            velocities = Math.max(velocities, panel.length);
        }
        // Reached only when no station had a panel; a message is shown in place of an empty image.
        if (velocities == 0) {
            show(null, "No semblance computed");
            return;
        }
        SectionImage image = new SectionImage(stations, velocities);
        for (int s = 0; s < stations; s++)
            if (profile[s] != null)
                for (int v = 0; v < profile[s].length; v++)
                    image.setValue(s, v, profile[s][v]);
        image.setAxis(0, 1);
        show(image, stations + " stations");
    }
}
