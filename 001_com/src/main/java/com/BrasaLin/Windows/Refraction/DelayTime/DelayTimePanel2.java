/*
 * Fills the inherited table with one read-only row per refractor, from 1 to layerCount. Each row
 * gives the names of that refractor's delay-time columns as Pecos builds them, from velocity to
 * anisotropy magnitude.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.BrasaLin.Windows.Shared.TableWidget;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;

import javax.swing.table.DefaultTableModel;

/**
 * Help tab: the table columns that delay-time statics read and write for each refractor (velocity, delay time,
 * elevation, its error and pick count, and the anisotropy terms), so that a user can find them in the project
 * tables and in SQL queries.
 */
public class DelayTimePanel2 extends TableWidget {

    /** Refractors listed. */
    protected static final int layerCount = 4;

    public DelayTimePanel2() {
        try {
            DefaultTableModel model = new DefaultTableModel(new Object[] { "Refractor", "Velocity", "Delay time",
                    "Elevation", "Error", "Pick count", "Anisotropy azimuth", "Anisotropy magnitude" }, 0) {
                // Returning false for every cell stops a user from editing the listed names.
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            // Refractor numbers start at 1, so a layerCount of 4 gives rows 1 to 4 with matching
            // column suffixes.
            for (int layer = 1; layer <= layerCount; layer++) {
                model.addRow(new Object[] { layer, Pecos.getColNameVel(layer), Pecos.getColNameDT(layer),
                        Pecos.getColNameElev(layer), Pecos.getColNameError(layer), Pecos.getColNameCount(layer),
                        Pecos.getColNameDtAnisAz(layer), Pecos.getColNameDtAnisMag(layer) });
            }
            table.setModel(model);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
