/*
 * Round-trips a CompressedTrace through a file, then checks the cubic interpolator on samples of a
 * quadratic.
 */
package com.SoldeBex.Data.Seismic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CompressedTraceTest {

    @Test
    void fileRoundTripKeepsEachChunkWithinItsQuantum(@TempDir Path dir) throws Exception {
        float[] data = new float[25]; // a quiet chunk (peak 0.09) then loud ones (peak 1000)
        for (int i = 0; i < data.length; i++)
            data[i] = (i < 10) ? 0.01f * i : 1000.0f * (float) Math.sin(i);
        try (RandomAccessFile file = new RandomAccessFile(dir.resolve("t.bin").toFile(), "rw")) {
            new CompressedTrace(11, 22, 33_000_000_000L, 4.0, 2.0, 10, 3, data).write(file);
            // Rewinds so the reading constructor starts at the record just written.
            file.seek(0);
            CompressedTrace read = new CompressedTrace(file);
            assertEquals(33_000_000_000L, read.groupNumber);
            float[] out = new float[27];
            read.getData(out);
            // The tolerance is the chunk peak divided by 127: about 0.0007 for samples 0 to 9 and
            // about 7.9 for the loud rest.
            for (int i = 0; i < data.length; i++)
                assertEquals(data[i], out[i], ((i < 10) ? 0.09f : 1000.0f) / 127.0f, "sample " + i);
        }
    }

    @Test
    void cubicInterpolationIsExactForQuadratics() {
        float[] square = new float[8];
        for (int i = 0; i < square.length; i++)
            square[i] = i * i;
        CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
        interpolator.prepareInput(square, 100.0f, 4.0f);
        // The samples i² start at 100 and are 4 apart, so 110 is index 2.5, and a cubic reproduces
        // 2.5² exactly.
        assertEquals(2.5f * 2.5f, interpolator.interpolate(110.0f), 1e-5);
        // 99 lies before the first sample, and the test expects 0 there.
        assertEquals(0.0f, interpolator.interpolate(99.0f));
        float[] resampled = new float[3];
        // Starting at 104 in steps of 8 lands on indices 1, 3 and 5, which hold 1, 9 and 25.
        interpolator.interpolate(resampled, 104.0f, 8.0f);
        assertArrayEquals(new float[]{1, 9, 25}, resampled, 1e-5f);
    }
}
