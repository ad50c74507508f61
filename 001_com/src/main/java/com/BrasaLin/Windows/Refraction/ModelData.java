/*
 * Reorients a bin grid in place from a dragged map line: it sets the inline angle and the origin,
 * then refits the grid through RefractionUtils.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionUtils;
import com.SoldeBex.Math.Grid3D_Conversion;

/**
 * The rebinning's grid edit (RebinPanel, advanced mode): a line dragged on the map sets the bin grid's inline
 * direction to its bearing and the grid's origin to where the drag started; the grid's range is then fitted to the
 * project's stations again.
 */
public class ModelData {

    /** the grid after the edit */
    public final Grid3D_Conversion grid;

    /**
     * @param grid    the bin grid to orient (changed in place)
     * @param degrees bearing of the dragged line, counter-clockwise from the x axis
     * @param x       start of the drag (world x), the new origin
     * @param y       start of the drag (world y)
     */
    public ModelData(Grid3D_Conversion grid, double degrees, double x, double y) {
        this.grid = grid;
        // Example: a bearing of 45 degrees becomes about 0.7854 radians.
        grid.inlineAngle = Math.toRadians(degrees);
        grid.setOrigin(x, y);
        // Called after the angle and origin are set, so the refit uses the new orientation.
        RefractionUtils.applyBinGrid(grid);
    }
}
