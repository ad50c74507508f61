/*
 * Turns the trace headers of a gather into map points and draws each as a filled square.
 * positions() reads the headers again on every call, so paint and expandBounds always use the
 * current ensemble and nothing has to be reset when the field is reassigned. Both callers pass
 * exceptions to ExceptionMonitor instead of letting them leave the paint or bounds call.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Marks on a map where the traces of an ensemble lie: each trace at its midpoint (the trace headers' CMP x/y, or
 * halfway between its shot and receiver x/y). Set {@link #ensemble} to the gather shown; nothing is drawn while
 * {@link #enabled} is off or the gather has no positions.
 */
public class OverlayPaintable implements Paintable {

    /**
     * Read on every paint; null or a gather without traces gives no points.
     */
    public Ensemble ensemble;
    public boolean enabled = true;
    public Color color = Color.RED;
    public int symbolSize = 5;

    /** the midpoint (x, y) of each trace of the ensemble; null when the headers hold no positions */
    public double[][] positions() throws Exception {
        if (ensemble == null || ensemble.traceCount() == 0)
            return null;
        EnsembleHeaderDictionary d = ensemble.dictionary();
        // A negative index is taken as an absent entry. The CMP pair wins when present, and the
        // shot and receiver entries only matter without it.
        int cx = d.getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName, Tools_Ensemble.cmpXName);
        int cy = d.getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName, Tools_Ensemble.cmpYName);
        int sx = d.getEntryIndex_ReturnInvalid(Tools_Ensemble.shotTableName, Tools_Ensemble.xName);
        int sy = d.getEntryIndex_ReturnInvalid(Tools_Ensemble.shotTableName, Tools_Ensemble.yName);
        int rx = d.getEntryIndex_ReturnInvalid(Tools_Ensemble.receiverTableName, Tools_Ensemble.xName);
        int ry = d.getEntryIndex_ReturnInvalid(Tools_Ensemble.receiverTableName, Tools_Ensemble.yName);
        // Either both CMP entries or all four shot and receiver entries are needed; a gather with,
        // say, only shot x/y yields null rather than half-filled positions.
        boolean midpoints = cx >= 0 && cy >= 0;
        if (!midpoints && (sx < 0 || sy < 0 || rx < 0 || ry < 0))
            return null;
        double[][] xy = new double[ensemble.traceCount()][2];
        for (int i = 0; i < xy.length; i++) {
            com.SoldeBex.Data.Column_Abstract h = ensemble.trace(i).header();
            if (midpoints) {
                xy[i][0] = h.getDouble(cx);
                xy[i][1] = h.getDouble(cy);
            } else {
                // Example: shot x 100 and receiver x 300 place the trace at x 200.
                xy[i][0] = 0.5 * (h.getDouble(sx) + h.getDouble(rx));
                xy[i][1] = 0.5 * (h.getDouble(sy) + h.getDouble(ry));
            }
        }
        return xy;
    }

    @Override
    public boolean needsRender(int layer) {
        return true;
    }

    @Override
    public int getPassCount(int layer) {
        return 0;
    }

    @Override
    public void prepare(DrawContext context) {
    }

    @Override
    public void paint(DrawContext context, int layer) {
        try {
            if (!enabled)
                return;
            double[][] xy = positions();
            if (xy == null)
                return;
            Graphics2D g = context.graphics;
            g.setColor(color);
            // Centres the square on the point: symbolSize 5 gives r 2, so the square spans px-2 to
            // px+2.
            int r = symbolSize / 2;
            for (double[] p : xy)
                g.fillRect(context.transform.toPixelX(p[0]) - r, context.transform.toPixelY(p[1]) - r, symbolSize,
                        symbolSize);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        try {
            if (!enabled)
                return;
            double[][] xy = positions();
            if (xy == null)
                return;
            for (double[] p : xy) {
                // Points widen the plot extent only while enabled, so the extent matches what
                // paint draws.
                xRange.expandRange(p[0]);
                yRange.expandRange(p[1]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
    }
}
