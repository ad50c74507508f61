/*
 * Builds a line-binning edit from a dragged map line. The bearing, turned into radians, sets both
 * the model's line and the bin grid's inline angle, the drag start sets both origins, and the
 * grid's inline bin size becomes the model's bin size.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Math.LinearVelocityModel;
import com.BrasaLin.Refraction.RefractionUtils;
import com.SoldeBex.Math.Grid3D_Conversion;

/**
 * The rebinning's line edit for a project binned along a line by hand (RebinPanel, a {@link LinearVelocityModel}):
 * a line dragged on the map becomes the line of the 2D bins, from where the drag started in the direction of its
 * bearing, with the inline bin size of the bin grid; the bin grid is turned the same way so that map and bins agree.
 */
public class LinearVelocityGridder {

    public final LinearVelocityModel model;

    public LinearVelocityGridder(Grid3D_Conversion grid, LinearVelocityModel model, double degrees, double x, double y) {
        this.model = model;
        // Converted once and used for both the model and the grid, so the two stay in step; for
        // example, 90 degrees gives about 1.5708.
        double radians = Math.toRadians(degrees);
        model.setLine(x, y, radians);
        model.setBinSize(grid.inlineBinSize());
        grid.inlineAngle = radians;
        grid.setOrigin(x, y);
        // Runs last, after the angle and origin are set, so the refit sees the new orientation.
        RefractionUtils.applyBinGrid(grid);
    }
}
