/*
 * Extends the table point layer with mouse picking and a selected colour column. Each paint keeps
 * the view transform, so indexAt compares stations with a click in the same pixels that were
 * drawn. Each paint also copies optionEnabled into outlined, which overrides any value set on
 * outlined directly.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;

/**
 * The stations of a station table on a picking map. With a selected column their symbols are coloured by its
 * values; {@link #selectable} stations can be picked with the mouse ({@link #indexAt(int, int)}), and with
 * {@link #optionEnabled} their outlines are drawn. {@link #ensembleFilter} tells that the table was cut down to the
 * stations of the current ensemble.
 */
public class PointPaintable extends PointLayer {

    public boolean ensembleFilter = false;
    public boolean selectable = false;
    public boolean optionEnabled = false;
    /** largest distance (pixels) of a click from a station that still picks it */
    public int tolerance = 8;

    protected String selectedString;
    protected ViewTransform lastTransform;

    /** the column whose values colour the symbols (none: one colour) */
    public void setSelectedString(String column) {
        selectedString = column;
        // Also sets the value column, which invalidates the cached points.
        setValueColumn(column);
    }

    public String getSelectedString() {
        return selectedString;
    }

    @Override
    public void paint(DrawContext context, int layer) {
        lastTransform = context.transform;
        outlined = optionEnabled;
        super.paint(context, layer);
    }

    /**
     * The row (record) of the selectable station drawn nearest to the pixel, -1 when none lies within
     * {@link #tolerance} pixels, the layer is not selectable or was not drawn yet.
     */
    public int indexAt(int pixelX, int pixelY) {
        if (!selectable || lastTransform == null)
            return -1;
        load();
        int best = -1;
        // Starts at the squared tolerance: tolerance 8 admits stations up to 64 squared pixels,
        // that is 8 pixels, away.
        double bestDistance = (double) tolerance * tolerance;
        for (int i = 0; i < xs.length; i++) {
            double dx = lastTransform.toPixelXDouble(xs[i]) - pixelX;
            double dy = lastTransform.toPixelYDouble(ys[i]) - pixelY;
            double d = dx * dx + dy * dy;
            // <= lets a later, equally near station win, and it admits a station exactly at the
            // tolerance.
            if (d <= bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best < 0 ? -1 : records[best];
    }
}
