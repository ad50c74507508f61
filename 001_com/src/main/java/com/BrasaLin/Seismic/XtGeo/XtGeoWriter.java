/*
 * Streams gathers into one binary file in a fixed order: construct, call writeHeader once with the
 * gather count, call writeEnsemble at most that many times, then close. declared and written
 * enforce the first two rules. The sample count fixed at construction sets every trace's length in
 * the file.
 */
package com.BrasaLin.Seismic.XtGeo;

import com.SoldeBex.Ensemble.Ensemble;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes gathers to a binary exchange file for outside geomodelling tools: a header (magic, two names, number of
 * gathers, samples per trace), then per gather its key, x, y (-9999 when unknown), trace count, sample interval (ms)
 * and the samples trace by trace, every trace cut or padded with zeros to the file's sample count. Big-endian, as
 * {@link DataOutputStream} writes.
 */
public class XtGeoWriter {

    public static final int MAGIC = 0x58544731; // "XTG1"

    protected final DataOutputStream out;
    protected final int sampleCount;
    /**
     * Stays -1 until writeHeader runs; writeEnsemble refuses to write before that.
     */
    protected int declared = -1;
    protected int written = 0;

    public XtGeoWriter(String fileName, int sampleCount) throws IOException {
        this.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
        this.sampleCount = sampleCount;
    }

    /** @param count number of gathers that will follow */
    public void writeHeader(String name, String units, int count) throws IOException {
        out.writeInt(MAGIC);
        // writeUTF puts the length in two bytes ahead of each name; a null name is written as
        // empty.
        out.writeUTF(name == null ? "" : name);
        out.writeUTF(units == null ? "" : units);
        out.writeInt(count);
        out.writeInt(sampleCount);
        declared = count;
    }

    public void writeEnsemble(Ensemble ensemble, int key, double x, double y) throws IOException {
        if (declared < 0)
            throw new IOException("XtGeoWriter: header not written");
        if (written >= declared)
            throw new IOException("XtGeoWriter: more gathers than the " + declared + " declared");
        out.writeInt(key);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeInt(ensemble.traceCount());
        // The interval comes from the first trace only; a gather without traces writes 0.
        out.writeFloat(ensemble.traceCount() > 0 ? ensemble.trace(0).data().getSampleInterval() : 0f);
        for (int t = 0; t < ensemble.traceCount(); t++) {
            com.SoldeBex.Data.FloatArrayWrapper data = ensemble.trace(t).data();
            for (int i = 0; i < sampleCount; i++)
                out.writeFloat(i < data.length() ? data.get(i) : 0f);
        }
        written++;
    }

    /** closes the file */
    public void close() throws IOException {
        // Closing flushes the buffered bytes to the file; without it the end of the file can be
        // lost.
        out.close();
    }
}
