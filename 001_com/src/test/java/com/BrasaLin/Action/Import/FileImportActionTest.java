/*
 * Creates a project under a temporary home, imports two small text files with FileImportAction and
 * checks that their contents arrive unchanged in the project's import folder. A second action with
 * a project name that was never created must return false and set failed. Both actions take their
 * directory, project name and file list from parameters set by key, and both are executed directly
 * with a null monitor.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The file import (SegyMenu → ImportSettingsDialog2) copies the chosen files into the project's import folder. */
class FileImportActionTest {

    @Test
    void chosenFilesAreCopiedIntoTheOpenProject() throws Exception {
        // A new temporary home for each run keeps this run's projects apart from earlier ones in
        // the shared application data.
        Path home = Files.createTempDirectory("statics_home");
        SharedApplicationData.singleton().setHomePath(home.toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("lineA"));

        Path source = Files.createTempDirectory("picks");
        Path a = Files.writeString(source.resolve("shot101.txt"), "101 12.5\n");
        Path b = Files.writeString(source.resolve("shot102.txt"), "102 13.0\n");

        FileImportAction action = new FileImportAction();
        action.parameters.string_put(FileImportAction.KEY_DIRECTORY, SharedApplicationData.staticsProjectPath());
        action.parameters.string_put(FileImportAction.KEY_PROJECT, "lineA");
        action.parameters.stringList_put(FileImportAction.KEY_FILES, List.of(a.toString(), b.toString()));
        assertTrue(action.execute(null), action.failureReason);

        Path imported = Path.of(session.projectPath(), RefractionSession.IMPORT_FOLDER);
        assertEquals("101 12.5\n", Files.readString(imported.resolve("shot101.txt")));
        assertEquals("102 13.0\n", Files.readString(imported.resolve("shot102.txt")));
        // imported holds one entry for each copied file, two here.
        assertEquals(2, action.imported.size());

        // Same directory and file, but the project was never created, so the import has no target
        // folder.
        FileImportAction missing = new FileImportAction();
        missing.parameters.string_put(FileImportAction.KEY_DIRECTORY, SharedApplicationData.staticsProjectPath());
        missing.parameters.string_put(FileImportAction.KEY_PROJECT, "noSuchLine");
        missing.parameters.stringList_put(FileImportAction.KEY_FILES, List.of(a.toString()));
        assertFalse(missing.execute(null));
        assertTrue(missing.failed);
    }
}
