/*
 * Tests ShearModel in two ways. rotate gets synthetic horizontal gathers of a motion polarised at
 * a known azimuth and must put all of it in the radial output. export runs on three written
 * component files, and its two output files are read back. gather turns double arrays into an
 * ensemble sampled at 2 ms, component projects a scaled wavelet onto a sensor direction, and write
 * stores a gather as a one-ensemble SEG-Y file.
 */
package com.BrasaLin.Windows.Shear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Shear statics window: the rotation of the two horizontal components into radial and transverse, and
 * the export of the rotated components of three component files.
 */
class ShearModelTest {

    static final double[] WAVELET = { 0, 1, 3, -2, 0.5, 0, 0, 0 };

    static Ensemble gather(double[][] traces) {
        Ensemble e = new Ensemble();
        for (double[] samples : traces) {
            float[] f = new float[samples.length];
            for (int i = 0; i < f.length; i++)
                f[i] = (float) samples[i];
            e.addTrace().data().insertArray(f, f.length);
            // The sample interval is set on the trace just added, found as the last one.
            e.trace(e.traceCount() - 1).data().setSampleInterval(2.0f);
        }
        return e;
    }

    /** traces of a motion polarised at an azimuth, as seen by a sensor at sensorAzimuth */
    static double[][] component(int traces, double azimuth, double sensorAzimuth) {
        double[][] t = new double[traces][WAVELET.length];
        for (int i = 0; i < traces; i++)
            for (int s = 0; s < WAVELET.length; s++)
                t[i][s] = (i + 1) * WAVELET[s] * Math.cos(azimuth - sensorAzimuth);
        return t;
    }

    @Test
    void horizontalsRotateIntoRadialAndTransverse() throws Exception {
        double azimuth = Math.toRadians(40.0);
        ShearModel model = new ShearModel();
        model.firstAngleRad = azimuth;
        model.secondAngleRad = Math.PI / 2;
        Ensemble radial = new Ensemble(), transverse = new Ensemble();
        // With sensors at 0 and 90 degrees, the horizontals carry cos 40 ≈ 0.766 and cos(-50) ≈
        // 0.643 of the motion. Rotating by 40 degrees gives 0.766² + 0.643² = 1, so trace 1
        // (factor 2) becomes 2 times the wavelet in radial and nothing in transverse.
        model.rotate(gather(component(2, azimuth, 0)), gather(component(2, azimuth, Math.PI / 2)), radial, transverse);
        assertEquals(2, radial.traceCount());
        for (int s = 0; s < WAVELET.length; s++) {
            assertEquals(2 * WAVELET[s], radial.trace(1).data().get(s), 1e-5);
            assertEquals(0.0, transverse.trace(1).data().get(s), 1e-5);
        }

        // second sensor at 60 degrees from the first: the pair is made orthogonal first
        double beta = Math.toRadians(60.0);
        model.secondAngleRad = beta;
        // The second horizontal now sees cos(40 - 60) ≈ 0.940 of the motion rather than 0.643, and
        // trace 0 must still come out as exactly the wavelet.
        model.rotate(gather(component(2, azimuth, 0)), gather(component(2, azimuth, beta)), radial, transverse);
        for (int s = 0; s < WAVELET.length; s++) {
            assertEquals(WAVELET[s], radial.trace(0).data().get(s), 1e-5);
            assertEquals(0.0, transverse.trace(0).data().get(s), 1e-5);
        }
    }

    static String write(Path dir, String name, double[][] traces) throws Exception {
        Segy_Exporter out = new Segy_Exporter();
        out.fileName = dir.resolve(name).toString();
        out.sampleCount = WAVELET.length;
        out.sampleInterval = 2.0f;
        out.prepareFile();
        out.appendEnsemble(gather(traces));
        return out.fileName;
    }

    @Test
    void exportWritesRotatedComponents() throws Exception {
        Path dir = Files.createTempDirectory("shear");
        double azimuth = Math.toRadians(25.0);
        ShearModel model = new ShearModel();
        // The vertical file has the motion and sensor both at 0, so it holds (i + 1) times the
        // full wavelet.
        model.firstFile.setFileName(write(dir, "z.sgy", component(5, 0, 0)), false);
        model.secondFile.setFileName(write(dir, "h1.sgy", component(5, azimuth, 0)), false);
        model.thirdFile.setFileName(write(dir, "h2.sgy", component(5, azimuth, Math.PI / 2)), true);
        assertTrue(model.firstFile.isFileOK() && model.secondFile.isFileOK() && model.thirdFile.isFileOK());
        // The model is marked valid and given the azimuth directly, as the window would set them.
        model.valid = true;
        model.firstAngleRad = azimuth;
        model.exportBlockSize = 2;
        model.exportPath = dir.resolve("rotated.sgy").toString();
        model.export(null);

        // The checks read the first name as the radial file and the second as the transverse file.
        String[] files = model.exportFiles();
        Segy radial = new Segy(files[0]), transverse = new Segy(files[1]);
        assertEquals(5, radial.traceCount());
        assertEquals(5, transverse.traceCount());
        Ensemble r = new Ensemble(), t = new Ensemble();
        radial.populateEnsemble(r, 0, 5, false, true);
        transverse.populateEnsemble(t, 0, 5, false, true);
        for (int i = 0; i < 5; i++)
            for (int s = 0; s < WAVELET.length; s++) {
                // With the horizontals at 0 and 90 degrees and the motion at 25 degrees, radial
                // holds (i + 1) times the wavelet and transverse nothing, as in the first rotate
                // case.
                assertEquals((i + 1) * WAVELET[s], r.trace(i).data().get(s), 1e-4);
                assertEquals(0.0, t.trace(i).data().get(s), 1e-4);
            }
    }
}
