/*
 * Keeps picked travel-time branches as a layered profile. update prunes the branches to strictly
 * increasing velocities, refresh turns them into layer thicknesses, and valueAt looks up a depth
 * using both. Call update and then refresh before valueAt, because valueAt pairs the k-th
 * thickness with the k-th branch in list order.
 */
package com.BrasaLin.Refraction.Tomography.InteractiveModel;

import java.util.ArrayList;

import com.BrasaLin.Refraction.GLI.GliModel;

/**
 * A layered velocity profile made of travel-time branches picked on a time-offset display (the interactive
 * tomography window): as a plot layer it draws its branches like a GLI model (reduced by the shift velocity when
 * switched on). {@link #update()} keeps the branches that make a layered model (velocity growing with depth),
 * {@link #refresh()} works out the layer thicknesses from the intercepts.
 */
public class InteractiveProfileLayer extends GliModel {

    /** thicknesses of the layers above the last, from the last {@link #refresh()} */
    protected double[] layerThickness = new double[0];

    /** sorts the branches by velocity and drops those that are not faster than the branch above them */
    public void update() {
        ArrayList<Branch> list = getBranches();
        list.sort((a, b) -> Double.compare(a.velocity, b.velocity));
        // Walking from the end means a removal never shifts an index not yet visited, and of equal
        // velocities the first is kept. For example, 500, 800, 800, 1500 becomes 500, 800, 1500.
        for (int k = list.size() - 1; k > 0; k--)
            if (list.get(k).velocity <= list.get(k - 1).velocity)
                list.remove(k);
    }

    /** works out the layer thicknesses from the branches' intercepts */
    public void refresh() {
        layerThickness = thicknesses();
    }

    /** the velocity at a depth below the surface (0 without branches) */
    public double valueAt(double depth) {
        ArrayList<Branch> list = getBranches();
        if (list.isEmpty())
            return 0.0;
        double top = 0.0;
        // Layer k ends at the sum of the thicknesses up to k, and a depth exactly on a boundary
        // falls into the lower layer. With thicknesses 5 and 12 and velocities 500, 1200 and 2500,
        // depth 3 gives 500, depth 10 gives 1200 and depth 20 gives 2500. Before the first refresh
        // the array is empty, so every depth gets the last velocity.
        for (int k = 0; k < layerThickness.length && k < list.size() - 1; k++) {
            top += layerThickness[k];
            if (depth < top)
                return list.get(k).velocity;
        }
        return list.get(list.size() - 1).velocity;
    }
}
