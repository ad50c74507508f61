/*
 * Takes a folder through creation, listing, copying and deletion with Tools_FileSystem, checking
 * the path form each call returns.
 */
package com.SoldeBex.Tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Tools_FileSystemTest {

    @Test
    void foldersAreCreatedListedCopiedAndDeleted(@TempDir Path tmp) throws Exception {
        String base = tmp.toString();
        // Returned folder paths end with the separator, so file names can be appended directly, as
        // sub + "z.txt" does below.
        String sub = Tools_FileSystem.confirmSubDirectoryExists(base, "a");
        assertTrue(sub.endsWith(File.separator));
        String deeper = Tools_FileSystem.confirmSubDirectoryExists(sub, "b");
        // Asking again for an existing folder returns the same path.
        assertEquals(deeper, Tools_FileSystem.confirmSubDirectoryExists(sub, "b"));
        assertTrue(Tools_FileSystem.exists_path(deeper));
        // exists_file is false for a folder, even one that exists.
        assertFalse(Tools_FileSystem.exists_file(deeper));

        Files.writeString(Path.of(sub + "z.txt"), "z");
        Files.writeString(Path.of(deeper + "y.txt"), "y");
        assertTrue(Tools_FileSystem.exists_file(sub + "z.txt"));
        assertEquals(List.of("z.txt"), Tools_FileSystem.files(sub, false));
        // true gives full paths and false gives bare names; only direct entries are listed, so
        // y.txt inside b is absent.
        assertEquals(List.of(sub + "z.txt"), Tools_FileSystem.files(sub, true));
        assertEquals(List.of("b"), Tools_FileSystem.subdirectories(sub, false));
        // Full sub-folder paths come back in the same trailing-separator form that
        // confirmSubDirectoryExists returned.
        assertEquals(List.of(deeper), Tools_FileSystem.subdirectories(sub, true));

        String copy = Tools_FileSystem.confirmSubDirectoryExists(base, "copy");
        // Copies folder a from base into copy, nested folder and files included.
        Tools_FileSystem.copySubdirectory(base, copy, "a");
        assertEquals("y", Files.readString(Path.of(copy, "a", "b", "y.txt")));

        assertTrue(Tools_FileSystem.deleteFile(sub + "z.txt"));
        assertFalse(Tools_FileSystem.exists_file(sub + "z.txt"));
        // Deletes a folder that still holds b and y.txt, and reports true again when the folder is
        // already gone.
        assertTrue(Tools_FileSystem.deletePathIfExists(sub));
        assertFalse(Tools_FileSystem.exists_path(sub));
        assertTrue(Tools_FileSystem.deletePathIfExists(sub));
        assertTrue(Tools_FileSystem.files(sub, false).isEmpty());
        // Backslash separators and a trailing separator are handled wherever the test runs, giving
        // the last name b.
        assertEquals("b", Tools_FileSystem.getObjectName("C:\\x\\a\\b\\"));
    }
}
