/*
 * Checks three rules under the delay-time jobs. The first is DelayTimeList: windows, lookup by
 * absolute offset, file round trips and validity checks. The second is the DelayCurve delay
 * formula for a stack of layers. The third is the time-term solve in
 * DelayTimeCalculator.solveLayer, which splits each pick into a shot term, a receiver term and
 * offset over velocity.
 */
package com.BrasaLin.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the delay-time jobs: refractor windows, the layered delay formula, the time-term solution. */
class DelayTimeRulesTest {

    @Test
    void offsetWindowsIndexPicksAndMustFollowOneAnother(@TempDir Path dir) {
        DelayTimeList list = new DelayTimeList();
        // The two windows touch at 100, and layers are numbered from 1 in the same way getLayer
        // numbers them.
        list.addLayer(0, 100, 800);
        list.addLayer(100, 300, 2500);
        assertTrue(list.isConsistent());
        // The offset -150 counts as 150, which falls in 100 to 300, so the answer is layer 2.
        assertEquals(2, list.indexOf(0, 0, -150), "the absolute offset counts");
        assertEquals(1, list.indexOf(0, 0, 99.9));
        // An offset of 300 equals the last upper bound, which is exclusive, so it gets 0.
        assertEquals(0, list.indexOf(0, 0, 300), "beyond the last window");

        String file = dir.resolve("layers.txt").toString();
        // The list makes a round trip through saveAs/open and another through
        // exportFile/importFile. Layer 2's velocity and maxOffset come back the same.
        list.saveAs(file);
        DelayTimeList copy = new DelayTimeList();
        copy.open(file);
        assertEquals(2, copy.getLayerCount());
        assertEquals(2500, copy.getLayer(2).velocity);
        String table = dir.resolve("layers.csv").toString();
        list.exportFile(table);
        copy.importFile(table);
        assertEquals(300, copy.getLayer(2).maxOffset);

        // The layer changed through getLayer(2) is checked as entry 1. A window from 50 to 300 is
        // valid by itself, but it overlaps the first window, which ends at 100, so the list as a
        // whole is not consistent.
        list.getLayer(2).minOffset = 50; // overlaps the first window
        assertTrue(list.isEntryValid(1));
        assertFalse(list.isConsistent());
        // A negative minimum offset makes the entry itself invalid.
        list.getLayer(2).minOffset = -1;
        assertFalse(list.isEntryValid(1));
    }

    @Test
    void delayTimeOfALayeredModel() {
        // The velocity arrays hold one more value than layerCount. The value at index n is the
        // refractor under layer n. delayTime(n) returns 1000 × the sum over the layers above of
        // thickness × sqrt(1/v_i² − 1/v_n²), in ms.
        DelayCurve curve = new DelayCurve();
        curve.layerCount = 2;
        curve.layerVelocities[0] = 600;
        curve.layerVelocities[1] = 1500;
        curve.layerVelocities[2] = 3000;
        curve.layerThicknesses[0] = 10;
        curve.layerThicknesses[1] = 40;
        double first = 1000 * 10 * Math.sqrt(1 / 600.0 / 600.0 - 1 / 1500.0 / 1500.0);
        // For the first refractor: 10 × sqrt(1/600² − 1/1500²) × 1000 ≈ 10 × 1.528e-3 × 1000 ≈
        // 15.28 ms.
        assertEquals(first, curve.delayTime(1), 1e-9);
        double second = 1000 * (10 * Math.sqrt(1 / 600.0 / 600.0 - 1 / 3000.0 / 3000.0)
                + 40 * Math.sqrt(1 / 1500.0 / 1500.0 - 1 / 3000.0 / 3000.0));
        // For the second refractor: (10 × 1.633e-3 + 40 × 5.774e-4) × 1000 ≈ 16.33 + 23.09 ≈ 39.42
        // ms.
        assertEquals(second, curve.delayTime(2), 1e-9);
    }

    @Test
    void timeTermSolutionPredictsThePicksAndWithholdsThinStations() {
        // shots and receivers on separate stations: the split of a constant between them is not determined, but
        // the predicted times and the velocity are
        ArrayList<double[]> picks = new ArrayList<>();
        // Shots are at x = 200 + 100 × (shot − 100) and receivers at x = 25 × receiver. Each pick
        // is {shot, receiver, offset, time in ms}. The time is built as shot term 5 + shot%3, plus
        // receiver term 2 + receiver%4, plus offset/3.2. Picks closer than 150 m are skipped.
        for (int shot = 100; shot <= 104; shot++)
            for (int receiver = 1; receiver <= 40; receiver++) {
                double offset = Math.abs(25.0 * receiver - (200 + 100 * (shot - 100)));
                if (offset >= 150)
                    picks.add(new double[] { shot, receiver, offset, 5 + shot % 3 + 2 + receiver % 4 + 1000 * offset / 3200 });
            }
        picks.add(new double[] { 200, 1, 500, 99 }); // station 200 has one pick only
        // The last argument sets how many picks a station needs before it gets a delay.
        DelayTimeCalculator.Layer layer = DelayTimeCalculator.solveLayer(1, picks, 2);
        assertEquals(3200, layer.velocity, 0.5);
        // For shot 103 and receiver 3: (5 + 103%3) + (2 + 3%4) + 500 × 1000/3200 = 6 + 5 + 156.25
        // = 167.25 ms. This value holds however the constant is split between the shot and
        // receiver terms.
        assertEquals(5 + 1 + 2 + 3 + 1000 * 500.0 / 3200, layer.predict(103, 3, 500), 0.01);
        assertFalse(layer.delays.containsKey(200), "fewer picks than asked for");
        // Station 200 is still counted, with its single pick, even though it gets no delay.
        assertEquals(1, (int) layer.counts.get(200));
    }
}
