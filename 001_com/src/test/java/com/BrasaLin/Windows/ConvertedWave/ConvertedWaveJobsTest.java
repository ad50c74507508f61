/*
 * Creates a project in a temporary home once, then adds elevation, velocity and shear-velocity
 * columns for three receivers. A WaveNameDialog, filled in and confirmed by a polling loop, is
 * handed to ConvertedWaveMenu, and the column that computeConvertedWave writes is checked against
 * a closed formula. The helper and the test share the singleton RefractionSession, whose project
 * the BeforeAll method has to create before any test runs.
 */
package com.BrasaLin.Windows.ConvertedWave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Converted-wave statics: the column that the menu's convert item writes into the receiver table, for a
 * known Vp/Vs ratio of the weathering layer (the shear window's part of the job: ShearModelTest).
 */
class ConvertedWaveJobsTest {

    /**
     * Single-tab layout; the constructor stores itself in instance, making it the current
     * application data.
     */
    static class Data extends WorkstationData {
        Data() {
            layoutStyle = SharedApplicationData.layoutSingle;
            instance = this;
        }
    }

    @BeforeAll
    static void project() throws Exception {
        Path home = Files.createTempDirectory("cw_projects");
        // The home path is set before createProject, which expects to build the project under it.
        new Data().setHomePath(home.toString());
        assertTrue(RefractionSession.getInstance().createProject("cw"));
    }

    /** the name dialog as the convert item opens it, filled in and confirmed */
    static WaveNameDialog confirmedDialog(String name, double datum, double velocity) throws Exception {
        WaveNameDialog[] made = new WaveNameDialog[1];
        // The constructor runs on its own thread; the loop below waits while that thread is alive,
        // so the constructor returning marks the dialog as confirmed and closed.
        Thread opener = new Thread(() -> made[0] = new WaveNameDialog());
        opener.start();
        // Up to 200 polls, 50 ms apart. Each showing dialog is filled in on the event thread, and
        // okButton is enabled explicitly so doClick has an effect whatever state the fields left
        // it in.
        for (int i = 0; i < 200 && opener.isAlive(); i++) {
            for (Window w : Window.getWindows())
                if (w instanceof WaveNameDialog && w.isShowing()) {
                    WaveNameDialog d = (WaveNameDialog) w;
                    SwingUtilities.invokeAndWait(() -> {
                        d.nameField.setText(name);
                        d.offsetField.setText(Double.toString(datum));
                        d.scaleField.setText(Double.toString(velocity));
                        d.okButton.setEnabled(true);
                        d.okButton.doClick();
                    });
                }
            Thread.sleep(50);
        }
        // Bounds the wait for the constructor to ten seconds.
        opener.join(10000);
        WaveNameDialog d = made[0];
        // Writes the values again on the returned instance, so later reads see exactly this name,
        // datum and velocity whatever the confirm step left in the fields.
        SwingUtilities.invokeAndWait(() -> {
            d.nameField.setText(name);
            d.offsetField.setText(Double.toString(datum));
            d.scaleField.setText(Double.toString(velocity));
        });
        return d;
    }

    @Test
    void convertedWaveStaticsForKnownVpVs() throws Exception {
        RefractionSession session = RefractionSession.getInstance();
        // Adds a layer to the session's delay-time settings before anything is computed.
        RefractionSession.getDelayTimeSettings().getDelayTimeList().addLayer(0.0, 1000.0, 1800.0);
        Table_Abstract receivers = session.receiverTable();
        // vs = 900 / 2.5 = 360.
        double vp = 900.0, ratio = 2.5, vs = vp / ratio;
        // The weathering thicknesses (surface minus base) are 12, 15 and 9.
        double[] surface = { 250.0, 262.0, 240.0 }, base = { 238.0, 247.0, 231.0 };
        // column_append returns the new column's index, which the loop below uses in putDouble.
        int e0 = receivers.column_append(Pecos.getColNameElev(0), DataType.Double);
        int e1 = receivers.column_append(Pecos.getColNameElev(1), DataType.Double);
        int v0 = receivers.column_append(Pecos.getColNameVel(0), DataType.Double);
        int v1 = receivers.column_append(Pecos.getColNameVel(1), DataType.Double);
        int s0 = receivers.column_append(Pecos.getConvWave_Vel(0), DataType.Double);
        for (int i = 0; i < surface.length; i++) {
            int row = receivers.row_increment();
            receivers.putDouble(row, e0, surface[i]);
            receivers.putDouble(row, e1, base[i]);
            receivers.putDouble(row, v0, vp);
            receivers.putDouble(row, v1, 1800.0);
            receivers.putDouble(row, s0, vp / ratio);
        }

        ConvertedWaveMenu menu = new ConvertedWaveMenu(new JMenuBar());
        double datum = 200.0, replacement = 1000.0;
        // The filled-in dialog replaces the menu's own, so the computation reads name cwStatic,
        // datum 200 and velocity 1000 from it.
        menu.waveDialog = confirmedDialog("cwStatic", datum, replacement);
        menu.computeConvertedWave(receivers);

        // The result column is looked up by the name the dialog reports.
        int column = receivers.column_indexOfColumn(menu.waveDialog.getEnteredName());
        assertTrue(column >= 0);
        for (int i = 0; i < surface.length; i++) {
            // For row 0: 1000*(200-238)/1000 = -38, minus 1000*12/360 = 33.333, gives -71.333.
            double expected = 1000.0 * (datum - base[i]) / replacement - 1000.0 * (surface[i] - base[i]) / vs;
            assertEquals(expected, receivers.getDouble(i, column), 1e-6);
        }
        // the column is in the project database as well
        assertTrue(session.getDatabase().hasColumn(receivers.name(), menu.waveDialog.getEnteredName()));
    }
}
