/*
 * Builds EchoImportPanel on the event thread from settings seeded with other values and a layout
 * entry, leaves the page, and checks that onLeave replaced all of them with the panel's own field
 * values.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The layout page of the ECHOS wizard: without an ECHOS data file it offers no header names and takes its fields. */
class EchoImportPanelTest {

    @Test
    void layoutPageTakesItsFieldsIntoTheSettings() throws Exception {
        EchoImportSettings settings = new EchoImportSettings();
        // 99 and 1.0 differ from the 2 and 2000 asserted at the end, so those assertions show that
        // onLeave wrote the fields.
        settings.fold = 99;
        settings.maxOffset = 1.0f;
        // A layout entry that must be gone after onLeave.
        settings.entries.add(new com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings.Layout());
        SwingUtilities.invokeAndWait(() -> {
            EchoImportPanel panel = new EchoImportPanel(settings);
            assertEquals(0, panel.rowCombos[0].getItemCount(), "no data file, no header names");
            // Called directly, as when the wizard moves past the page.
            panel.onLeave();
        });
        assertTrue(settings.entries.isEmpty());
        assertEquals(2, settings.fold);
        assertEquals(2000.0f, settings.maxOffset);
        assertEquals(100.0f, settings.minOffset);
        assertEquals(5000.0f, settings.maxTime);
    }
}
