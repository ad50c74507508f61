/*
 * FileImportAction is run on a new project with two small SEG-Y files and a text file given in
 * mixed order. The test then reads the project's record of input files back through getTraceInfos
 * and getFileInfo. Only the readable SEG-Y files are kept, numbered by name. Each entry carries
 * its copied path and an opened dataset whose trace count and sample count match what writeSegy
 * wrote. Indices outside the list give null.
 */
package com.BrasaLin.Refraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Action.Import.FileImportAction;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The record of a project's input SEG-Y files (RefractionSession.getTraceInfos / getFileInfo, read by the SEG-Y
 * header export and the trace-file writer): the readable SEG-Y files that the file import copied into the
 * project, numbered in the order of their names; other files are left out.
 */
class ProjectSegyFilesTest {

    static Path writeSegy(Path folder, String name, int traces) throws Exception {
        // The layout is a 3600-byte file header followed by traces of a 240-byte header plus 4
        // samples of 4 bytes each. The binary-header shorts at 3216, 3220 and 3224 are the SEG-Y
        // sample interval, samples per trace (4, which samplesPerTrace reads back) and format code
        // 1, IBM float.
        ByteBuffer file = ByteBuffer.allocate(3600 + traces * (240 + 4 * 4));
        file.putShort(3216, (short) 2000).putShort(3220, (short) 4).putShort(3224, (short) 1);
        for (int t = 0; t < traces; t++)
            file.putInt(3600 + t * 256 + 240, Segy.floatToIbm(t + 1.0f));
        return Files.write(folder.resolve(name), file.array());
    }

    @Test
    void importedSegyFilesAreTheProjectsNumberedInputFiles() throws Exception {
        SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("statics_home").toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("segyfiles"));

        Path source = Files.createTempDirectory("field");
        Path b = writeSegy(source, "line_b.sgy", 2);
        Path a = writeSegy(source, "line_a.sgy", 3);
        Path notes = Files.writeString(source.resolve("notes.txt"), "observer notes\n");
        FileImportAction action = new FileImportAction();
        action.parameters.string_put(FileImportAction.KEY_DIRECTORY, SharedApplicationData.staticsProjectPath());
        action.parameters.string_put(FileImportAction.KEY_PROJECT, "segyfiles");
        // The list order is b, then notes, then a. The record must still put line_a first and drop
        // notes.txt.
        action.parameters.stringList_put(FileImportAction.KEY_FILES, List.of(b.toString(), notes.toString(), a.toString()));
        assertTrue(action.execute(null), action.failureReason);

        // Only the two SEG-Y files are counted.
        assertEquals(2, session.getTraceInfos().size());
        RefractionSession.TraceInfo first = session.getFileInfo(0);
        assertEquals("line_a.sgy", first.name);
        assertEquals(3, ((Segy) first.dataset).traceCount());
        assertEquals(4, first.dataset.samplesPerTrace());
        assertEquals(2, ((Segy) session.getFileInfo(1).dataset).traceCount());
        // getFileInfo(1) points to the copy in the project's import folder, not to the source
        // file.
        assertTrue(Files.isSameFile(Path.of(session.projectPath(), RefractionSession.IMPORT_FOLDER, "line_b.sgy"),
                Path.of(session.getFileInfo(1).path)));
        // Positions past the end and negative positions both give null instead of throwing.
        assertNull(session.getFileInfo(2));
        assertNull(session.getFileInfo(-1));
    }
}
