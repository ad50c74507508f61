/*
 * Puts shots 101 and 102 into a new project and builds a gather whose four traces all carry
 * station 102, refractor 1 and a shot delay of 12.5. It also gives the gather a valid predicted
 * position moved by (3, 4). A DelayTimePickWidget on that gather then has its apply and auto-pick
 * buttons clicked on the event thread. After a refresh the test expects shot 102's delay column to
 * hold 12.5 and its x and y to hold 53 and 4. Shot 101 must keep x = 0.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionSession;

import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The delay-time pick widget writes the analysis result of a shot gather to the shot table: "apply" the shot's
 * delay time, "auto pick" the shot's predicted position; both reach the project database.
 */
class DelayTimePickWidgetTest {

    @Test
    void applyAndAutoPickWriteTheShotOfTheGather() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("dt_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        session.createProject("dt_pick");
        session.getDatabase().executeUpdate("INSERT INTO shots (station, x, y, elevation) VALUES (101, 0, 0, 300)");
        session.getDatabase().executeUpdate("INSERT INTO shots (station, x, y, elevation) VALUES (102, 50, 0, 301)");
        // The rows go straight into the database with SQL, and the project is closed and reopened
        // before the widget is used.
        session.closeProject();
        session.openProject("dt_pick");

        // the shot gather of shot 102 after the analysis: refractor 1, shot delay 12.5 ms, moved by (3, 4)
        Ensemble gather = new Ensemble();
        // The header entry names the station column of the shot table; putting 102 in every trace
        // tells the widget which shot row the gather belongs to.
        int station = gather.dictionary().addEntry(Tools_Ensemble.shotTableName, Tools_Ensemble.stationName, DataType.Int);
        for (int k = 0; k < 4; k++) {
            EnsembleTrace trace = gather.addTrace();
            trace.header().putInt(station, 102);
            EnsembleTrace.GeometryError g = trace.geometryErrorData();
            g.sourceIndex = 1;
            g.pickTime = 60.0f + 10.0f * k;
            // Every trace carries the same shot delay at index 1, matching sourceIndex 1; the
            // check reads the delay column Pecos builds for refractor 1.
            g.sourceStatics[1] = 12.5f;
        }
        Ensemble.PredictedCoordinates predicted = gather.predictedCoordinates();
        predicted.valid = true;
        predicted.originalX = 50.0;
        // The expected x is originalX 50 plus deltaX 3, that is 53; shot 102 starts at y = 0, so y
        // must become 4.
        predicted.deltaX = 3.0;
        predicted.deltaY = 4.0;

        // Both clicks run in one event-thread task, apply first, so they happen in this order
        // before refresh.
        SwingUtilities.invokeAndWait(() -> {
            DelayTimePickWidget widget = new DelayTimePickWidget();
            widget.setEnsemble(gather);
            widget.applyButton.doClick();
            widget.autoPickButton.doClick();
        });

        // The session is refreshed, so the checks read the values stored in the project.
        session.refresh();
        Table_Abstract shots = session.shotTable();
        int row = session.getShotIndexMap().get(102);
        assertEquals(12.5, shots.getDouble(row, shots.column_indexOfColumn(Pecos.getColNameDT(1))), 1e-6);
        assertEquals(53.0, shots.getDouble(row, shots.column_indexOfColumn("x")), 1e-9);
        assertEquals(4.0, shots.getDouble(row, shots.column_indexOfColumn("y")), 1e-9);
        int other = session.getShotIndexMap().get(101);
        // Only the shot of the gather changes: shot 101 keeps its x of 0.
        assertEquals(0.0, shots.getDouble(other, shots.column_indexOfColumn("x")), 1e-9);
        session.closeProject();
    }
}
