/*
 * Round-trips SEG-Y data through the exporter and reader, and exercises the format classes around
 * them. A fixed pair of ensembles is built in memory, written with Segy_Exporter and reopened as
 * Segy. The tests then check binary and trace header words at their standard byte positions, IBM
 * float conversion and a hand-built little-endian file. They also cover Segy_Dictionary files with
 * value modifications and coordinate scalars, and the utilities that filter, shorten, compress and
 * re-time a written file. Every file lives in a JUnit temporary folder, so the tests share no
 * files.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.CompressedSeismicFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SEG-Y writing and reading through the format classes: exporter, reader, dictionary, file header, the changed
 * copies of the file utilities and the compressed trace file.
 */
class SegyFormatTest {

    /**
     * Table under which header columns are added and looked up; the exporter places FFID, CHANNEL
     * and SOURCE_X from this table at their trace header bytes, and the reader fills the same
     * names back in.
     */
    static final String G = Segy.headerTableName;

    /** two ensembles (FFID 101 and 102) of three traces, 50 samples at 2 ms; sample s of trace t = (t+1) * sin */
    static Ensemble[] ensembles() throws Exception {
        Ensemble[] result = new Ensemble[2];
        for (int e = 0; e < 2; e++) {
            Ensemble ensemble = new Ensemble();
            // Each ensemble gets its own dictionary, and addEntry returns the column index that
            // the header put calls below use.
            int ffid = ensemble.dictionary().addEntry(G, "FFID", DataType.Int);
            int channel = ensemble.dictionary().addEntry(G, "CHANNEL", DataType.Int);
            int sourceX = ensemble.dictionary().addEntry(G, "SOURCE_X", DataType.Double);
            for (int t = 0; t < 3; t++) {
                EnsembleTrace trace = ensemble.addTrace();
                trace.header().putInt(ffid, 101 + e);
                trace.header().putInt(channel, t + 1);
                // The .25 fraction needs two decimals; the first test expects 1001.25 to be stored
                // as 100125 with coordinate scalar -100.
                trace.header().putDouble(sourceX, 1000.25 + e);
                float[] samples = new float[50];
                // Sample s of trace t in ensemble e is (t+1)·sin(0.3s+e), so traces differ in
                // amplitude and ensembles in phase; for example e=1, t=2, s=0 gives 3·sin(1) ≈
                // 2.524.
                for (int s = 0; s < 50; s++)
                    samples[s] = (float) ((t + 1) * Math.sin(0.3 * s + e));
                trace.data().insertArray(samples, 50);
                trace.data().setSampleInterval(2.0f);
            }
            result[e] = ensemble;
        }
        return result;
    }

    /**
     * Writes the ensembles into a new file with 50 samples at 2 ms and one text header line, then
     * returns a new Segy reader on the finished file. The fields are set before prepareFile, and
     * ensembles are appended only after it.
     */
    static Segy write(Path path, Ensemble... ensembles) throws Exception {
        Segy_Exporter exporter = new Segy_Exporter();
        exporter.fileName = path.toString();
        exporter.sampleCount = 50;
        exporter.sampleInterval = 2.0f;
        exporter.headerLines.add("test file");
        exporter.prepareFile();
        for (Ensemble ensemble : ensembles)
            exporter.appendEnsemble(ensemble, false);
        return new Segy(path.toString());
    }

