/*
 * Loads one plug-in jar with the program's own loader as parent, then picks the plug-in class. A
 * manifest-named class is loaded and created directly. Otherwise each class entry is loaded
 * without initialization, and the first one that passes isPluginClass is created through its
 * no-argument constructor. Every failure is recorded with ExceptionMonitor and rethrown. The jar
 * file is opened only for the search; the loader itself keeps serving the plug-in's classes
 * afterwards.
 */
package com.SoldeBex.Plugins;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Class loader for one plug-in jar. The program's own classes (IPlugin and the core) come from the parent loader,
 * so the plug-in's classes see the same types. {@link #loadPlugin()} finds the plug-in class in the jar: the class
 * named by the manifest attribute {@value #PLUGIN_CLASS_ATTRIBUTE} when there is one, otherwise the first concrete
 * class of the jar that implements {@link IPlugin}; it is created through its public no-argument constructor.
 */
public class PluginClassLoader extends URLClassLoader
{
	/** Manifest attribute that names the plug-in class. */
	public static final String PLUGIN_CLASS_ATTRIBUTE = "Plugin-Class";

	protected final URL jarUrl;

	public PluginClassLoader(URL url)
	{
		// With this loader as parent, classes the core already has, such as IPlugin, resolve to
		// the same Class objects, so the cast in create succeeds.
		super(new URL[] { url }, PluginClassLoader.class.getClassLoader());
		this.jarUrl = url;
	}

	/**
	 * Loads and creates the plug-in of this jar.
	 *
	 * @throws Exception when the jar cannot be read, holds no plug-in class, or the class cannot be created
	 */
	public IPlugin loadPlugin() throws Exception
	{
		try
		{
			// This needs a file: URL; any other scheme fails here and is reported like the other
			// failures.
			File file = new File(jarUrl.toURI());
			try (JarFile jar = new JarFile(file))
			{
				String named = namedPluginClass(jar);
				// A named class is used even if scanning would find another one. If it is not a
				// valid plug-in class, create throws and no scan follows.
				if (named != null)
					return create(loadClass(named));

				for (String className : classNames(jar))
				{
					Class<?> candidate;
					try
					{
						// Passing false means static initializers do not run while classes are
						// only being inspected. Classes whose dependencies are missing raise
						// LinkageError and are skipped.
						candidate = Class.forName(className, false, this);
					}
					catch (LinkageError | ClassNotFoundException unusable)
					{
						continue;
					}
					if (isPluginClass(candidate))
						return create(candidate);
				}
			}
			throw new Exception("No plug-in class (implementing " + IPlugin.class.getName() + ") in " + file);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected String namedPluginClass(JarFile jar) throws Exception
	{
		Manifest manifest = jar.getManifest();
		if (manifest == null)
			return null;
		Attributes attributes = manifest.getMainAttributes();
		String value = attributes.getValue(PLUGIN_CLASS_ATTRIBUTE);
		if (value == null || value.trim().isEmpty())
			return null;
		return value.trim();
	}

	/** Names of the top-level and nested classes in the jar, in jar order. */
	protected static ArrayList<String> classNames(JarFile jar)
	{
		ArrayList<String> names = new ArrayList<>();
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements())
		{
			JarEntry entry = entries.nextElement();
			String name = entry.getName();
			if (entry.isDirectory() || !name.endsWith(".class") || name.startsWith("META-INF/"))
				continue;
			if (name.endsWith("module-info.class") || name.endsWith("package-info.class"))
				continue;
			// Example: the entry com/x/A$B.class becomes com.x.A$B.
			names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
		}
		return names;
	}

	protected static boolean isPluginClass(Class<?> candidate)
	{
		int modifiers = candidate.getModifiers();
		// Non-static member classes are excluded because they have no constructor that works
		// without an outer instance.
		return IPlugin.class.isAssignableFrom(candidate) && !candidate.isInterface() && !Modifier.isAbstract(modifiers)
				&& Modifier.isPublic(modifiers) && (!candidate.isMemberClass() || Modifier.isStatic(modifiers));
	}

	protected static IPlugin create(Class<?> pluginClass) throws Exception
	{
		if (!isPluginClass(pluginClass))
			throw new Exception(pluginClass.getName() + " is not a plug-in class (implementing " + IPlugin.class.getName() + ")");
		return (IPlugin) pluginClass.getDeclaredConstructor().newInstance();
	}
}
