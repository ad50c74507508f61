/*
 * Cleans a job label step by step (trim, drop a ".class" ending, turn slashes and backslashes into
 * dots, strip leading dots) and then asks the class loader whether that name loads. Only a name
 * without any dot is tried again, with each job package in front. exists is the one probe used for
 * both tries, and it never initialises the class.
 */
package com.SoldeBex.Shared;

/**
 * Turns the class label of a batch job (as given on the job runner's command line or stored with a queued job) into
 * the fully qualified name that {@code Class.forName} loads.
 * <p>
 * A label is either a full class name ("com.BrasaLin.Job.BenchmarkJob"), a path-like name
 * ("com/BrasaLin/Job/BenchmarkJob.class"), or the simple name of a class in one of the job packages
 * ("BenchmarkJob"). Labels are resolved against the classes that can actually be loaded; a label that names no
 * loadable class comes back in its cleaned form, so that the caller's {@code Class.forName} reports it.
 */
public class ClassNames
{
	/** Packages searched, in order, for a label without a package (the application's job package). */
	protected static final String[] JOB_PACKAGES = { "com.BrasaLin.Job" };

	/**
	 * The class name for a job label.
	 *
	 * @throws IllegalArgumentException when the label is null or blank
	 */
	public static String resolve(String label)
	{
		if (label == null || label.trim().isEmpty())
			throw new IllegalArgumentException("No job class given");

		String name = label.trim();
		// Example: "com/x/Y.class" becomes "com/x/Y" here and "com.x.Y" after the next step.
		if (name.endsWith(".class"))
			name = name.substring(0, name.length() - ".class".length());
		name = name.replace('/', '.').replace('\\', '.');
		// A leading slash has become a leading dot, which is removed here: "/a/B" becomes ".a.B"
		// and then "a.B".
		while (name.startsWith("."))
			name = name.substring(1);

		if (exists(name))
			return name;

		// Only bare simple names get package prefixes; a dotted name that did not load is returned
		// as it is.
		if (name.indexOf('.') < 0)
		{
			for (String pkg : JOB_PACKAGES)
			{
				String candidate = pkg + "." + name;
				if (exists(candidate))
					return candidate;
			}
		}
		return name;
	}

	/** True when a class of that name can be found (it is not initialised). */
	protected static boolean exists(String name)
	{
		if (name.isEmpty())
			return false;
		try
		{
			// The thread's context loader comes first; the loader of this class is used when the
			// thread has none.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null)
				loader = ClassNames.class.getClassLoader();
			// Passing false means probing runs no static initialiser of the job class.
			Class.forName(name, false, loader);
			return true;
		}
		catch (ClassNotFoundException | LinkageError notFound)
		{
			// A class that is found but cannot be linked also counts as missing here.
			return false;
		}
	}
}
