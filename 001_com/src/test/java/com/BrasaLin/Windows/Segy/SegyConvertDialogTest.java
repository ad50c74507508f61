/*
 * Writes the shared test file, sampled at 2 ms, into an input folder and opens the convert dialog.
 * It points the dialog's input field at the folder, runs the dialog's scan on the event thread,
 * then reopens the file and expects 4 ms, six traces and 4000 in a trace header's sample-interval
 * word. The dialog is disposed even if the scan throws.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.BrasaLin.Windows.Segy.SegyFileUtilitiesTest.onEdt;
import static com.BrasaLin.Windows.Segy.SegyFileUtilitiesTest.open;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Through the SEG-Y convert dialog's own code: its scan sets the sample interval of the SEG-Y files in its
 * input folder to 4 ms, in the file and in every trace header.
 */
class SegyConvertDialogTest {

    @Test
    void convertDialogScanSetsTheSampleIntervalOfTheFolder(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        String file = SegyWindowTest.writeFile(in);
        // A baseline check, so the 4 ms read afterwards can only come from the scan.
        assertEquals(2.0f, new Segy(file).sampleInterval(), 1e-6f);

        SegyConvertDialog dialog = open(SegyConvertDialog::new, SegyConvertDialog.class);
        try {
            boolean scanned = onEdt(() -> {
                dialog.inputField.setPath(in.toString() + "/");
                return dialog.scanFiles();
            });
            assertTrue(scanned);
        } finally {
            onEdt(() -> { dialog.dispose(); return null; });
        }

        Segy converted = new Segy(file);
        assertTrue(converted.isFileOK());
        assertEquals(4.0f, converted.sampleInterval(), 1e-6f);
        assertEquals(6L, converted.traceCount());
        // Trace 5 is the last of the six. Offset 116 is bytes 117-118, the sample interval in
        // microseconds in the SEG-Y trace header, so 4 ms reads as 4000 in the file's own byte
        // order.
        ByteBuffer header = ByteBuffer.wrap(converted.readTraceHeader(5)).order(converted.binaryHeader().byteOrder);
        assertEquals(4000, header.getShort(116));
    }
}
