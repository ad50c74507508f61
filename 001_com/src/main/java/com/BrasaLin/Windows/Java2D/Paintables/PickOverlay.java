/*
 * Draws, in a single pass, small circles at the shot and receiver header positions of each trace,
 * plus a larger ring at one station looked up in the session's shot or receiver table. Trace
 * positions come from the ensemble field at paint time. The marked station is found by scanning
 * the table that pickPlane selects for the row whose station number equals markStation. Both parts
 * use the same xColumn and yColumn names, once as header entries and once as table columns.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * What a picking map draws over its stations: the shot and receiver positions of the traces of the ensemble being
 * picked ({@link #xColumn}/{@link #yColumn} entries of the shot and receiver header groups), and a ring around the
 * marked station of the pick plane's station table.
 */
public class PickOverlay implements Paintable {

    /**
     * The trace circles need both flags on and a non-empty ensemble; the station ring ignores both
     * flags.
     */
    public boolean overlayEnabled = true;
    public boolean showOverlay = true;
    /**
     * Gives thicker strokes (2.5 instead of 1) and larger circles (7 instead of 5 pixels).
     */
    public boolean highlighting = false;
    public Ensemble ensemble;
    public String xColumn = RefractionSession.STATION_COLUMNS[1];
    public String yColumn = RefractionSession.STATION_COLUMNS[2];
    public PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
    /** the marked station (-9999: none) and its line */
    public int markStation = -9999;
    public int markLine = -9999;

    public Color shotColor = Color.red;
    public Color receiverColor = new Color(0, 0, 200);

    @Override
    public boolean needsRender(int layer) {
        return true;
    }

    @Override
    public int getPassCount(int layer) {
        return 1;
    }

    @Override
    public void prepare(DrawContext context) {
        // the ensemble is read while painting: it changes while the map is shown
    }

    /** the header entries x, y of a header group, null when the ensemble lacks one */
    protected int[] entries(EnsembleHeaderDictionary dictionary, String group) throws Exception {
        // A group missing either entry is skipped by paint rather than drawn with half-known
        // positions.
        if (group == null || xColumn == null || yColumn == null || !dictionary.containsEntry(group, xColumn)
                || !dictionary.containsEntry(group, yColumn))
            return null;
        return new int[] { dictionary.getEntryIndex(group, xColumn), dictionary.getEntryIndex(group, yColumn) };
    }

    @Override
    public void paint(DrawContext context, int layer) {
        try {
            // Only pass 0 draws, so nothing is painted twice when further passes run.
            if (context.pass > 0)
                return;
            Graphics2D g = context.graphics;
            g.setStroke(new BasicStroke(highlighting ? 2.5f : 1f));
            int size = highlighting ? 7 : 5;
            if (overlayEnabled && showOverlay && ensemble != null && ensemble.traceCount() > 0) {
                // Shots are drawn before receivers, so a receiver circle covers a shot circle at
                // the same place.
                String[] groups = { RefractionSession.SHOT_TABLE, RefractionSession.RECEIVER_TABLE };
                Color[] colors = { shotColor, receiverColor };
                for (int k = 0; k < groups.length; k++) {
                    int[] e = entries(ensemble.dictionary(), groups[k]);
                    if (e == null)
                        continue;
                    g.setColor(colors[k]);
                    for (int t = 0; t < ensemble.traceCount(); t++) {
                        int px = context.transform.toPixelX(ensemble.trace(t).header().getDouble(e[0]));
                        int py = context.transform.toPixelY(ensemble.trace(t).header().getDouble(e[1]));
                        // size / 2 is integer division: 5 gives an offset of 2, which centres the
                        // circle on the pixel.
                        g.drawOval(px - size / 2, py - size / 2, size, size);
                    }
                }
            }
            // The ring is drawn even without an ensemble or with the overlay switched off.
            double[] mark = markedPosition();
            if (mark != null) {
                g.setColor(Color.magenta);
                g.setStroke(new BasicStroke(2f));
                int px = context.transform.toPixelX(mark[0]), py = context.transform.toPixelY(mark[1]);
                // A 16-pixel circle centred on the station, larger than the trace circles so it
                // stays visible around them.
                g.drawOval(px - 8, py - 8, 16, 16);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** x, y of the marked station in the station table of the pick plane, null without a mark */
    protected double[] markedPosition() throws Exception {
        if (markStation == -9999)
            return null;
        RefractionSession session = RefractionSession.getInstance();
        // Any plane other than Receiver uses the shot table.
        Table_Abstract table = pickPlane == PickPlaneEnum.Receiver ? session.receiverTable() : session.shotTable();
        // Without the station column or either coordinate column the mark can't be placed, so no
        // ring is drawn.
        if (table == null || !table.column_exists(RefractionSession.STATION_COLUMNS[0])
                || !table.column_exists(xColumn) || !table.column_exists(yColumn))
            return null;
        int station = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
        int x = table.column_indexOfColumn(xColumn), y = table.column_indexOfColumn(yColumn);
        // Linear scan: the first row with the station number wins, and a number missing from the
        // table gives no ring.
        for (int row = 0; row < table.row_count(); row++)
            if (table.getInt(row, station) == markStation)
                return new double[] { table.getDouble(row, x), table.getDouble(row, y) };
        return null;
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        // drawn over the stations: the map's extent is theirs
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
        // positions only: no values for the colour range
    }
}
