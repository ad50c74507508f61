/*
 * Checks ArrayRenormalization's level measures and gain routines on small arrays whose results can
 * be worked out by hand. rms, applyAGC and applyPrePost change the array passed in, so the
 * assertions read that array afterwards.
 */
package com.SoldeBex.Data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ArrayRenormalizationTest {

    @Test
    void levelsAndGains() {
        ArrayRenormalization r = new ArrayRenormalization();
        float[] a = {3, -3, 3, -3};
        // rms returns 3 and, as the next assertion shows, also scales the array in place to unit
        // level: 3 / 3 = 1.
        assertEquals(3.0f, r.rms(a), 1e-6);
        assertArrayEquals(new float[]{1, -1, 1, -1}, a, 1e-6f);

        // noise: RMS of the first 2 samples relative to the peak of the whole trace
        assertEquals(0.1f, r.computeNoiseLevel(new float[]{1, -1, 0, 10, -5}, 2), 1e-6);

        float[] b = {2, -2, 2, -2, 2, -2};
        // Every window of a ±2 trace has level 2, so each sample divided by 2 becomes ±1.
        r.applyAGC(b, 0.0f, 3, ArrayRenormalization.AgcMethod.Bottom);
        assertArrayEquals(new float[]{1, -1, 1, -1, 1, -1}, b, 1e-6f);
        float[] c = {1, -4, 4, -4, 1};
        r.applyAGC(c, 50.0f, 3, ArrayRenormalization.AgcMethod.Center); // median |x| of each 3 sample window
        assertArrayEquals(new float[]{1, -1, 1, -1, 1}, c, 1e-6f);

        // pre window of 2, ends held; levels below half the largest level are raised to it
        float[] d = {1, 1, 1, 1, 100, 100, 100, 100};
        r.applyPrePost(d, 0.5f, 2, true, false);
        // The largest level is 100, from the all-100 windows, and half of it is 50. The quiet
        // start is raised to 50, so 1 / 50 = 0.02.
        assertEquals(0.02f, d[0], 1e-6);
        // The pre window ending at index 4 holds 1 and 100. Its level is sqrt((1 + 10000) / 2) =
        // sqrt(5000.5), which divides the 100.
        assertEquals(100.0f / (float) Math.sqrt(5000.5), d[4], 1e-5);
        // The last window holds only 100s, so 100 / 100 = 1.
        assertEquals(1.0f, d[7], 1e-6);
    }
}
