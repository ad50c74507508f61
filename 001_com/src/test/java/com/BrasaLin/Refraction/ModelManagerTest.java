/*
 * Checks that a RefractionSession project reads its velocity model and time/depth mode straight
 * from tables in the project database. Rows in velocity_functions are grouped into functions by
 * x,y. Each function is sorted by level and interpolated linearly, and functions are blended
 * between their positions. The domain_settings table, when present, switches the database off time
 * mode.
 */
package com.BrasaLin.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Stack.VolumeModel;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The project's velocity functions and its time/depth domain are read from the project database. */
class ModelManagerTest {

    @Test
    void velocityFunctionsOfTheProjectFormTheModel() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("statics_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("volume1"));
        DatabaseConnection db = session.getDatabase();
        // A fresh project has no velocity_functions table and yields an empty model.
        assertEquals(0, session.getModelManager().getVelocityModel().getCount(), "no functions yet");

        db.executeUpdate("CREATE TABLE velocity_functions (x DOUBLE, y DOUBLE, level DOUBLE, velocity DOUBLE)");
        // The rows at (0,0) are inserted out of level order, which the model has to sort.
        db.executeUpdate("INSERT INTO velocity_functions VALUES (0, 0, 1000, 2500), (0, 0, 0, 1500),"
                + " (100, 0, 0, 2000), (100, 0, 1000, 3000)");
        VolumeModel model = session.getModelManager().getVelocityModel();
        assertEquals(2, model.getCount());
        // At (0,0) the levels 0 and 1000 carry 1500 and 2500, so halfway is 2000.
        assertEquals(2000.0, model.getValue(0, 0, 500), 1e-9, "levels sorted, linear in between");
        // At (100,0) level 500 gives 2500. Halfway between x = 0 and x = 100, the mean of 2000 and
        // 2500 is 2250.
        assertEquals(2250.0, model.getValue(50, 0, 500), 1e-9, "midway: mean of both functions");

        assertTrue(db.isTimeMode(), "times unless the database says otherwise");
        db.executeUpdate("CREATE TABLE domain_settings (time_mode BOOLEAN)");
        db.executeUpdate("INSERT INTO domain_settings VALUES (FALSE)");
        // Once time_mode reads FALSE, isTimeMode turns false.
        assertFalse(db.isTimeMode());
    }
}