    @Test
    void exportedEnsemblesReadBackWithHeadersAndSamples(@TempDir Path dir) throws Exception {
        Ensemble[] written = ensembles();
        Segy segy = write(dir.resolve("two.sgy"), written);
        assertTrue(segy.isFileOK());
        // Two ensembles of three traces give 6 traces.
        assertEquals(6, segy.traceCount());
        assertEquals(50, segy.samplesPerTrace());
        assertEquals(2.0f, segy.sampleInterval());
        // Format code 1 is the SEG-Y code for 4-byte IBM floats; write() never sets a format, so
        // this is what the exporter writes without being told.
        assertEquals(1, segy.formatCode());
        // The single header line comes back with the card prefix C and line number 1 in front of
        // it.
        assertTrue(segy.textHeader().startsWith("C 1 test file"));

        // header byte positions of the standard: FFID bytes 9-12, channel 13-16, source x 73-76 scaled by 71-72
        byte[] header = segy.readTraceHeader(4);
        // Trace 4, counted from zero, is the second trace of the second ensemble: FFID 101+1 = 102
        // and channel 1+1 = 2. headerInt and headerShort take the 1-based byte positions of the
        // standard.
        assertEquals(102, segy.headerInt(header, 9));
        assertEquals(2, segy.headerInt(header, 13));
        // A negative scalar divides, so 100125 / 100 = 1001.25.
        assertEquals(-100, segy.headerShort(header, 71));
        assertEquals(100125, segy.headerInt(header, 73));
        // Bytes 115-116 hold the sample count and bytes 117-118 hold the interval in microseconds,
        // so 2 ms is 2000.
        assertEquals(50, segy.headerShort(header, 115));
        assertEquals(2000, segy.headerShort(header, 117));

        Ensemble read = new Ensemble();
        // Starting at trace 3 and taking 3 traces reads exactly the second ensemble.
        segy.populateEnsemble(read, 3, 3, true, true);
        int ffid = read.dictionary().getEntryIndex(G, "FFID");
        int sourceX = read.dictionary().getEntryIndex(G, "SOURCE_X");
        for (int t = 0; t < 3; t++) {
            assertEquals(102, read.trace(t).header().getInt(ffid));
            assertEquals(1001.25, read.trace(t).header().getDouble(sourceX), 1e-9);
            // Samples get a 1e-5 tolerance because hex normalisation in IBM floats can drop up to
            // three low fraction bits. SOURCE_X still comes back exact through the scalar.
            for (int s = 0; s < 50; s++)
                assertEquals(written[1].trace(t).data().get(s), read.trace(t).data().get(s), 1e-5f);
        }

        // export of what was read gives the same traces
        Segy copy = write(dir.resolve("copy.sgy"), read);
        // The copy holds a single ensemble, so its traces 0-2 line up with traces 3-5 of the first
        // file.
        Ensemble again = new Ensemble();
        copy.populateEnsemble(again, 0, 3, true, true);
        for (int t = 0; t < 3; t++) {
            // Trace headers must match byte for byte, so the exporter has to rebuild the scaled
            // coordinates and every other word from what the reader produced.
            assertArrayEquals(segy.readTraceHeader(3 + t), copy.readTraceHeader(t));
            // No tolerance here: the test expects values that already came from IBM floats to
            // survive a second IBM round trip unchanged.
            for (int s = 0; s < 50; s++)
                assertEquals(read.trace(t).data().get(s), again.trace(t).data().get(s));
        }
    }

    @Test
    void ibmFloatsBothWays() {
        // -118.625 in IBM form has sign bit 1, exponent byte 0x42 - 64 = 2 (so 16^2 = 256) and
        // fraction 0x76A000 / 2^24 ≈ 0.463379, and 0.463379 × 256 = 118.625.
        assertEquals(0xC276A000, Segy.floatToIbm(-118.625f));
        assertEquals(-118.625f, Segy.ibmToFloat(0xC276A000));
        // 1.0 is stored with exponent 0x41 (16^1) and fraction 0x100000 / 2^24 = 1/16, because IBM
        // fractions are normalised by hex digit rather than by bit.
        assertEquals(0x41100000, Segy.floatToIbm(1.0f));
        assertEquals(0.0f, Segy.ibmToFloat(0));
        // Round trips may differ by one millionth of the value, which covers the bits
        // normalisation can drop for small, large and inexact values alike.
        for (float value : new float[]{3.14159f, -2.5e-7f, 123456.0f, 0.1f})
            assertEquals(value, Segy.ibmToFloat(Segy.floatToIbm(value)), Math.abs(value) * 1e-6f);
    }

