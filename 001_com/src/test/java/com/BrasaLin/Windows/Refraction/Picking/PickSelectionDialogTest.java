/*
 * Builds a three-row shot table in memory and checks PickSelectionDialog.findRow for each key
 * mode, including misses that return -1 and the nearest switch for coordinates.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Picks are selected by key: the station of the shot table that the key names. */
class PickSelectionDialogTest {

    static Table_Memory shots() throws Exception {
        Table_Memory t = new Table_Memory("shots");
        int st = t.column_append("station", DataType.Int);
        int x = t.column_append("x", DataType.Double);
        int y = t.column_append("y", DataType.Double);
        int ffid = t.column_append("ffid", DataType.Int);
        int line = t.column_append("line", DataType.Int);
        int point = t.column_append("point", DataType.Int);
        t.row_countset(3);
        for (int r = 0; r < 3; r++) {
            t.putDouble(r, st, 1000 * (r + 1) + 5);
            t.putDouble(r, x, 100.0 * r);
            t.putDouble(r, y, 50.0);
            t.putDouble(r, ffid, 7 + r);
            t.putDouble(r, line, r + 1);
            t.putDouble(r, point, 5);
        }
        return t;
    }

    @Test
    void keysFindTheirStation() throws Exception {
        Table_Memory t = shots();
        assertEquals(1, PickSelectionDialog.findRow(t, PickSelectionDialog.Mode.FFID, new double[]{8}, false));
        assertEquals(2, PickSelectionDialog.findRow(t, PickSelectionDialog.Mode.LinePoint, new double[]{3, 5}, false));
        assertEquals(0, PickSelectionDialog.findRow(t, PickSelectionDialog.Mode.CombinedLinePoint, new double[]{1005}, false));
        assertEquals(2, PickSelectionDialog.findRow(t, PickSelectionDialog.Mode.FFIDPointNumber, new double[]{9, 5}, false));
        // coordinates: the nearest station, or none without an exact match when nearest is off
        assertEquals(1, PickSelectionDialog.findRow(t, PickSelectionDialog.Mode.Coords, new double[]{120, 40}, true));
        assertEquals(-1, PickSelectionDialog.findRow(t, PickSelectionDialog.Mode.Coords, new double[]{120, 40}, false));
        assertEquals(-1, PickSelectionDialog.findRow(t, PickSelectionDialog.Mode.FFID, new double[]{99}, false));
    }
}
