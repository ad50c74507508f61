package com.BrasaLin.Windows.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeModelPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NameInputPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.DelayTimeChoicePage;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.DelayTimeParamsPage;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.ModelNamePage;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the main frame joins it: the delay-time menu's tools submenu opens the wizards of the delay-time model
 * pages, the delay-time dialogs and the delay-time map context; the parameter dialog's OK sets the open project's
 * intercept.
 */
class DelayTimeToolsJobTest {

    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    static JMenuItem item(MenuElement parent, String text) {
        for (MenuElement child : parent.getSubElements()) {
            if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText()))
                return (JMenuItem) child;
            JMenuItem found = item(child, text);
            if (found != null)
                return found;
        }
        return null;
    }

    static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        for (int wait = 0; wait < 200; wait++) {
            for (Window window : Window.getWindows())
                if (type.isInstance(window) && window.isShowing())
                    return type.cast(window);
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Clicks the item and returns the part it opens: a window (closed again) or a component of the main frame; a
     * dialog whose constructor stops before it is shown is returned unshown.
     */
    static Component open(JMenuBar bar, MainFrame frame, String text, Class<? extends Component> part) throws Exception {
        JMenuItem item = item(bar, text);
        assertNotNull(item, text);
        SwingUtilities.invokeLater(item::doClick);
        Component[] found = new Component[1];
        for (int wait = 0; wait < 100 && (found[0] == null || !found[0].isShowing() && wait < 10); wait++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    Component candidate = part.isInstance(window) ? window : find(window, part);
                    if (candidate != null && (found[0] == null || candidate.isShowing()))
                        found[0] = candidate;
                    if (candidate != null && window.isShowing() && window != frame)
                        window.dispose();
                }
            });
        }
        return found[0];
    }

    /** whether the page's component field of that name is placed inside the page */
    static boolean placed(Component page, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return SwingUtilities.isDescendingFrom((Component) field.get(page), page);
    }

    @Test
    void toolsSubmenuOpensTheDelayTimePartsAndTheParameterDialogSetsTheIntercept() throws Exception {
        new Data().setHomePath(Files.createTempDirectory("dt_tools").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("tools"));
        // a small trace table of first breaks, written as the text-table import writes it (its name is hidden: null)
        Table_Memory picks = new Table_Memory();
        picks.column_append(DelayTimeSettings.DEFAULT_SHOT_COLUMN, DataType.Int);
        picks.column_append(DelayTimeSettings.DEFAULT_RECEIVER_COLUMN, DataType.Int);
        picks.column_append(DelayTimeSettings.DEFAULT_OFFSET_COLUMN, DataType.Float);
        picks.column_append(DelayTimeSettings.DEFAULT_PICK_COLUMN, DataType.Float);
        for (int receiver = 1; receiver <= 6; receiver++) {
            int row = picks.row_increment();
            picks.putInt(row, 0, 1);
            picks.putInt(row, 1, receiver);
            picks.putFloat(row, 2, 50f * receiver);
            picks.putFloat(row, 3, 20f + 25f * receiver);
        }
        String folder = session.projectPath() + RefractionSession.TRACE_FOLDER;
        new java.io.File(folder).mkdirs();
        TraceTable_Huge writer = new TraceTable_Huge(folder, null, picks, 8);
        writer.appendTable(picks);
        writer.finishedAppending(null);
        session.clearOutputs();

        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
        JMenuBar bar = frame[0].getJMenuBar();

        assertNotNull(open(bar, frame[0], "Change the delay-time model...", DelayTimeChoicePage.class));
        assertNotNull(open(bar, frame[0], "Delay-time model: layer choice and table...", DelayTimeModelPage.class));
        // its name page shows why a name is refused
        assertTrue(placed(open(bar, frame[0], "Delay-time model: layer choice and table...", NameInputPanel.class),
                NameInputPanel.class, "statusLabel"));
        assertNotNull(open(bar, frame[0], "New statics model...", ModelNamePage.class));
        // its parameter page lets the refractor layer be chosen
        assertTrue(placed(open(bar, frame[0], "New statics model...", DelayTimeParamsPage.class),
                DelayTimeParamsPage.class, "layerCombo"));
        assertNotNull(open(bar, frame[0], "Delay-time options...", DelayTimeOptionsDialog.class));
        assertNotNull(open(bar, frame[0], "Layer velocities...", ChannelVelocityDialog.class));
        // these two stop in their constructors at hidden text (a column prefix, a column name), before they show
        assertNotNull(open(bar, frame[0], "Smooth a trace-table column over the midpoints...", TraceParamDialog.class));
        assertNotNull(open(bar, frame[0], "Grid a trace-table column as delay times...", ApplyDelayTimeDialog.class));
        assertNotNull(open(bar, frame[0], "Delay-time map context", RefractionContext.class));

        // the parameter dialog writes the intercept of the open project
        SwingUtilities.invokeLater(item(bar, "Delay-time parameters...")::doClick);
        DelayTimeDialog dialog = waitForWindow(DelayTimeDialog.class);
        assertNotNull(dialog, "the delay-time parameter dialog opens");
        SwingUtilities.invokeAndWait(() -> {
            dialog.interceptField.setText("7");
            dialog.okButton.doClick();
        });
        assertEquals(7, session.getIntercept());
    }
}
