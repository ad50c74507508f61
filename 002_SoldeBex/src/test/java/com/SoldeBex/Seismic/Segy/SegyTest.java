/*
 * Builds a small big-endian SEG-Y file by hand, with three traces of four IBM float samples, and
 * checks that Segy reads back its headers, its samples and an ensemble chosen by trace indices.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Ensemble.Ensemble;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SegyTest {

    @Test
    void readsIbmTracesAndScaledHeaders(@TempDir Path dir) throws Exception {
        // three traces of four IBM float samples at 2 ms; channel = trace + 1, source x 12345 with scalar -10
        float[][] samples = {{1.5f, -0.25f, 100f, 0f}, {2f, 3f, -4f, 0.125f}, {-1f, 0.5f, 8f, -118.625f}};
        // Each trace is a 240-byte header plus 4 × 4 = 16 sample bytes, 256 in all, after the 3600
        // bytes of text and binary headers.
        ByteBuffer file = ByteBuffer.allocate(3600 + 3 * 256);
        // Zero-based 3216, 3220 and 3224 are the binary header words for the interval in µs (2000
        // = 2 ms), the samples per trace (4) and the format code (1, IBM float).
        file.putShort(3216, (short) 2000).putShort(3220, (short) 4).putShort(3224, (short) 1);
        for (int t = 0; t < 3; t++) {
            int start = 3600 + t * 256;
            // Zero-based offsets 12, 70 and 72 are the 1-based trace header bytes 13, 71 and 73
            // read below: channel, coordinate scalar and source x.
            file.putInt(start + 12, t + 1).putShort(start + 70, (short) -10).putInt(start + 72, 12345);
            for (int s = 0; s < 4; s++)
                file.putInt(start + 240 + 4 * s, Segy.floatToIbm(samples[t][s]));
        }
        Path path = Files.write(dir.resolve("test.sgy"), file.array());
        assertEquals(0xC276A000, Segy.floatToIbm(-118.625f)); // IBM single precision example

        Segy segy = new Segy(path.toString());
        assertTrue(segy.isFileOK());
        assertEquals(3, segy.traceCount());
        assertEquals(2.0f, segy.sampleInterval());
        float[] read = new float[4];
        segy.readTrace(2, read);
        // Exact equality holds because every sample is a short binary fraction that the IBM format
        // keeps without loss.
        assertArrayEquals(samples[2], read);
        assertEquals(2, segy.headerInt(segy.readTraceHeader(1), 13));
        // Only traces 0-2 exist, so index 3 must throw.
        assertThrows(Exception.class, () -> segy.readTrace(3, read));

        Ensemble ensemble = new Ensemble();
        // Indices 2 and 0 are read in the given order, and 99, past the last trace, is left out,
        // giving 2 traces.
        segy.populateEnsemble(ensemble, new long[]{2, 0, 99}, 3, true, true);
        assertEquals(2, ensemble.traceCount());
        int channel = ensemble.dictionary().getEntryIndex(Segy.headerTableName, "CHANNEL");
        int sourceX = ensemble.dictionary().getEntryIndex(Segy.headerTableName, "SOURCE_X");
        assertEquals(3, ensemble.trace(0).header().getInt(channel));
        // Scalar -10 divides: 12345 / 10 = 1234.5.
        assertEquals(1234.5, ensemble.trace(1).header().getDouble(sourceX), 1e-9);
        assertEquals(1.5f, ensemble.trace(1).data().get(0));
    }
}
