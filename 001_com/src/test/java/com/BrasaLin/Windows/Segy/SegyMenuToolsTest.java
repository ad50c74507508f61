/*
 * Builds a main frame over a test WorkstationData whose home is a temporary folder, and finds the
 * SEG-Y menu as the action listener of the frame's menu items. It clicks three menu items, read
 * from SegyMenu fields by reflection. The convert and split dialogs are only opened and closed.
 * The header filter dialog is filled to keep FFID 8 of the two-ensemble file and run, and its
 * output is checked for three traces. Each dialog opens through invokeLater and closes through
 * invokeAndWait, so the next item is clicked only once the earlier modal dialog is gone.
 */
package com.BrasaLin.Windows.Segy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.Menus.SegyMenu;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Through the main frame's SEG-Y menu: its items open the convert, header filter and file dialogs; the
 * header filter dialog writes the traces of one FFID of a file the test makes.
 */
class SegyMenuToolsTest {

    /**
     * Points the instance field at this object with the single layout style, so a MainFrame built
     * afterwards finds workstation data without a full program start.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    /** clicks the menu's item (its dialog is modal) and waits until a dialog of the type shows */
    static <T extends Window> T open(SegyMenu menu, String item, Class<T> type) throws Exception {
        // item names a SegyMenu field; setAccessible lets reflection read it whatever its declared
        // access.
        Field field = SegyMenu.class.getDeclaredField(item);
        field.setAccessible(true);
        JMenuItem menuItem = (JMenuItem) field.get(menu);
        // doClick runs the item's action, which shows a modal dialog, so it is queued rather than
        // run and waited on.
        SwingUtilities.invokeLater(menuItem::doClick);
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            Thread.sleep(50);
        }
        throw new AssertionError("dialog did not open: " + type.getSimpleName());
    }

    static void close(Window window) throws Exception {
        SwingUtilities.invokeAndWait(window::dispose);
    }

    @Test
    void segyMenuOpensTheSegyToolsAndTheHeaderFilterWritesOneShot(@TempDir Path dir) throws Exception {
        new Data().setHomePath(dir.toString());
        String input = SegyWindowTest.writeFile(dir);
        String output = dir.resolve("ffid8.sgy").toString();
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        SegyMenu menu = null;
        // Walks every menu of the bar. menu ends up as the last SegyMenu listener found, or stays
        // null if there is none.
        for (int m = 0; m < frame[0].getJMenuBar().getMenuCount(); m++)
            for (Component item : frame[0].getJMenuBar().getMenu(m).getMenuComponents())
                if (item instanceof JMenuItem)
                    for (ActionListener l : ((JMenuItem) item).getActionListeners())
                        if (l instanceof SegyMenu)
                            menu = (SegyMenu) l;
        assertNotNull(menu, "the main frame holds the SEG-Y menu");

        close(open(menu, "convertItem", SegyConvertDialog.class));
        close(open(menu, "splitFileItem", SegyFolderDialog.class));

        SegyHeaderFilterDialog dialog = open(menu, "headerFilterItem", SegyHeaderFilterDialog.class);
        boolean[] written = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog.inputWidget.setPath(input);
            dialog.outputWidget.setPath(output);
            dialog.byteNumberField.setText("9"); // FFID, bytes 9-12
            dialog.startValueField.setText("8");
            dialog.endValueField.setText("8");
            written[0] = dialog.writeFilteredHeader();
        });
        // The dialog and the frame are closed before the assertion, so a failed write still leaves
        // no window behind.
        close(dialog);
        SwingUtilities.invokeAndWait(frame[0]::dispose);
        assertTrue(written[0]);

        Segy filtered = new Segy(output);
        // Only FFID 8, the second ensemble's three traces, should be written.
        assertEquals(3L, filtered.traceCount());
        for (int t = 0; t < 3; t++) {
            ByteBuffer header = ByteBuffer.wrap(filtered.readTraceHeader(t)).order(filtered.binaryHeader().byteOrder);
            assertEquals(8, header.getInt(8));
            // Channels 1 to 3 in bytes 13-16 show the traces keep their order.
            assertEquals(t + 1, header.getInt(12));
        }
    }
}
