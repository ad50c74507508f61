/*
 * Wraps java.io and java.nio file operations in static helpers that mostly report a failure to
 * ExceptionMonitor and answer null, false or an empty list; only the copy methods rethrow. Folder
 * paths go through withSeparator. Listing goes through list, which sorts by name and keeps only
 * folders or only regular files. files builds the recursive listing by calling itself on each
 * sub-folder that list returns.
 */
package com.SoldeBex.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File and folder helpers. Folder paths handed out by this class end with the file separator, so that callers can
 * append a file name directly ({@code dir + name}).
 */
public class Tools_FileSystem
{
	/** The path with a file separator at its end. */
	public static String withSeparator(String path)
	{
		// A forward slash also counts, so "C:/data/" is left as it is, while "data" gets the
		// platform separator added.
		if (path.endsWith(File.separator) || path.endsWith("/"))
			return path;
		return path + File.separator;
	}

	/**
	 * Makes sure that the folder {@code name} exists inside {@code parent} (creating both as needed).
	 *
	 * @return the sub-folder's path ending with the separator, or null when it could not be created
	 */
	public static String confirmSubDirectoryExists(String parent, String name)
	{
		try
		{
			File directory;
			// No parent means the name alone, and no name means the parent alone; when both are
			// null or empty the path is empty and the method returns null.
			if (parent == null || parent.isEmpty())
				directory = new File(name == null ? "" : name);
			else if (name == null || name.isEmpty())
				directory = new File(parent);
			else
				directory = new File(parent, name);

			String path = directory.getPath();
			if (path.isEmpty())
				return null;
			// isDirectory is checked again after a failed mkdirs in case another process created
			// the folder in between. A regular file at the path still gives null.
			if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
				return null;
			return withSeparator(path);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/** True when a regular file exists at the path. */
	public static boolean exists_file(String path)
	{
		if (path == null || path.isEmpty())
			return false;
		return new File(path).isFile();
	}

	/** True when anything (folder or file) exists at the path. */
	public static boolean exists_path(String path)
	{
		if (path == null || path.isEmpty())
			return false;
		return new File(path).exists();
	}

	/**
	 * Deletes a regular file.
	 *
	 * @return true when the file is gone afterwards (also when there was none)
	 */
	public static boolean deleteFile(String path)
	{
		try
		{
			if (path == null || path.isEmpty())
				return true;
			File file = new File(path);
			// For anything that is not a regular file, the result is true only when nothing exists
			// there, so a folder at the path gives false.
			if (!file.isFile())
				return !file.exists();
			// A failed delete still counts as success when the file has gone anyway.
			return file.delete() || !file.exists();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	/**
	 * Deletes a folder with everything in it (or a single file).
	 *
	 * @return true when nothing is left at the path
	 */
	public static boolean deletePathIfExists(String path)
	{
		try
		{
			if (path == null || path.isEmpty())
				return true;
			Path root = new File(path).toPath();
			// NOFOLLOW_LINKS counts a broken link as existing, so it is deleted too. walkFileTree
			// does not follow links by default, so a linked folder is removed as a link and its
			// target's contents stay.
			if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS))
				return true;
			Files.walkFileTree(root, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException
				{
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException
				{
					// failure is set when the folder's listing failed; throwing it stops the walk,
					// and the outer catch returns false.
					if (failure != null)
						throw failure;
					// Runs after all of the folder's contents are gone, so the folder is empty
					// when deleted.
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
			// The result is checked again after the walk rather than assumed from it.
			return !Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	/**
	 * The regular files in a folder, sorted by name.
	 *
	 * @param fullPath true: full paths; false: file names only
	 * @return the list (empty when the folder does not exist)
	 */
	public static ArrayList<String> files(String directory, boolean fullPath)
	{
		return files(directory, fullPath, false);
	}

	/**
	 * The regular files in a folder, sorted by name; with {@code recursive} also those in all its sub-folders
	 * (depth first, each folder's own files before those of its sub-folders; linked folders are not entered).
	 *
	 * @param fullPath true: full paths; false: paths relative to {@code directory} (just the name for a file
	 *                 directly in it)
	 * @return the list (empty when the folder does not exist)
	 */
	public static ArrayList<String> files(String directory, boolean fullPath, boolean recursive)
	{
		// The folder's own files come first, and the contents of each sub-folder are appended
		// after them.
		ArrayList<String> result = list(directory, fullPath, false);
		if (!recursive)
			return result;
		for (String folder : list(directory, false, true))
		{
			String folderPath = withSeparator(directory) + folder;
			if (Files.isSymbolicLink(new File(folderPath).toPath()))
				continue; // a linked folder may lead back up the tree
			for (String file : files(folderPath, fullPath, true))
				result.add(fullPath ? file : folder + File.separator + file);
		}
		return result;
	}

	/**
	 * The sub-folders of a folder, sorted by name.
	 *
	 * @param fullPath true: full paths ending with the separator; false: folder names only
	 * @return the list (empty when the folder does not exist)
	 */
	public static ArrayList<String> subdirectories(String directory, boolean fullPath)
	{
		return list(directory, fullPath, true);
	}

	protected static ArrayList<String> list(String directory, boolean fullPath, boolean folders)
	{
		ArrayList<String> result = new ArrayList<>();
		if (directory == null || directory.isEmpty())
			return result;
		// listFiles returns null for a path that is not a folder or that cannot be read, and that
		// gives an empty list.
		File[] children = new File(directory).listFiles();
		if (children == null)
			return result;
		// Sorted by String order of the names, which is case-sensitive: "B.txt" comes before
		// "a.txt".
		Arrays.sort(children, Comparator.comparing(File::getName));
		for (File child : children)
		{
			if (folders ? !child.isDirectory() : !child.isFile())
				continue;
			// Name-only results are the same for files and folders; only full folder paths get the
			// separator.
			if (!fullPath)
				result.add(child.getName());
			else if (folders)
				result.add(withSeparator(child.getPath()));
			else
				result.add(child.getPath());
		}
		return result;
	}

	/** The last element of a path (file or folder name), ignoring a separator at the end. */
	public static String getObjectName(String path)
	{
		if (path == null)
			return "";
		// Backslashes become slashes first so they split on every platform; File drops a trailing
		// slash, so "a\b\" gives "b".
		return new File(convertToUnixFileName(path)).getName();
	}

	/** The path with backslashes turned into forward slashes. */
	public static String convertToUnixFileName(String path)
	{
		if (path == null)
			return null;
		return path.replace('\\', '/');
	}

	/** Copies a file, replacing the target. */
	public static void copyFile(String source, String target) throws Exception
	{
		try
		{
			File targetFile = new File(target);
			File parent = targetFile.getAbsoluteFile().getParentFile();
			// The target's folders are created first; if that fails, Files.copy throws and the
			// error is reported and rethrown.
			if (parent != null)
				parent.mkdirs();
			Files.copy(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/** Copies the folder {@code name} of {@code sourceParent}, with everything in it, into {@code targetParent}. */
	public static void copySubdirectory(String sourceParent, String targetParent, String name) throws Exception
	{
		try
		{
			// The copy keeps the folder's name: sourceParent/name goes to targetParent/name.
			final Path source = new File(sourceParent, name).toPath();
			final Path target = new File(targetParent, name).toPath();
			if (!Files.isDirectory(source))
				throw new IOException("No folder to copy: " + source);
			Files.walkFileTree(source, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException
				{
					// relativize maps the source root to an empty path, so the target folder
					// itself is created, and empty sub-folders are copied too.
					Files.createDirectories(target.resolve(source.relativize(dir)));
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException
				{
					// Existing target files are replaced; files that are only in the target stay.
					Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
					return FileVisitResult.CONTINUE;
				}
			});
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Copies a class-path resource (e.g. a document shipped in the jar) to a temporary file that is deleted when
	 * the program ends, so that it can be opened by another program.
	 *
	 * @param resource resource name, absolute ("/a/b.pdf") or relative to the class path root
	 * @return the temporary file, or null when there is no such resource
	 */
	public static File createTempFileFromResource(String resource)
	{
		if (resource == null || resource.isEmpty())
			return null;
		// Class.getResourceAsStream resolves a name without a leading slash against this class's
		// package, so the slash is added to search from the class-path root.
		String absolute = resource.startsWith("/") ? resource : "/" + resource;
		try (InputStream in = Tools_FileSystem.class.getResourceAsStream(absolute))
		{
			if (in == null)
				return null;
			String name = new File(absolute).getName();
			int dot = name.lastIndexOf('.');
			// The extension is kept so the other program can tell the file type; a name without a
			// dot gets ".tmp".
			String suffix = dot >= 0 ? name.substring(dot) : ".tmp";
			String prefix = dot > 0 ? name.substring(0, dot) : name;
			// File.createTempFile rejects prefixes shorter than three characters, so "ab" becomes
			// "ab___".
			if (prefix.length() < 3)
				prefix = prefix + "___";
			File file = File.createTempFile(prefix, suffix);
			// Registered before the copy, so the file is also removed at exit when the copy fails.
			file.deleteOnExit();
			// REPLACE_EXISTING is needed because createTempFile has already made the empty file.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
}
