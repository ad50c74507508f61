/*
 * Copies named folders from a root folder into a target project folder, each keeping its name. The
 * parameters give the root, the target, the names and whether existing subfolders are replaced,
 * which is the default. Folders are handled in list order. A missing folder, or one that is the
 * target itself, stops the run, leaving folders already copied in place and listed in imported.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;

import java.io.File;
import java.util.ArrayList;

/**
 * Imports folders of the statics projects folder as subdirectories of a project: each chosen folder is copied,
 * with everything in it, into the target project's folder. Filled in by ImportSubdirectoryDialog: the folder of the
 * projects, the target project's path, the chosen folder names and whether existing subdirectories are replaced.
 */
public class SubdirectoryImportAction extends BaseAction {

	/** parameter: folder that holds the folders to import */
	public static final String KEY_ROOT = "root";
	/** parameter: path of the project the folders go into */
	public static final String KEY_TARGET = "target";
	/** parameter: names of the folders to import */
	public static final String KEY_SUBDIRECTORIES = "subdirectories";
	/** parameter: replace a subdirectory of the same name that the project has already */
	public static final String KEY_REPLACE = "replace";

	/** paths of the subdirectories made by the last run */
	public final ArrayList<String> imported = new ArrayList<>();

	public SubdirectoryImportAction() {
		actionName = "Subdirectory import";
		modified = true;
		complete = false;
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		imported.clear();
		try {
			String root = parameters.string_get(KEY_ROOT, "");
			String target = parameters.string_get(KEY_TARGET, "");
			if (target == null || target.isEmpty() || !new File(target).isDirectory()) {
				failureReason = "no such project: " + target;
				failed = true;
				return false;
			}
			ArrayList<String> names = parameters.stringList_get(KEY_SUBDIRECTORIES);
			if (names == null || names.isEmpty()) {
				failureReason = "no subdirectories were chosen";
				failed = true;
				return false;
			}
			boolean replace = parameters.bool_get(KEY_REPLACE, true);
			// Resolved once, so the self-import check compares real folders and the copies land
			// under the resolved path.
			File targetFolder = new File(target).getCanonicalFile();
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i);
				File source = new File(root, name);
				if (!source.isDirectory()) {
					failureReason = "no folder " + source.getPath();
					failed = true;
					return false;
				}
				// A name that resolves to the target folder itself is refused; e.g. root /p,
				// target /p/x and the name x.
				if (source.getCanonicalFile().equals(targetFolder)) {
					failureReason = "a project cannot be imported into itself: " + name;
					failed = true;
					return false;
				}
				if (monitor != null) {
					monitor.setMessage_Level1(name);
					// The percent is shown before folder i is copied; e.g. the second of four
					// shows 25.0.
					monitor.setPercentDone(100.0 * i / names.size());
				}
				File copy = new File(targetFolder, name);
				// Without replace, an existing subfolder stays as it is and is not listed in
				// imported. With replace, it is deleted first, so only the source's contents
				// remain.
				if (copy.exists()) {
					if (!replace)
						continue;
					Tools_FileSystem.deletePathIfExists(copy.getPath());
				}
				// Copies root/name to target/name.
				Tools_FileSystem.copySubdirectory(root, targetFolder.getPath(), name);
				imported.add(copy.getPath());
			}
			// The count leaves out folders skipped because they already existed.
			finishMessage = imported.size() + " subdirectories imported into " + targetFolder.getPath();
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
