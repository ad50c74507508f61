package com.BrasaLin.Windows.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.nio.file.Files;
import java.sql.PreparedStatement;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * As the delay-time menu joins it: its transfer item opens DelayTimeDialog3, whose interpolation takes a
 * delay-time column of another survey's station table onto the current project's receivers. The interpolation
 * looks up the coordinate columns by names that are hidden text, so the test checks the part before that: the
 * column is created in the project's receiver table, in memory and in the project database.
 */
class DelayTimeTransferJobTest {

    @Test
    void transferItemOpensTheDialogWhichAddsTheDelayTimeColumnToTheProject() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("transfer_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("target"));
        try (PreparedStatement insert = session.getDatabase().getConnection()
                .prepareStatement("INSERT INTO receivers (station, x, y, elevation) VALUES (?, ?, 0, 300)")) {
            for (int station = 1; station <= 3; station++) {
                insert.setInt(1, station);
                insert.setInt(2, 25 * station);
                insert.executeUpdate();
            }
        }
        session.refresh();
        assertEquals(3, session.receiverTable().row_count());

        // the other survey's receivers, with their delay times
        String column = Pecos.getColNameDT(1);
        Table_Memory other = new Table_Memory("receivers");
        for (String name : RefractionSession.STATION_COLUMNS)
            other.column_append(name, DataType.Double);
        other.column_append(column, DataType.Double);
        for (int station = 1; station <= 4; station++) {
            int row = other.row_increment();
            other.putDouble(row, 0, station);
            other.putDouble(row, 1, 20 * station);
            other.putDouble(row, 4, 10 + station);
        }

        DelayTimeMenu[] menu = new DelayTimeMenu[1];
        SwingUtilities.invokeAndWait(() -> menu[0] = new DelayTimeMenu(new JMenuBar()));
        SwingUtilities.invokeLater(menu[0].runItem::doClick);
        DelayTimeDialog3 dialog = null;
        for (int wait = 0; wait < 200 && dialog == null; wait++) {
            for (Window window : Window.getWindows())
                if (window instanceof DelayTimeDialog3 && window.isShowing())
                    dialog = (DelayTimeDialog3) window;
            Thread.sleep(50);
        }
        assertNotNull(dialog, "the transfer dialog opens");
        DelayTimeDialog3 shown = dialog;
        // no other project holds a survey, so Apply stays off when the user picks another mode
        boolean[] applyEnabled = new boolean[2];
        SwingUtilities.invokeAndWait(() -> {
            applyEnabled[0] = shown.applyButton.isEnabled();
            shown.neighborRadio.doClick();
            applyEnabled[1] = shown.applyButton.isEnabled();
        });
        assertFalse(applyEnabled[0]);
        assertFalse(applyEnabled[1], "a mode click does not enable Apply on missing data");
        Table_Abstract receivers = session.receiverTable();
        assertTrue(!receivers.column_exists(column));
        SwingUtilities.invokeAndWait(() -> {
            shown.interpolateColumn(receivers, other, column);
            shown.dispose();
        });

        assertTrue(receivers.column_exists(column), "the column is added to the receiver table");
        session.closeProject();
        assertTrue(session.openProject("target"));
        assertEquals(3, session.receiverTable().row_count());
        assertTrue(session.receiverTable().column_exists(column), "the column is stored in the project database");
    }
}
