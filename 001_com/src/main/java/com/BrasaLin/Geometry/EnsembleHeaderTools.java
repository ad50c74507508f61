/*
 * Fills one trace-table column of an ensemble, choosing the geometry computation by the column's
 * name. Offset and azimuth names go to the azimuth-and-offset routine. Midpoint and
 * inline/crossline names go to the bin-grid routine, which needs the grid given at construction.
 * Any other name is an error. The grid may be null; that fails only the bin-grid names.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Math.Grid3D_Conversion;

/**
 * Computes one trace-table header of an ensemble from the shot and receiver positions in its headers, by the
 * header's name: the offset and azimuth ({@link Tools_Ensemble#computeAzimuthAndOffset}) or the midpoint and its
 * inline/crossline bin ({@link Tools_Ensemble#computeInlineCrossline} with the project's bin grid).
 */
public class EnsembleHeaderTools {

    /** the bin grid of the midpoint headers; null when the project has none */
    protected final Grid3D_Conversion grid;

    public EnsembleHeaderTools(Grid3D_Conversion grid) {
        this.grid = grid;
    }

    /**
     * Computes the trace-table header {@code column} of every trace of the ensemble from its geometry. With
     * {@code keepExisting} an entry that the ensemble already holds is left as it is; otherwise it is computed again
     * (after the positions in the headers changed).
     *
     * @throws Exception when the name is no geometry header, the ensemble lacks the positions it needs, or a
     *                   midpoint bin is asked for without a bin grid
     */
    public void computeHeader(Ensemble ensemble, String column, boolean keepExisting) throws Exception {
        if (column == null)
            throw new Exception("No header name given");
        // This test comes before the name is checked, so with keepExisting even an unknown name
        // that the trace table already holds returns without error.
        if (keepExisting && ensemble.dictionary().containsEntry(Tools_Ensemble.traceTableName, column))
            return;
        // Names are compared without regard to case. Offset and azimuth share one call, so asking
        // for either runs the same computation.
        if (column.equalsIgnoreCase(Tools_Ensemble.offsetName) || column.equalsIgnoreCase(Tools_Ensemble.azimuthName)) {
            if (!Tools_Ensemble.computeAzimuthAndOffset(ensemble))
                throw new Exception("The ensemble has no shot and receiver positions for " + column);
            return;
        }
        // The midpoint flag only shortens the test below; the midpoint and inline/crossline names
        // all take the same path.
        boolean midpoint = column.equalsIgnoreCase(Tools_Ensemble.cmpXName)
                || column.equalsIgnoreCase(Tools_Ensemble.cmpYName);
        if (midpoint || column.equalsIgnoreCase(Tools_Ensemble.inlineName)
                || column.equalsIgnoreCase(Tools_Ensemble.crosslineName)) {
            // The grid is checked before the ensemble, so a project without a grid fails here even
            // when the ensemble has positions.
            if (grid == null)
                throw new Exception("The project has no bin grid for " + column);
            if (!Tools_Ensemble.computeInlineCrossline(ensemble, grid))
                throw new Exception("The ensemble has no receiver positions for " + column);
            return;
        }
        throw new Exception("Not a geometry header: " + column);
    }
}
