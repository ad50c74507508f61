/*
 * Copies a list of files into the import folder of a project, which the parameters name by a
 * directory and a project name. The project folder is checked first, then the file list, then each
 * file just before it is copied. So a missing file ends the run with the earlier copies already
 * made and listed in imported. A history line is added and the session saved only when the target
 * is the session's open project, compared by canonical path.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.File;
import java.util.ArrayList;

/**
 * Imports chosen files into a refraction project: copies each of them into the project's import folder
 * ({@link RefractionSession#IMPORT_FOLDER}) and, when the project is the one open, notes the import in its history.
 * Filled in by ImportSettingsDialog2: the folder of the projects, the project's name and the list of files.
 */
public class FileImportAction extends BaseAction {

	/** parameter: folder that holds the projects */
	public static final String KEY_DIRECTORY = "directory";
	/** parameter: name of the project (a folder in the directory) */
	public static final String KEY_PROJECT = "project";
	/** parameter: list of the files to import */
	public static final String KEY_FILES = "files";

	/** paths of the copies made by the last run */
	public final ArrayList<String> imported = new ArrayList<>();

	public FileImportAction() {
		actionName = "File import";
		modified = true;
		complete = false;
	}

	/** the project folder that the parameters name (with separator), null when they name none */
	public String projectFolder() {
		String directory = parameters.string_get(KEY_DIRECTORY, "");
		String project = parameters.string_get(KEY_PROJECT, "");
		// An empty part gives null, which execute reports as no such project.
		if (directory == null || directory.isEmpty() || project == null || project.isEmpty())
			return null;
		return Tools_FileSystem.withSeparator(new File(directory, project).getPath());
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		// Cleared first, so imported reflects only this run, also when the run fails early.
		imported.clear();
		try {
			String folder = projectFolder();
			if (folder == null || !new File(folder).isDirectory()) {
				failureReason = "no such project: " + folder;
				failed = true;
				return false;
			}
			ArrayList<String> files = parameters.stringList_get(KEY_FILES);
			if (files == null || files.isEmpty()) {
				failureReason = "no files were chosen";
				failed = true;
				return false;
			}
			String target = Tools_FileSystem.confirmSubDirectoryExists(folder, RefractionSession.IMPORT_FOLDER);
			for (int i = 0; i < files.size(); i++) {
				File source = new File(files.get(i));
				// Checked per file inside the loop, so files before a bad one have already been
				// copied.
				if (!source.isFile()) {
					failureReason = "not a file: " + source.getPath();
					failed = true;
					return false;
				}
				if (monitor != null) {
					monitor.setMessage_Level1(source.getName());
					// The percent is shown before file i is copied; e.g. the third of four files
					// shows 50.0.
					monitor.setPercentDone(100.0 * i / files.size());
				}
				// Plain concatenation relies on target ending with a separator. Two sources with
				// the same file name map to the same copy path, and imported then lists it twice.
				String copy = target + source.getName();
				Tools_FileSystem.copyFile(source.getPath(), copy);
				imported.add(copy);
			}
			RefractionSession session = RefractionSession.getInstance();
			String open = session.isOpen() ? session.projectPath() : null;
			// Canonical paths, so that relative paths, links or other spellings of the same folder
			// compare equal.
			if (open != null && new File(open).getCanonicalFile().equals(new File(folder).getCanonicalFile())) {
				session.getHistory().addWithTime("imported " + imported.size() + " file(s) into " + RefractionSession.IMPORT_FOLDER);
				session.saveSession();
			}
			finishMessage = imported.size() + " file(s) imported into " + target;
			complete = true;
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}
}
