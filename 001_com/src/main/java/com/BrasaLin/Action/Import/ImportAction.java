/*
 * Copies one folder, with its contents, into a project's import folder under a chosen name; the
 * project, source and name all come from the parameters. The copy is made under the source
 * folder's own name and then renamed. An existing copy at the chosen name is deleted first, and a
 * different folder already at the source's name stops the import. The path of the copy is kept in
 * imported.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.File;

/**
 * Imports a chosen folder into a project: the folder is copied, with everything in it, into the project's import
 * folder ({@link RefractionSession#IMPORT_FOLDER}) under the name given (the folder's own name when none is).
 * Filled in by ImportSettingsDialog: the project's path, the folder and the name.
 */
public class ImportAction extends BaseAction {

	/** parameter: path of the project the folder goes into */
	public static final String KEY_PROJECT = "project";
	/** parameter: the folder to import */
	public static final String KEY_PATH = "path";
	/** parameter: name of the copy (empty: the folder's name) */
	public static final String KEY_NAME = "name";

	/** path of the copy made by the last run */
	public String imported;

	public ImportAction() {
		actionName = "Import";
		modified = true;
		complete = false;
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		// Reset first, so a failed run leaves imported null.
		imported = null;
		try {
			String project = parameters.string_get(KEY_PROJECT, "");
			if (project == null || project.isEmpty() || !new File(project).isDirectory()) {
				failureReason = "no such project: " + project;
				failed = true;
				return false;
			}
			File source = new File(parameters.string_get(KEY_PATH, ""));
			if (!source.isDirectory()) {
				failureReason = "no folder to import: " + source.getPath();
				failed = true;
				return false;
			}
			String name = parameters.string_get(KEY_NAME, "");
			// A blank name falls back to the folder's own name; e.g. a source folder line7 with
			// name "" is copied as line7.
			if (name == null || name.trim().isEmpty())
				name = source.getName();
			name = name.trim();
			// Names that would leave the import folder are refused, such as ".." or one that holds
			// a separator.
			if (name.contains("/") || name.contains("\\") || name.equals("..")) {
				failureReason = "not a folder name: " + name;
				failed = true;
				return false;
			}
			if (monitor != null)
				monitor.setMessage_Level1(source.getName());
			String target = Tools_FileSystem.confirmSubDirectoryExists(
					Tools_FileSystem.withSeparator(project), RefractionSession.IMPORT_FOLDER);
			File copy = new File(target, name);
			// An earlier copy at the chosen name is removed before copying, so the result holds
			// only this source's contents.
			Tools_FileSystem.deletePathIfExists(copy.getPath());
			// copy the folder under its own name next to the target, then give it the chosen name
			File staging = new File(target, source.getName());
			// When the chosen name differs from the source name, the staging path must be free;
			// otherwise the run stops before anything is copied.
			if (!staging.equals(copy) && staging.exists()) {
				failureReason = "the import folder has a " + source.getName() + " already";
				failed = true;
				return false;
			}
			Tools_FileSystem.copySubdirectory(source.getParent(), target, source.getName());
			// With equal names nothing is renamed. Otherwise a failed rename becomes an
			// IOException, which the catch below reports as a failure.
			if (!staging.equals(copy) && !staging.renameTo(copy))
				throw new java.io.IOException("cannot rename " + staging + " to " + copy.getName());
			imported = copy.getPath();
			finishMessage = source.getName() + " imported into " + imported;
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
