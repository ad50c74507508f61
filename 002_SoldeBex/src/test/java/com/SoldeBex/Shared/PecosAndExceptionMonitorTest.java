/*
 * Checks Pecos.gridSize parsing and the ExceptionMonitor singleton, which keeps a bounded list of
 * exceptions, newest first, and can save it to a folder.
 */
package com.SoldeBex.Shared;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PecosAndExceptionMonitorTest {

    @Test
    void gridSizeNamesAndNumbers() {
        // Names and numbers are both accepted: trimmed "coarse" gives 50 and "30m" gives 30 with
        // the unit dropped; negative or null input falls back to DEFAULT_GRID_SIZE.
        assertEquals(50.0, Pecos.gridSize(" coarse "));
        assertEquals(30.0, Pecos.gridSize("30m"));
        assertEquals(Pecos.DEFAULT_GRID_SIZE, Pecos.gridSize("-3"));
        assertEquals(Pecos.DEFAULT_GRID_SIZE, Pecos.gridSize(null));
    }

    @Test
    void monitorKeepsNewestFirstBoundedAndSaves(@TempDir Path tmp) throws Exception {
        ExceptionMonitor monitor = ExceptionMonitor.instance();
        // The monitor is shared, so printing is switched off and old entries cleared first, and
        // both are restored at the end.
        monitor.setPrinting(false);
        monitor.clear();
        // MAXIMUM_ENTRIES + 1 exceptions overflow the list by one: e0 is dropped, the newest sits
        // at row 0, and row MAXIMUM_ENTRIES returns null.
        for (int i = 0; i <= ExceptionMonitor.MAXIMUM_ENTRIES; i++)
            ExceptionMonitor.add(new IllegalStateException("e" + i));
        assertEquals(ExceptionMonitor.MAXIMUM_ENTRIES, monitor.getRowCount());
        assertEquals("e" + ExceptionMonitor.MAXIMUM_ENTRIES, monitor.getEntry(0).exception.getMessage());
        assertNull(monitor.getEntry(ExceptionMonitor.MAXIMUM_ENTRIES));

        monitor.setPath(tmp.toString());
        // The saved file is the only entry in the folder, and it still holds e1, the oldest
        // exception kept.
        assertTrue(monitor.saveCurrentState().contains(tmp.toString()));
        try (var files = Files.list(tmp)) {
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("IllegalStateException: e1"));
        }
        monitor.clear();
        monitor.setPrinting(true);
    }
}
