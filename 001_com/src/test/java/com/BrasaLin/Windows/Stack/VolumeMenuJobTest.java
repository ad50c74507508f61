/*
 * Walks the stack menu's volume items in the order they depend on each other. Opening a project
 * folder through the file chooser sets the volume manager's path. The import item then shows its
 * dialog on that project, and the stack item offers the project's volumes and opens the chosen one
 * as a volume stack panel in the main frame. Each click is queued with invokeLater, so a dialog
 * that waits for an answer never holds the test thread; that thread polls the windows for the
 * dialog and answers it on the event thread. The temporary project holds one empty subfolder,
 * vol1, which is the volume chosen at the end.
 */
package com.BrasaLin.Windows.Stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.Volume.Import.VolumeImportDialog;
import com.BrasaLin.Windows.Volume.Stack.StackView;
import com.BrasaLin.Windows.Volume.Stack.VolumeStackPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the stack menu joins it: a volume project folder is opened, the volume import dialog is shown on it,
 * and a volume of the project opens as the volume stack panel with its stack view.
 */
class VolumeMenuJobTest {

    /**
     * Depth-first search for the first component of the given type in child order. It also matches
     * the starting component itself, and returns null when nothing matches.
     */
    static <T extends Component> T find(Component component, Class<T> type) {
        if (type.isInstance(component))
            return type.cast(component);
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** the first showing window that holds a component of the given type */
    static <T extends Component> T waitFor(Class<T> type) throws Exception {
        // Looks only inside showing JDialogs, so components of the main frame never match. Gives
        // up after 200 x 50 ms and returns null.
        for (int wait = 0; wait < 200; wait++) {
            for (Window window : Window.getWindows())
                if (window.isShowing() && window instanceof JDialog) {
                    T found = find(window, type);
                    if (found != null)
                        return found;
                }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    void stackMenuOpensAVolumeProjectItsImportAndAVolumeStack() throws Exception {
        new SemblanceMenuJobTest.SingleTabData();
        Path project = Files.createTempDirectory("volumes");
        Files.createDirectory(project.resolve("vol1"));

        MainFrame[] frame = new MainFrame[1];
        ApplicationMenu[] menu = new ApplicationMenu[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new MainFrame();
            menu[0] = SemblanceMenuJobTest.stackMenu(frame[0].getJMenuBar());
        });
        try {
            // the manager is made here, before the menu's event thread asks for it: two first calls at once make two
            VolumeManager.getInstance();
            SwingUtilities.invokeLater(menu[0].openVolumesItem::doClick);
            JFileChooser chooser = waitFor(JFileChooser.class);
            assertNotNull(chooser, "the folder chooser of the volume project");
            SwingUtilities.invokeAndWait(() -> {
                // Selecting the folder and approving it on the event thread closes the chooser
                // with the project folder as its answer.
                chooser.setSelectedFile(project.toFile());
                chooser.approveSelection();
            });
            // The manager's path is only set once the chooser has closed, so it is polled, up to
            // 100 x 50 ms.
            for (int wait = 0; wait < 100 && VolumeManager.getInstance().getVolumePath() == null; wait++)
                Thread.sleep(50);
            // Both paths go through getAbsolutePath, so differently written forms of the same
            // folder compare equal.
            assertEquals(new File(project.toString()).getAbsolutePath(),
                    new File(VolumeManager.getInstance().getVolumePath()).getAbsolutePath());

            SwingUtilities.invokeLater(menu[0].importVolumeItem::doClick);
            VolumeImportDialog dialog = null;
            // The import dialog is itself the window, so windows are matched by type directly
            // instead of searching their contents with waitFor.
            for (int wait = 0; wait < 200 && dialog == null; wait++) {
                for (Window window : Window.getWindows())
                    if (window instanceof VolumeImportDialog && window.isShowing())
                        dialog = (VolumeImportDialog) window;
                Thread.sleep(50);
            }
            assertNotNull(dialog, "the volume import dialog is shown on the open volume project");
            // Closed before the next click, so only the option pane's dialog is showing when the
            // next search runs.
            SwingUtilities.invokeAndWait(dialog::dispose);

            SwingUtilities.invokeLater(menu[0].volumeStackItem::doClick);
            JOptionPane choice = waitFor(JOptionPane.class);
            assertNotNull(choice, "the volumes of the project are offered");
            SwingUtilities.invokeAndWait(() -> {
                // The input value is set first, then the value. Setting the value closes the
                // dialog built around the pane, and the caller then reads vol1 as the chosen
                // volume.
                choice.setInputValue("vol1");
                choice.setValue(JOptionPane.OK_OPTION);
            });
            VolumeStackPanel[] panel = new VolumeStackPanel[1];
            for (int wait = 0; wait < 100 && panel[0] == null; wait++) {
                // The search runs on the event thread, where the panel is added, and is repeated
                // up to 100 times with 50 ms sleeps.
                SwingUtilities.invokeAndWait(() -> panel[0] = find(frame[0].getContentPane(), VolumeStackPanel.class));
                Thread.sleep(50);
            }
            assertNotNull(panel[0], "the volume stack is shown in the frame");
            // The manager's mode holds the name of the volume chosen in the option pane.
            assertEquals("vol1", VolumeManager.getInstance().mode);
            assertTrue(find(panel[0], StackView.class) != null, "the volume stack holds the stack view");
        } finally {
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }
}
