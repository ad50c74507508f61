/*
 * Writes a four-trace file of two FFID ensembles, then builds a file tab and a dictionary panel on
 * one empty Segy. Only afterwards is the file name given to the Segy, so both views must pick the
 * file up through the Segy rather than at construction. The file tab's table is then checked row
 * by row. The dictionary is fed the last trace's header, and the panel's FFID row is read.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JTable;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SEG-Y window's file views (as SegyFileSplitPane joins them) follow the file that the Segy opens and
 * show its binary header and the dictionary's header words for the trace the header view selects.
 */
class SegyFileViewTest {

    @Test
    void fileTabAndDictionaryShowTheOpenedFile(@TempDir Path dir) throws Exception {
        // a file of two ensembles (FFID 7 and 8) of two traces, 30 samples at 1 ms
        Segy_Exporter exporter = new Segy_Exporter();
        exporter.fileName = dir.resolve("try.sgy").toString();
        exporter.sampleCount = 30;
        exporter.sampleInterval = 1.0f;
        exporter.prepareFile();
        for (int e = 0; e < 2; e++) {
            Ensemble ensemble = new Ensemble();
            // Each ensemble has its own dictionary, so the FFID entry is added again for the
            // second one.
            int ffid = ensemble.dictionary().addEntry(Segy.headerTableName, "FFID", DataType.Int);
            for (int t = 0; t < 2; t++) {
                EnsembleTrace trace = ensemble.addTrace();
                trace.header().putInt(ffid, 7 + e);
                trace.data().insertArray(new float[30], 30);
                trace.data().setSampleInterval(1.0f);
            }
            exporter.appendEnsemble(ensemble);
        }

        Segy segy = new Segy();
        Segy_Dictionary dictionary = new Segy_Dictionary();
        SegyDataTab fileTab = new SegyDataTab(segy);
        EnsembleFilePanel dictionaryPanel = new EnsembleFilePanel(segy, dictionary, false);
        // Checked before any file is set: the new dictionary already holds FFID.
        assertTrue(dictionary.hasEntry(Segy.headerTableName, "FFID"));

        segy.setFileName(exporter.fileName);
        JTable table = (JTable) fileTab.getViewport().getView();
        assertEquals(exporter.fileName, table.getValueAt(0, 2));
        // Two ensembles of two traces give 4, reported as a long.
        assertEquals(4L, table.getValueAt(2, 2));   // traces
        assertEquals(30, table.getValueAt(3, 2));   // samples per trace

        // Trace 3 is the last trace and belongs to the second ensemble, so its FFID is 8. The
        // panel shows this as the text "8" in column 7, with the entry's start byte 9 in column 2.
        dictionary.setTestData(segy.readTraceHeader(3), 3, segy.binaryHeader().byteOrder);
        JTable entries = dictionaryPanel.table;
        int row = dictionary.columns(Segy.headerTableName).indexOf("FFID");
        assertEquals("FFID", entries.getValueAt(row, 1));
        assertEquals(9, entries.getValueAt(row, 2));
        assertEquals("8", entries.getValueAt(row, 7));
    }
}
