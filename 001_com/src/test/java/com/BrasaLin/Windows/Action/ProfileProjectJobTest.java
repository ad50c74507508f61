/*
 * Closes any statics project, builds the main frame on the Swing thread, finds the Tools item by
 * its text, and clicks it. It then checks that the profile project's queue holds the export and
 * then the import, and that the shown tab is a refraction window in Refraction mode. It polls
 * until the window's worker finishes, then expects the export to have failed and the import to
 * have been cancelled. The frame is disposed on the Swing thread at the end.
 */
package com.BrasaLin.Windows.Action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.AVO.RefractionProject;
import com.BrasaLin.Action.ActionState;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Action.Export.TraceTableTextExport;
import com.BrasaLin.Action.Import.TableImport;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the Tools menu joins it: the profile project's export item queues the trace-table export and the table
 * import in the profile project and shows its refraction window in the main frame, which runs the queue. No
 * statics project is open, so the export fails and the import after it is not run.
 */
class ProfileProjectJobTest {

    /**
     * Sets the single layout style and assigns itself to instance before the MainFrame is built,
     * so setHomePath then gives that frame a temporary home.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    @Test
    void exportItemShowsTheRefractionWindowWhichRunsTheQueuedExportAndImport() throws Exception {
        // With no project open the queued export has nothing to read, which is why it is expected
        // to fail.
        com.BrasaLin.Refraction.RefractionSession.getInstance().closeProject(); // no statics project open
        new Data().setHomePath(Files.createTempDirectory("profile_home").toString());
        MainFrame[] frame = new MainFrame[1];
        JMenuItem[] item = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new MainFrame();
            JMenuBar bar = frame[0].getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                JMenu menu = bar.getMenu(i);
                // JMenu.getItem returns null for separators, so both the menu and each item are
                // checked before the text is compared.
                for (int k = 0; menu != null && k < menu.getItemCount(); k++)
                    if (menu.getItem(k) != null && "Profile project: export and import tables".equals(menu.getItem(k).getText()))
                        item[0] = menu.getItem(k);
            }
        });
        assertNotNull(item[0], "the Tools menu has the profile project's export item");
        SwingUtilities.invokeAndWait(item[0]::doClick);

        // The queue is read from the profile project's singleton, and the click must have added
        // exactly two actions in this order.
        List<BaseAction> queued = RefractionProject.getInstance().getActions().getActions();
        assertEquals(2, queued.size());
        assertTrue(queued.get(0) instanceof TraceTableTextExport);
        assertTrue(queued.get(1) instanceof TableImport);

        RefractionWindow[] window = new RefractionWindow[1];
        // The main frame's host view is a JTabbedPane, and the new window must be its selected
        // tab.
        SwingUtilities.invokeAndWait(() -> window[0] = (RefractionWindow) ((JTabbedPane) frame[0].host().view()).getSelectedComponent());
        assertNotNull(window[0], "the refraction window is the shown tab of the main frame");
        assertEquals(RefractionWindow.Mode.Refraction, window[0].mode);
        // The poll waits at most 200 · 50 ms = 10 s for the worker to finish the queue.
        for (int wait = 0; wait < 200 && !window[0].worker.isFinished(); wait++)
            Thread.sleep(50);
        assertTrue(window[0].worker.isFinished(), "the window ran the queue");
        assertEquals(ActionState.Failed, queued.get(0).state, "no statics project open: the export fails");
        assertEquals(ActionState.Cancelled, queued.get(1).state, "the import after a failed export is not run");
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }
}
