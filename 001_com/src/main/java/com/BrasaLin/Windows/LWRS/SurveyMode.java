/*
 * Shows the semblance panel of one station as an image, with velocities along the first axis and
 * times along the second. setGatherIndex stores the station, redraws through refresh and then
 * broadcasts the index to the owner, while setLine changes the line without a broadcast. The panel
 * read last is kept for getPanel and is null when the line or the row is missing.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Windows.Java2D.Paintables.SectionImage;

/**
 * The semblance diagram of one station of the profile: velocity (column, scan order) against intercept time (row),
 * read from the line's semblance file. The station is chosen with {@link #setGatherIndex(int)} (the semblance pane
 * sets the station nearest a click on its map); the listener is told (sender this view) of each new station.
 */
public class SurveyMode extends SemblanceView {

    protected final GenericObjectListener listener = new GenericObjectListener();
    protected int gatherIndex = 0;
    /** the diagram shown, [velocity][time]; null when none */
    protected float[][] panel;

    /** @param owner told when the shown station changes; may be null */
    public SurveyMode(GenericObjectListener.Listener owner) {
        if (owner != null)
            listener.addListener(owner);
    }

    public void setLine(SeismicLine value) {
        setSeismicData(value);
    }

    public void setGatherIndex(int index) {
        try {
            // Negative indices become 0; an index past the last row is kept and shows the
            // no-semblance message because readPanel returns null.
            gatherIndex = Math.max(0, index);
            refresh();
            // Broadcast after the redraw, even when the index did not change; a refresh failure
            // skips the broadcast.
            listener.broadcast(this, Integer.valueOf(gatherIndex));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public int getGatherIndex() {
        return gatherIndex;
    }

    /** the diagram shown, [velocity][time]; null when none */
    public float[][] getPanel() {
        return panel;
    }

    @Override
    protected void refresh() throws Exception {
        panel = readPanel(line, gatherIndex);
        if (panel == null) {
            show(null, line == null ? "No line" : "No semblance for station " + gatherIndex);
            return;
        }
        // readPanel returns at least one sample per velocity and rows of equal length, so panel[0]
        // exists and gives the time count of every row.
        SectionImage image = new SectionImage(panel.length, panel[0].length);
        for (int v = 0; v < panel.length; v++)
            for (int t = 0; t < panel[v].length; t++)
                image.setValue(v, t, panel[v][t]);
        image.setAxis(0, 1);
        show(image, "Station " + gatherIndex);
    }
}
