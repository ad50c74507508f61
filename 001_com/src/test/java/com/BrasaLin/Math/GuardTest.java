package com.BrasaLin.Math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Math.Grid3D_Conversion;

import org.junit.jupiter.api.Test;

/** The value layer on a bin grid: gridding of scattered points, gap filling, bilinear reading, smoothing. */
class GuardTest {

    /** a 21 × 11 bin grid of 25 m bins from (1000, 2000), rotated by 30° */
    static Grid3D_Conversion bins() {
        Grid3D_Conversion grid = new Grid3D_Conversion();
        grid.setBinSize(25, 25);
        grid.setInlineAngle(Math.toRadians(30));
        grid.setOrigin(1000, 2000);
        for (int i = 0; i <= 20; i++)
            for (int j = 0; j <= 10; j++)
                grid.addToRangeFinder(grid.getWorldX(i, j), grid.getWorldY(i, j));
        return grid;
    }

    static double plane(double x, double y) {
        return 0.02 * x - 0.01 * y + 7;
    }

    @Test
    void aPlaneSampledInEveryBinIsReadBackBetweenTheBins() {
        Grid3D_Conversion grid = bins();
        Guard guard = new Guard(grid);
        assertEquals(21, guard.getValues().length);
        assertEquals(11, guard.getValues()[0].length);
        for (int i = 0; i <= 20; i++)
            for (int j = 0; j <= 10; j++) {
                double x = grid.getWorldX(i, j), y = grid.getWorldY(i, j);
                guard.addPoint(x, y, (float) plane(x, y), 1.0f);
            }
        // half way between bin centres the bilinear reading of a plane is the plane
        double x = grid.getWorldX(7.5, 3.25), y = grid.getWorldY(7.5, 3.25);
        assertEquals(plane(x, y), guard.interpolate(x, y), 1e-3);
        // outside the grid the edge value is kept
        double xe = grid.getWorldX(20, 10), ye = grid.getWorldY(20, 10);
        assertEquals(plane(xe, ye), guard.interpolate(grid.getWorldX(26, 14), grid.getWorldY(26, 14)), 1e-3);
    }

    @Test
    void pointsThatAllFallInOneBinMakeAOneBinLayer() {
        Grid3D_Conversion grid = new Grid3D_Conversion();
        grid.setBinSize(25, 25);
        grid.setOrigin(1000, 2000);
        grid.addToRangeFinder(1005, 2005);
        grid.addToRangeFinder(1010, 2012);
        Guard guard = new Guard(grid);
        assertEquals(1, guard.getValues().length);
        assertEquals(1, guard.getValues()[0].length);
        // the loops over a layer's bins (travel-time fill, delay-time gridding) visit its one bin
        assertEquals(1, guard.numInline());
        assertEquals(1, guard.numCrossline());
    }

    @Test
    void emptyBinsAreFilledFromTheirNeighboursAndWeightsAverageWithinABin() {
        Grid3D_Conversion grid = bins();
        Guard guard = new Guard(grid);
        guard.clear();
        guard.prepare();
        // two values in the same bin: weighted mean
        guard.addPoint(grid.getWorldX(2, 2), grid.getWorldY(2, 2), 10f, 1f);
        guard.addPoint(grid.getWorldX(2, 2) + 3, grid.getWorldY(2, 2) - 2, 40f, 2f);
        // a second bin far away
        guard.addPoint(grid.getWorldX(18, 8), grid.getWorldY(18, 8), 90f, 1f);
        assertEquals(30f, guard.interpolate(grid.getWorldX(2, 2), grid.getWorldY(2, 2)), 1e-4);
        assertEquals(90f, guard.interpolate(grid.getWorldX(18, 8), grid.getWorldY(18, 8)), 1e-4);
        float middle = guard.interpolate(grid.getWorldX(10, 5), grid.getWorldY(10, 5));
        assertTrue(middle > 30f && middle < 90f, "a bin without points lies between its known neighbours: " + middle);
        for (float[] row : guard.getValues())
            for (float value : row)
                assertTrue(value >= 30f && value <= 90f);

        // smoothing pulls the two peaks together; clearing forgets the points
        guard.setSmoothing(20);
        assertTrue(guard.interpolate(grid.getWorldX(18, 8), grid.getWorldY(18, 8)) < 90f);
        guard.clear();
        assertEquals(0f, guard.interpolate(grid.getWorldX(18, 8), grid.getWorldY(18, 8)));
    }

    @Test
    void binIndicesOfAWorldPositionAddressTheValues() {
        Grid3D_Conversion grid = bins();
        Guard guard = new Guard(grid);
        guard.setWorldLocation(grid.getWorldX(4, 9), grid.getWorldY(4, 9));
        guard.getValues()[guard.inlineBinIndex][guard.crosslineBinIndex] += 1;
        assertEquals(1f, guard.getValues()[4][9]);
        assertEquals(0, Guard.abortFlag());
        assertTrue(Guard.activeFlag() != 0);
    }
}