    @Test
    void littleEndianFileAndFileHeaderWords(@TempDir Path dir) throws Exception {
        // Two traces, each a 240-byte header plus four 2-byte samples, follow the 3600-byte text
        // and binary headers. Every word is written little endian, and the reader must recognise
        // that order.
        ByteBuffer file = ByteBuffer.allocate(3600 + 2 * (240 + 8)).order(ByteOrder.LITTLE_ENDIAN);
        // Entry.ByteOffset counts from the start of the binary header, which follows the 3200-byte
        // text header; the 500 µs interval reads back as 0.5 ms.
        file.putShort(3200 + Segy_FileHeader.Entry.SampleIntervalMicro.ByteOffset, (short) 500);
        file.putShort(3200 + Segy_FileHeader.Entry.SamplesPerTrace.ByteOffset, (short) 4);
        // Format code 3 means 2-byte integer samples in the standard; with 4 samples this gives
        // bytesPerTrace = 240 + 4 × 2 = 248.
        file.putShort(3200 + Segy_FileHeader.Entry.FormatCode.ByteOffset, (short) 3);
        // Trace 1 starts at 3600 + 248, and its header word at zero-based offset 8 is the FFID at
        // bytes 9-12, read back below as 77.
        file.putInt(3600 + 248 + 8, 77);
        // Samples 10s - 7 give -7, 3, 13 and 23, stored right after trace 1's 240-byte header;
        // trace 0 stays all zero.
        for (int s = 0; s < 4; s++)
            file.putShort(3600 + 248 + 240 + 2 * s, (short) (10 * s - 7));
        Segy segy = new Segy(Files.write(dir.resolve("le.sgy"), file.array()).toString());
        assertTrue(segy.isFileOK());
        assertEquals(ByteOrder.LITTLE_ENDIAN, segy.binaryHeader().byteOrder);
        assertEquals(248, segy.binaryHeader().bytesPerTrace);
        assertEquals(3, segy.binaryHeader().value(Segy_FileHeader.Entry.FormatCode));
        assertEquals(0.5f, segy.sampleInterval());
        float[] samples = new float[4];
        segy.readTrace(1, samples);
        assertArrayEquals(new float[]{-7, 3, 13, 23}, samples);
        assertEquals(77, segy.headerInt(segy.readTraceHeader(1), 9));
    }

    @Test
    void dictionaryFileAndModifications(@TempDir Path dir) throws Exception {
        // DEPTH is a short at offset 200 that becomes a double divided by 4, and CODE is an int at
        // offset 236 with 5 added. These offsets count from zero, as the ByteBuffer writes below
        // do.
        Segy_Dictionary dictionary = new Segy_Dictionary();
        dictionary.addEntry("T", "DEPTH", DataType.Short, DataType.Double, 200, Segy_Dictionary.Modification.Divide, 4);
        dictionary.addEntry("T", "CODE", DataType.Int, DataType.Int, 236, Segy_Dictionary.Modification.Add, 5);
        // setFileName is the only call that could write the file the second dictionary then reads
        // with setOpenFileName.
        String path = dir.resolve("d." + Segy_Dictionary.FILE_EXTENSION).toString();
        dictionary.setFileName(path);

        Segy_Dictionary read = new Segy_Dictionary();
        read.setOpenFileName(path);
        assertTrue(read.isFileNameValid());
        // Columns come back in the order they were added.
        assertEquals(java.util.List.of("DEPTH", "CODE"), read.columns("T"));
        // The test expects a dictionary of only these two entries not to count as valid pre-stack.
        assertFalse(read.isValidPreStack());

        ByteBuffer header = ByteBuffer.allocate(240);
        // Raw values: short 10 at offset 200 and int -1 at offset 236, big endian by ByteBuffer
        // default.
        header.putShort(200, (short) 10).putInt(236, -1);
        Ensemble ensemble = new Ensemble();
        read.prepareSeismicHeaderDictionary(ensemble.dictionary());
        EnsembleTrace trace = ensemble.addTrace();
        read.fillTraceHeader(header, 0, trace.header());
        // The modifications apply on reading: 10 / 4 = 2.5 and -1 + 5 = 4.
        assertEquals(2.5, trace.header().getDouble(ensemble.dictionary().getEntryIndex("T", "DEPTH")));
        assertEquals(4, trace.header().getInt(ensemble.dictionary().getEntryIndex("T", "CODE")));

        // testValue decodes one entry from raw bytes and a byte order without any ensemble,
        // applying the same divide.
        read.setTestData(header.array(), 0, ByteOrder.BIG_ENDIAN);
        assertEquals(2.5, read.testValue(read.getEntry("T", "DEPTH")));
        ByteBuffer back = ByteBuffer.allocate(240);
        // Writing reverses each modification (2.5 × 4 = 10 and 4 - 5 = -1), so the rebuilt header
        // equals the original bytes, zeros included.
        read.writeTraceHeader(back, 0, ensemble.dictionary(), trace.header());
        assertArrayEquals(header.array(), back.array());
    }

