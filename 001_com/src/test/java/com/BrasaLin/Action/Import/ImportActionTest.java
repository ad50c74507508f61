/*
 * Exercises the folder and subdirectory imports against one session and one project, lineB,
 * created under a fresh temporary home. A folder tree is imported under a chosen name, and the
 * name ".." is refused. A second project, lineC, then supplies a subdirectory that is copied into
 * lineB. A second copy with replacing off keeps the copied file. Picking lineB itself from the
 * projects folder is refused. The steps must run in this order: the keep check needs the file
 * written by the first subdirectory import, and lineB's path is read before lineC becomes the
 * current project.
 */
package com.BrasaLin.Action.Import;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Action.TaskDialogCloser;
import com.SoldeBex.Shared.SharedApplicationData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The folder and subdirectory imports as the project menu runs them (session.runAction): a folder becomes a
 * folder of the project's import folder under the chosen name; folders of the projects folder become subdirectories
 * of a project (kept or replaced), and a project is never imported into itself.
 */
class ImportActionTest {

    @Test
    void foldersAreCopiedIntoTheProject() throws Exception {
        // The closer stays open for every import below and is closed when the block ends, even
        // when an assertion throws.
        try (TaskDialogCloser closer = new TaskDialogCloser()) {
            copyFolders();
        }
    }

    static void copyFolders() throws Exception {
        // Each run points the shared home path at a new temporary directory before any project is
        // created.
        Path home = Files.createTempDirectory("import_home");
        SharedApplicationData.singleton().setHomePath(home.toString());
        RefractionSession session = RefractionSession.getInstance();
        assertTrue(session.createProject("lineB"));
        // Read right after lineB is created; once lineC is created, projectPath returns lineC's
        // folder, so lineB's path has to be captured here.
        String project = session.projectPath();

        Path source = Files.createTempDirectory("field");
        // A nested folder with one file, so the check at the end proves the copy keeps the
        // subfolder structure.
        Files.createDirectories(source.resolve("day1"));
        Files.writeString(source.resolve("day1").resolve("picks.txt"), "101 12.5\n");

        ImportAction folder = new ImportAction();
        folder.parameters.string_put(ImportAction.KEY_PROJECT, project);
        folder.parameters.string_put(ImportAction.KEY_PATH, source.toString());
        folder.parameters.string_put(ImportAction.KEY_NAME, "survey");
        assertTrue(session.runAction(folder), folder.failureReason);
        // The chosen name "survey" takes the place of the source folder's own name under the
        // project's import folder.
        Path copied = Path.of(project, RefractionSession.IMPORT_FOLDER, "survey", "day1", "picks.txt");
        assertEquals("101 12.5\n", Files.readString(copied));

        ImportAction badName = new ImportAction();
        badName.parameters.string_put(ImportAction.KEY_PROJECT, project);
        badName.parameters.string_put(ImportAction.KEY_PATH, source.toString());
        badName.parameters.string_put(ImportAction.KEY_NAME, "..");
        // Run through execute with no monitor; returning false is the refusal.
        assertFalse(badName.execute(null));

        // a second project's folders become subdirectories of lineB
        assertTrue(session.createProject("lineC"));
        Path lineC = Path.of(session.projectPath());
        Files.createDirectories(lineC.resolve("tomo"));
        Files.writeString(lineC.resolve("tomo").resolve("model.txt"), "v 1800\n");
        // The parent of lineC is taken as the projects folder that also holds lineB, which the
        // self-import check below relies on.
        String root = lineC.getParent().toString();

        SubdirectoryImportAction sub = new SubdirectoryImportAction();
        sub.parameters.string_put(SubdirectoryImportAction.KEY_ROOT, lineC.toString());
        sub.parameters.string_put(SubdirectoryImportAction.KEY_TARGET, project);
        sub.parameters.stringList_put(SubdirectoryImportAction.KEY_SUBDIRECTORIES, List.of("tomo"));
        assertTrue(session.runAction(sub), sub.failureReason);
        // The subdirectory lands directly under lineB's folder, not under the import folder.
        assertEquals("v 1800\n", Files.readString(Path.of(project, "tomo", "model.txt")));

        // kept when not to be replaced
        Files.writeString(lineC.resolve("tomo").resolve("model.txt"), "v 2000\n");
        SubdirectoryImportAction keep = new SubdirectoryImportAction();
        keep.parameters.string_put(SubdirectoryImportAction.KEY_ROOT, lineC.toString());
        keep.parameters.string_put(SubdirectoryImportAction.KEY_TARGET, project);
        keep.parameters.stringList_put(SubdirectoryImportAction.KEY_SUBDIRECTORIES, List.of("tomo"));
        keep.parameters.bool_put(SubdirectoryImportAction.KEY_REPLACE, false);
        // With replacing off the action still succeeds; it only skips the existing subdirectory,
        // which is why the file keeps "v 1800" and nothing is listed as imported.
        assertTrue(keep.execute(null));
        assertEquals("v 1800\n", Files.readString(Path.of(project, "tomo", "model.txt")));
        assertEquals(0, keep.imported.size());

        SubdirectoryImportAction itself = new SubdirectoryImportAction();
        itself.parameters.string_put(SubdirectoryImportAction.KEY_ROOT, root);
        itself.parameters.string_put(SubdirectoryImportAction.KEY_TARGET, project);
        // The only subdirectory picked from the projects folder is lineB's own folder name, and
        // the target is lineB.
        itself.parameters.stringList_put(SubdirectoryImportAction.KEY_SUBDIRECTORIES,
                List.of(Path.of(project).getFileName().toString()));
        assertFalse(itself.execute(null));
    }
}
