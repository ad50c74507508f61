/*
 * Builds every dialog through createChooser. It opens in the folder stored under
 * LAST_DIRECTORY_KEY in the user preferences, and each accepted choice stores its folder back
 * there, so the next chooser starts where the last one ended. The public methods return null on
 * cancel or on an error, and the error goes to ExceptionMonitor. HeadlessException is caught first
 * and rethrown, so a missing screen is not turned into a plain null.
 */
package com.SoldeBex.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.HeadlessException;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File and folder choosers. Each starts in the folder chosen last (kept in the user preferences) and returns
 * the chosen path, or null when the user cancels. Without a screen they throw {@link HeadlessException}.
 */
public class Tools_Chooser
{
	protected static final String LAST_DIRECTORY_KEY = "Tools_Chooser.lastDirectory";

	protected static Preferences preferences()
	{
		// One node for this class's package, so all choosers share the same last-folder entry.
		return Preferences.userNodeForPackage(Tools_Chooser.class);
	}

	protected static JFileChooser createChooser(String title)
	{
		JFileChooser chooser = new JFileChooser();
		String last = preferences().get(LAST_DIRECTORY_KEY, "");
		// The stored folder is used only while it still exists; otherwise the chooser opens in its
		// default folder.
		if (!last.isEmpty() && new File(last).isDirectory())
			chooser.setCurrentDirectory(new File(last));
		if (title != null && !title.isEmpty())
			chooser.setDialogTitle(title);
		return chooser;
	}

	protected static void remember(File chosen)
	{
		// For a file its parent folder is kept. A new name typed into a save dialog is not a
		// directory, so its parent is stored too.
		File directory = chosen.isDirectory() ? chosen : chosen.getAbsoluteFile().getParentFile();
		if (directory != null)
			preferences().put(LAST_DIRECTORY_KEY, directory.getAbsolutePath());
	}

	/** Lets the user choose a folder; returns its path ending with the separator, or null. */
	public static String getDirectory(String title)
	{
		try
		{
			JFileChooser chooser = createChooser(title);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Only folders are listed, and the all-files filter is removed.
			chooser.setAcceptAllFileFilterUsed(false);
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
				return null;
			File chosen = chooser.getSelectedFile();
			// The chosen folder itself is stored, not its parent as remember would store.
			preferences().put(LAST_DIRECTORY_KEY, chosen.getAbsolutePath());
			// Ends with the separator so callers can append a file name directly.
			return Tools_FileSystem.withSeparator(chosen.getAbsolutePath());
		}
		catch (HeadlessException noScreen)
		{
			// Without this catch, the general catch below would swallow the HeadlessException and
			// return null.
			throw noScreen;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/** Lets the user choose an existing file; returns its path, or null. */
	public static String getFileName()
	{
		return getFileName(null, null);
	}

	/** Lets the user choose an existing file, offered through the filter when one is given; returns its path, or null. */
	public static String getFileName(String title, FileFilter filter)
	{
		try
		{
			JFileChooser chooser = createChooser(title);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (filter != null)
				chooser.setFileFilter(filter);
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
				return null;
			remember(chooser.getSelectedFile());
			return chooser.getSelectedFile().getAbsolutePath();
		}
		catch (HeadlessException noScreen)
		{
			throw noScreen;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/** Lets the user choose several files; returns their paths, or null. */
	public static ArrayList<String> getFileNames(String title)
	{
		try
		{
			JFileChooser chooser = createChooser(title);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(true);
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return null;
			ArrayList<String> paths = new ArrayList<>();
			for (File file : chooser.getSelectedFiles())
				paths.add(file.getAbsolutePath());
			// Approving with no files selected gives null, the same as cancelling.
			if (paths.isEmpty())
				return null;
			// Only the folder of the first selected file is remembered.
			remember(chooser.getSelectedFiles()[0]);
			return paths;
		}
		catch (HeadlessException noScreen)
		{
			throw noScreen;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Lets the user choose a file to write. With a suffix (e.g. "txt") only such files are listed and the chosen
	 * name gets the suffix when it lacks it. Returns the path, or null.
	 */
	public static String getSaveFileName(String suffix)
	{
		try
		{
			JFileChooser chooser = createChooser(null);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// "txt" and ".txt" both become "txt"; a null suffix means no filter.
			String extension = suffix == null ? "" : (suffix.startsWith(".") ? suffix.substring(1) : suffix);
			if (!extension.isEmpty())
				chooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
			if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
				return null;
			remember(chooser.getSelectedFile());
			String path = chooser.getSelectedFile().getAbsolutePath();
			// The suffix goes to confirmSuffix without its dot; with no suffix the chosen path is
			// returned as it is.
			return extension.isEmpty() ? path : Tools_Strings.confirmSuffix(path, extension);
		}
		catch (HeadlessException noScreen)
		{
			throw noScreen;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
}
