/*
 * Writes the two-ensemble test file, opens the header filter dialog, fills its fields to keep FFID
 * 8 only and runs its write on the event thread, then reads the output back. open and onEdt are
 * shared helpers that the convert dialog test also uses. open starts a dialog with invokeLater
 * because a modal dialog blocks its caller until it closes. onEdt runs a call on the event thread
 * and gives back its result, or rethrows its exception on the test thread.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.SwingUtilities;
import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Through the SEG-Y utility dialogs' own code: the header filter dialog writes the traces of one FFID
 * (the convert dialog: SegyConvertDialogTest).
 */
class SegyFileUtilitiesTest {

    /** opens a modal dialog as its opener does (it shows itself from its constructor) and waits until it shows */
    static <T extends Window> T open(Runnable opener, Class<T> type) throws Exception {
        // invokeLater rather than invokeAndWait: the opener blocks inside the modal dialog, so
        // waiting on it would never return.
        SwingUtilities.invokeLater(opener);
        // 200 polls of 50 ms, about 10 s, before the AssertionError.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            Thread.sleep(50);
        }
        throw new AssertionError("dialog did not open: " + type.getSimpleName());
    }

    static <V> V onEdt(Callable<V> c) throws Exception {
        AtomicReference<V> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The Runnable cannot throw the Callable's checked exceptions, so a failure is stored here
        // and rethrown with its own type once invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    @Test
    void headerFilterDialogWritesTheTracesOfOneShot(@TempDir Path dir) throws Exception {
        String input = SegyWindowTest.writeFile(dir);
        String output = dir.resolve("ffid8.sgy").toString();

        SegyHeaderFilterDialog dialog = open(SegyHeaderFilterDialog::new, SegyHeaderFilterDialog.class);
        try {
            boolean written = onEdt(() -> {
                dialog.inputWidget.setPath(input);
                dialog.outputWidget.setPath(output);
                dialog.byteNumberField.setText("9"); // FFID, bytes 9-12
                dialog.startValueField.setText("8");
                dialog.endValueField.setText("8");
                return dialog.writeFilteredHeader();
            });
            assertTrue(written);
        } finally {
            onEdt(() -> { dialog.dispose(); return null; });
        }

        Segy filtered = new Segy(output);
        assertTrue(filtered.isFileOK());
        // FFID 8 is the second ensemble of writeFile's output, channels 1 to 3, so exactly three
        // traces should pass the filter.
        assertEquals(3L, filtered.traceCount());
        for (int t = 0; t < 3; t++) {
            ByteBuffer header = ByteBuffer.wrap(filtered.readTraceHeader(t)).order(filtered.binaryHeader().byteOrder);
            // Offset 8 is bytes 9-12, where the filter matched 8; offset 12 is bytes 13-16, where
            // channel t + 1 is expected in order.
            assertEquals(8, header.getInt(8));
            assertEquals(t + 1, header.getInt(12));
            float[] samples = new float[SegyWindowTest.SAMPLES];
            filtered.readTrace(t, samples);
            // Sample 11 must equal what writeFile put in ensemble 1 at the same trace, which shows
            // the samples travel with their matching header.
            assertEquals(SegyWindowTest.sample(1, t, 11), samples[11], 1e-5f);
        }
    }
}
