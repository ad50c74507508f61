/*
 * The constructor does the whole rebuild on the given grid in place and keeps the grid in a public
 * field. It throws before touching the grid when the session has no shot table or no receiver
 * table.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.SoldeBex.Math.Grid3D_Conversion;

/**
 * Builds the bin grid afresh from the project's stations (RebinPanel's rebuild): the inline direction along the
 * main direction of the shots and receivers, the origin at their smallest x and y (with {@code resetOrigin}; else
 * the origin stays) and the range covering them. Bin sizes stay as they are.
 */
public class GridRebuilder {

    public final Grid3D_Conversion grid;

    public GridRebuilder(Grid3D_Conversion grid, boolean resetOrigin) throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        if (session.shotTable() == null || session.receiverTable() == null)
            throw new Exception("no project is open");
        this.grid = grid;
        grid.inlineAngle = RefractionUtils.computeInlineAngle(session.shotTable(), session.receiverTable());
        // The internals are recomputed after the angle is set and before the bin sizes are read
        // for the margin, which is the larger of the inline and crossline sizes.
        grid.computeInternals(true);
        double margin = Math.max(grid.inlineBinSize(), grid.crosslineBinSize());
        if (resetOrigin)
            RefractionUtils.configureBins(grid, margin);
        else
            RefractionUtils.applyBinGrid(grid);
    }
}
