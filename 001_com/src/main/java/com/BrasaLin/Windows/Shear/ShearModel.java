/*
 * apply and export follow the same steps: read one block of traces from each file, run a copy of
 * each block through the sequence, then rotate the two horizontals into radial and transverse.
 * apply shows one block in the view's four plots. export loops over the whole files in blocks of
 * exportBlockSize and appends each rotated block to two exporters. All these methods require valid
 * to be true, and the caller must set it, since nothing in this class does. Both paths leave the
 * traces last read in the shared input ensembles.
 */
package com.BrasaLin.Windows.Shear;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;

import javax.swing.JProgressBar;

/**
 * The data of the shear (three-component) window: three SEG-Y files with the same number of traces, one per
 * component — the vertical component (first file) and two horizontal components (second and third file) — and an
 * optional header dictionary file that says which trace header words are read.
 * <p>
 * Each component's traces pass through the interactive sequence; then the two horizontal components are turned
 * into an orthogonal pair and projected onto the direction {@link #firstAngleRad} (radial component) and the
 * direction 90 degrees further (transverse component). {@link #secondAngleRad} is the angle between the two
 * horizontal sensors (nominally 90 degrees): a pair that is not at right angles is made orthogonal first.
 */
public class ShearModel {

    /** one component's SEG-Y file */
    public static class ComponentFile extends Segy {
        /**
         * Opens the file and reads its headers.
         *
         * @param strict when true, a file whose trace part is not a whole number of traces counts as not readable
         *               (otherwise a short last trace is ignored)
         */
        public void setFileName(String fileName, boolean strict) {
            // Opens the file through the inherited call first, so the strict check can use fileOK,
            // fileByteCount and dataStart. For example, a trace part of 3 x 4000 + 100 bytes
            // leaves a remainder of 100, and the file is marked not OK.
            setFileName(fileName);
            if (strict && this.fileOK && bytesPerTrace() > 0
                    && (this.fileByteCount - this.dataStart) % bytesPerTrace() != 0)
                this.fileOK = false;
        }
    }

    /** the traces of one component that are on display */
    public static class ComponentInput {
        /**
         * Overwritten by every read, including the reads done during export.
         */
        public final Ensemble traces = new Ensemble();
    }

