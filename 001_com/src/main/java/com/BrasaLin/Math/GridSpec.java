/*
 * Sets the inherited geometry fields directly and adds no other state.
 */
package com.BrasaLin.Math;

/** A grid given by its geometry alone: origin (centre of the first cell), cell size and number of cells. */
public class GridSpec extends Grid {

    public GridSpec(double originX, double originY, double cellWidth, double cellHeight, int columns, int rows) {
        this.originX = originX;
        this.originY = originY;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // Counts below one are raised to one, so the grid always has a cell.
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
    }
}
