package com.BrasaLin.Windows.Refraction.Import;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Windows.Refraction.ProjectMenu;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Job 5 as the project menu joins it: the import through a format plug-in needs the current plug-in of the plug-in
 * manager; with none installed the user is told so and no wizard opens.
 */
class PluginImportJobTest {

    @Test
    void job5_withoutAPluginTheImportSaysSo() throws Exception {
        assertNull(PluginImportWizard.currentPlugin());
        final JMenuItem[] item = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            ProjectMenu menu = new ProjectMenu(new JMenuBar());
            for (int i = 0; i < menu.getItemCount(); i++)
                if (menu.getItem(i) != null && "Import through a format plug-in...".equals(menu.getItem(i).getText()))
                    item[0] = menu.getItem(i);
        });
        assertNotNull(item[0]);
        SwingUtilities.invokeLater(item[0]::doClick);

        JDialog message = SegyImportJobTest.waitForWindow(JDialog.class, null);
        assertNotNull(message);
        JOptionPane pane = SegyImportJobTest.find(message.getContentPane(), JOptionPane.class);
        assertTrue(String.valueOf(pane.getMessage()).contains("No format plug-in"));
        SwingUtilities.invokeAndWait(message::dispose);
        Thread.sleep(200);
        for (Window window : Window.getWindows())
            assertTrue(!(window instanceof WizardDialog) || !window.isShowing());
    }
}