    @Test
    void coordinatesSharingAScalarReadBackAsWritten() throws Exception {
        Segy_Dictionary dictionary = new Segy_Dictionary();
        // SX and GX are doubles stored as ints at offsets 72 and 80 with CoordinateScalar, so
        // writing has to choose a scaling under which both come back.
        dictionary.addEntry("T", "SX", DataType.Int, DataType.Double, 72, Segy_Dictionary.Modification.CoordinateScalar, 0);
        dictionary.addEntry("T", "GX", DataType.Int, DataType.Double, 80, Segy_Dictionary.Modification.CoordinateScalar, 0);
        Ensemble ensemble = new Ensemble();
        dictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
        EnsembleTrace trace = ensemble.addTrace();
        int sx = ensemble.dictionary().getEntryIndex("T", "SX"), gx = ensemble.dictionary().getEntryIndex("T", "GX");
        trace.header().putDouble(sx, 1000);
        trace.header().putDouble(gx, 1012.5);
        ByteBuffer written = ByteBuffer.allocate(240);
        dictionary.writeTraceHeader(written, 0, ensemble.dictionary(), trace.header());
        EnsembleTrace back = ensemble.addTrace();
        dictionary.fillTraceHeader(written, 0, back.header());
        // Both must return within 1e-9, so the half unit of 1012.5 may not be rounded away when
        // the values are stored as ints.
        assertEquals(1000, back.header().getDouble(sx), 1e-9);
        assertEquals(1012.5, back.header().getDouble(gx), 1e-9);
    }

    @Test
    void fileUtilitiesFilterCutConvertAndCompress(@TempDir Path dir) throws Exception {
        // The source holds 6 traces: FFID 101 on traces 0-2 and FFID 102 on traces 3-5.
        Segy segy = write(dir.resolve("in.sgy"), ensembles());

        // 8 is the zero-based offset of FFID (bytes 9-12); keeping values from 102 to 102 leaves
        // the three traces of the second ensemble.
        segy.outputHeaderFilteredVersion(dir.resolve("ffid102.sgy").toString(), 8, 102, 102);
        Segy filtered = new Segy(dir.resolve("ffid102.sgy").toString());
        assertEquals(3, filtered.traceCount());
        // Input trace 5 becomes output trace 2, with its header copied unchanged.
        assertArrayEquals(segy.readTraceHeader(5), filtered.readTraceHeader(2));

        // Each of the 6 traces keeps only its first 20 samples, and the sample count in the file
        // becomes 20.
        segy.outputCompressedVersion(dir.resolve("short.sgy").toString(), 20);
        Segy cut = new Segy(dir.resolve("short.sgy").toString());
        assertEquals(6, cut.traceCount());
        assertEquals(20, cut.samplesPerTrace());
        float[] full = new float[50], part = new float[20];
        segy.readTrace(4, full);
        cut.readTrace(4, part);
        assertArrayEquals(java.util.Arrays.copyOf(full, 20), part);

        // The compressed file keeps the full 50 samples and all 6 traces.
        segy.outputWindowedCompression(dir.resolve("c.csf").toString(), 10);
        CompressedSeismicFile compressed = new CompressedSeismicFile();
        compressed.setFileName(dir.resolve("c.csf").toString());
        assertEquals(50, compressed.samplesPerTrace());
        assertEquals(6, compressed.traceCount());
        Ensemble ensemble = new Ensemble();
        // Headers are read from the SEG-Y file with the last flag false, then the samples are
        // filled from the compressed file starting at trace 0.
        segy.populateEnsemble(ensemble, 0, 6, true, false);
        compressed.populateEnsembleWithData(ensemble, 0);
        // Compressed samples may differ from the originals, so they are compared within a fixed
        // tolerance.
        for (int s = 0; s < 50; s++)
            assertEquals(full[s], ensemble.trace(4).data().get(s), 0.01f * 2);

        // Rewrites the open file in place to 4000 µs; reopening shows the binary header at 4.0 ms
        // and the trace header bytes 117-118 of trace 5 changed as well.
        segy.changeSampleInterval(4000);
        Segy changed = new Segy(segy.fileName());
        assertEquals(4.0f, changed.sampleInterval());
        assertEquals(4000, changed.headerShort(changed.readTraceHeader(5), 117));
    }
}
