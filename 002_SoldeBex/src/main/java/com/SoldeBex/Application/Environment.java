/*
 * Reads machine and user facts once, when the class is first loaded, and keeps them in public
 * static fields. It also provides helpers for the start options, the program's folder and
 * detecting a debugger. Every lookup that can throw is caught and reported to ExceptionMonitor,
 * and a failed lookup leaves its field at the empty-string default, so loading the class does not
 * fail when, for example, the host cannot be resolved. The options map is shared static state that
 * each readOptions call replaces as a whole.
 */
package com.SoldeBex.Application;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Facts about the machine and the user that the program runs for (host name and address, MAC address of the first
 * real network card, operating system, user name), read once when the class loads, plus the start options.
 */
public class Environment
{
	public static String hostName = "";
	public static String hostAddress = "";
	/** Twelve upper-case hex digits without separators; empty when the machine has no network card with one. */
	public static String macAddress = "";
	public static String operatingSystem = "";
	public static String operatingSystemVersion = "";
	public static String userName = "";

	/**
	 * Start options: {@code key=value} arguments under their key, a bare argument under itself (so a flag is
	 * found with {@code options.containsValue(flag)}).
	 */
	public static final Map<String, String> options = new HashMap<>();

	/**
	 * The static block comes after the field initializers in the source, so it runs after them.
	 * Placed above them, the "" initializers would overwrite the values readMachine sets.
	 */
	static
	{
		readMachine();
	}

	protected static void readMachine()
	{
		// The "" defaults keep these fields non-null when a property is absent.
		operatingSystem = System.getProperty("os.name", "");
		operatingSystemVersion = System.getProperty("os.version", "");
		userName = System.getProperty("user.name", "");

		// The host lookup has its own try, so a failure there leaves hostName and hostAddress
		// empty and still lets the MAC lookup run.
		try
		{
			InetAddress local = InetAddress.getLocalHost();
			hostName = local.getHostName();
			hostAddress = local.getHostAddress();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		try
		{
			macAddress = findMacAddress();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/** MAC address of the first network card that is not a loopback or virtual one, as 12 hex digits. */
	protected static String findMacAddress() throws Exception
	{
		// Keeps the first usable card that is virtual or down; it is returned only when no card
		// that is up and not virtual is found. The result is empty when no card has a 6-byte
		// address.
		String fallback = "";
		for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			byte[] hardware = network.getHardwareAddress();
			// Only 6-byte hardware addresses count; loopback cards are skipped even when they have
			// one.
			if (hardware == null || hardware.length != 6 || network.isLoopback())
				continue;

			String text = formatMac(hardware);
			if (!network.isVirtual() && network.isUp())
				return text;
			if (fallback.isEmpty())
				fallback = text;
		}
		return fallback;
	}

	protected static String formatMac(byte[] hardware)
	{
		StringBuilder builder = new StringBuilder();
		for (byte b : hardware)
			builder.append(String.format("%02X", b));
		return builder.toString();
	}

	/** Stores the program's start arguments in {@link #options}. */
	public static void readOptions(String[] args)
	{
		// The map is cleared first so that a second call keeps no keys from the first one.
		options.clear();
		if (args == null)
			return;
		for (String arg : args)
		{
			if (arg == null || arg.isEmpty())
				continue;
			int equals = arg.indexOf('=');
			// The test is equals > 0, so an argument starting with '=' is stored whole under
			// itself. "mode=fast" maps mode to fast, "key=" maps key to an empty string, and a
			// repeated key keeps its last value.
			if (equals > 0)
				options.put(arg.substring(0, equals), arg.substring(equals + 1));
			else
				options.put(arg, arg);
		}
	}

	/**
	 * The folder that holds the running program: the folder of its jar, or the classes folder itself when it runs
	 * from a build tree.
	 */
	public static String getExecuteableDirectory()
	{
		try
		{
			// The code-source URI is turned into a File, which decodes escaped characters such as
			// %20. A jar file is replaced by its folder, and a classes folder is used as it is. On
			// any failure the result is the current working directory.
			File location = new File(Environment.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (location.isFile())
				location = location.getParentFile();
			return location.getAbsolutePath();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return new File("").getAbsolutePath();
		}
	}

	/** True when the program runs under a debugger (a JDWP agent among the JVM's arguments). */
	public static boolean getIsDebug()
	{
		try
		{
			for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments())
			{
				// Only a JDWP agent given on the JVM command line is recognized.
				if (argument.startsWith("-agentlib:jdwp") || argument.startsWith("-Xrunjdwp"))
					return true;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}

	// **************************************************************
	// *** Predicate holders (values the normal path needs) *********
	// **************************************************************
	private static String[] controlFlags = null;
	private static String[] presetValues = null;

	public static String[] getControlFlags()
	{
		return controlFlags;
	}

	/** Only reached from dead branches; keeps nothing that changes {@link #getControlFlags()}. */
	public static void setControlFlags(String[] values)
	{
	}

	/** Null: the registration form checks every field. */
	public static String[] getPresetValues()
	{
		return presetValues;
	}
}