    /** the interactive sequence applied to each component */
    public EnsembleWorker_Sequence sequence = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Interactive);
    public final ComponentFile firstFile = new ComponentFile(), secondFile = new ComponentFile(), thirdFile = new ComponentFile();
    /** the header dictionary file (optional) */
    public final Segy_Dictionary openFile = new Segy_Dictionary();
    public final ComponentInput firstInputs = new ComponentInput(), secondInputs = new ComponentInput(),
            thirdInputs = new ComponentInput();
    /** true when the three files are readable and hold the same number of traces */
    public boolean valid;
    /** direction of the radial component, measured from the first horizontal sensor (radians) */
    public double firstAngleRad = 0.0;
    /** angle between the first and the second horizontal sensor (radians) */
    public double secondAngleRad = 0.5 * Math.PI;
    /** the file name the rotated components are exported to (see {@link #export}) */
    public String exportPath = "";
    /** traces read at a time by {@link #export} */
    public int exportBlockSize = 500;

    /** the radial and transverse gathers computed by the last {@link #apply} */
    public final Ensemble radial = new Ensemble(), transverse = new Ensemble();

    /**
     * Reads traceCount traces of each component from the (1-based) trace traceIndex on, runs them through the
     * sequence, rotates the horizontals and shows vertical, radial, transverse and the first horizontal component
     * (as read, for comparison) in the four plots of the view.
     */
    public void apply(EnsembleGraphView view, int traceIndex, int traceCount) {
        try {
            if (!valid)
                return;
            // Turns the 1-based index into a 0-based one; 1, 0 or a negative index all start at
            // the first trace.
            int first = Math.max(0, traceIndex - 1);
            read(first, traceCount, firstInputs.traces, secondInputs.traces, thirdInputs.traces);
            Ensemble vertical = process(firstInputs.traces);
            Ensemble h1 = process(secondInputs.traces);
            Ensemble h2 = process(thirdInputs.traces);
            rotate(h1, h2, radial, transverse);
            view.setEnsemble(0, vertical);
            view.setEnsemble(1, radial);
            view.setEnsemble(2, transverse);
            view.setEnsemble(3, h1);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** reads the traces first .. first+count-1 of the three files into the three ensembles */
    protected void read(int first, int count, Ensemble a, Ensemble b, Ensemble c) throws Exception {
        ComponentFile[] files = { firstFile, secondFile, thirdFile };
        Ensemble[] targets = { a, b, c };
        for (int i = 0; i < 3; i++) {
            // Each target is emptied before reading, so its contents are exactly the block just
            // read.
            targets[i].clearTraces(true);
            // When a dictionary file is set, it is given to every file before each read, so all
            // three components use the same header words.
            if (openFile.isFileNameValid())
                files[i].setSegyDictionary(openFile);
            // The count is cut to the traces that remain. For example, a file of 1200 traces read
            // from 1000 with count 500 gives 200, and a start past the end gives 0.
            int n = (int) Math.max(0, Math.min(count, files[i].traceCount() - first));
            files[i].populateEnsemble(targets[i], first, n, true, true);
        }
    }

    /** a copy of the gather after the interactive sequence (the gather itself is left as read) */
    protected Ensemble process(Ensemble input) throws Exception {
        // Working on a clone leaves the raw block in the input ensembles untouched; an empty or
        // missing sequence returns the clone unchanged.
        Ensemble copy = input.clone();
        if (sequence == null || sequence.size() == 0)
            return copy;
        return sequence.work(copy);
    }

    /**
     * The radial and transverse components of two horizontal gathers (trace by trace, sample by sample): the
     * second sensor's part along the first is removed when the sensors are not at right angles, then the
     * orthogonal pair is turned by {@link #firstAngleRad}. The outputs take the headers of the first gather.
     */
    public void rotate(Ensemble h1, Ensemble h2, Ensemble radialOut, Ensemble transverseOut) throws Exception {
        radialOut.clearTraces(true);
        transverseOut.clearTraces(true);
        // Copying the first gather gives both outputs its traces and headers; their samples are
        // then replaced trace by trace below.
        h1.copyToOtherEnsemble(radialOut);
        h1.copyToOtherEnsemble(transverseOut);
        // Only as many trace pairs as the shorter gather holds are rotated, and within each pair
        // only the shorter trace's samples.
        int traces = Math.min(h1.traceCount(), h2.traceCount());
        double sinBeta = Math.sin(secondAngleRad), cosBeta = Math.cos(secondAngleRad);
        // Only when the sine is close to zero, meaning nearly parallel sensors, does the second
        // sensor's reading get used as is instead of being divided by about zero.
        boolean skew = Math.abs(sinBeta) > 1e-6;
        double cosA = Math.cos(firstAngleRad), sinA = Math.sin(firstAngleRad);
        for (int t = 0; t < traces; t++) {
            FloatArrayWrapper a = h1.trace(t).data();
            FloatArrayWrapper b = h2.trace(t).data();
            int n = Math.min(a.length(), b.length());
            float[] r = new float[n], tr = new float[n];
            for (int s = 0; s < n; s++) {
                double north = a.get(s);
                // Removes the part of the second sensor that lies along the first and rescales
                // what is left. For example, with a 60 degree angle (cos 0.5, sin about 0.866),
                // north 1 and reading 0.5 give east 0.
                double east = skew ? (b.get(s) - north * cosBeta) / sinBeta : b.get(s);
                // A standard rotation by firstAngleRad. For example, at 90 degrees, north 1 and
                // east 0 give radial 0 and transverse -1; at 0 degrees radial equals north and
                // transverse equals east.
                r[s] = (float) (north * cosA + east * sinA);
                tr[s] = (float) (-north * sinA + east * cosA);
            }
            putSamples(radialOut.trace(t), r, a);
            putSamples(transverseOut.trace(t), tr, a);
        }
        // Trims both outputs to the number of rotated pairs when the first gather has more traces
        // than the second.
        while (radialOut.traceCount() > traces) {
            radialOut.removeTrace(radialOut.traceCount() - 1);
            transverseOut.removeTrace(transverseOut.traceCount() - 1);
        }
    }

    protected static void putSamples(EnsembleTrace trace, float[] samples, FloatArrayWrapper like) {
        FloatArrayWrapper data = trace.data();
        // The trace takes the new length, along with the timing of the first horizontal trace it
        // came from.
        data.insertArray(samples, samples.length);
        data.setSampleInterval(like.getSampleInterval());
        data.setFirstSampleCoord(like.getFirstSampleCoord_Initial());
    }

    /** the files the export writes: the export path without a ".sgy" ending, with "_radial.sgy" / "_transverse.sgy" */
    public String[] exportFiles() {
        String base = exportPath == null ? "" : exportPath.trim();
        // The ending is matched ignoring case but cut at the last dot, so "out/line.SEGY" gives
        // "out/line_radial.sgy"; any other ending is kept and the suffix added after it.
        if (base.toLowerCase().endsWith(".sgy") || base.toLowerCase().endsWith(".segy"))
            base = base.substring(0, base.lastIndexOf('.'));
        return new String[] { base + "_radial.sgy", base + "_transverse.sgy" };
    }

    /**
     * Runs every trace of the files through the sequence and the rotation and writes the radial and the transverse
     * component to two SEG-Y files (see {@link #exportFiles()}); the progress bar follows the traces done.
     */
    public void export(JProgressBar progress) throws Exception {
        if (!valid)
            throw new Exception("The three component files are not ready for export");
        if (exportPath == null || exportPath.trim().isEmpty())
            throw new Exception("No export file given");
        String[] names = exportFiles();
        Segy_Exporter radialOut = new Segy_Exporter(), transverseOut = new Segy_Exporter();
        radialOut.fileName = names[0];
        transverseOut.fileName = names[1];
        // The output sample count and interval come from the second file, the first horizontal
        // sensor.
        radialOut.sampleCount = transverseOut.sampleCount = secondFile.samplesPerTrace();
        radialOut.sampleInterval = transverseOut.sampleInterval = secondFile.sampleInterval();
        if (openFile.isFileNameValid())
            radialOut.headerDictionary = transverseOut.headerDictionary = openFile;
        radialOut.prepareFile();
        transverseOut.prepareFile();
        // Exports as many traces as the shorter horizontal file holds; the progress maximum is
        // capped at the largest int.
        long total = Math.min(secondFile.traceCount(), thirdFile.traceCount());
        if (progress != null) {
            progress.setMinimum(0);
            progress.setMaximum((int) Math.min(Integer.MAX_VALUE, total));
        }
        Ensemble a = new Ensemble(), b = new Ensemble(), c = new Ensemble();
        Ensemble r = new Ensemble(), t = new Ensemble();
        // Works in blocks so that only exportBlockSize traces per component are held in memory at
        // a time. For example, 1200 traces in blocks of 500 are read at 0, 500 and 1000, with
        // counts 500, 500 and 200.
        for (long first = 0; first < total; first += exportBlockSize) {
            int count = (int) Math.min(exportBlockSize, total - first);
            read((int) first, count, a, b, c);
            // Only the two horizontal blocks are processed and written; the vertical block is read
            // but not exported.
            rotate(process(b), process(c), r, t);
            radialOut.appendEnsemble(r);
            transverseOut.appendEnsemble(t);
            if (progress != null)
                progress.setValue((int) (first + count));
        }
    }
}
