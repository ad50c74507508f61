package com.SoldeBex.Tools;

import java.util.Locale;

/**
 * Text helpers: number formatting, cleaning of names typed by the user or read from files, run-time messages.
 */
public class Tools_Strings
{
	/** Characters that are not allowed in file names on the systems the program runs on. */
	protected static final String FILE_NAME_CHARACTERS = "\\/:*?\"<>|";

	/** The value with a fixed number of decimals (at least 0), with a point as decimal separator. */
	public static String getString(double value, int decimals)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		return String.format(Locale.ROOT, "%." + Math.max(0, decimals) + "f", value);
	}

	/** The value with a fixed number of decimals; the float is printed as its shortest decimal form first. */
	public static String getString(float value, int decimals)
	{
		if (Float.isNaN(value) || Float.isInfinite(value))
			return Float.toString(value);
		return getString(Double.parseDouble(Float.toString(value)), decimals);
	}

	/** The text without any white space (also inside it); null stays null. */
	public static String removeSpace(String text)
	{
		if (text == null)
			return null;
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!Character.isWhitespace(c) && !Character.isSpaceChar(c))
				builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * Cleans text typed by a user or read from a file: drops control characters, characters outside printable
	 * ASCII and quotes, and trims the ends. Null becomes "".
	 */
	public static String removeCrap(String text)
	{
		return removeCrap(text, false);
	}

	/**
	 * Like {@link #removeCrap(String)}; with {@code fileName} the result is also usable as a file name: white space
	 * and characters that file systems do not allow become underscores.
	 */
	public static String removeCrap(String text, boolean fileName)
	{
		if (text == null)
			return "";
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c < 32 || c > 126 || c == '"' || c == '\'' || c == '`')
				continue;
			if (fileName && (c == ' ' || FILE_NAME_CHARACTERS.indexOf(c) >= 0))
				c = '_';
			builder.append(c);
		}
		return builder.toString().trim();
	}

	/** Text like "2 d 01:02:03", "01:02:03" or "02:03" for a number of seconds (negative counts as 0). */
	public static String runTimeMessage(int seconds)
	{
		int total = Math.max(0, seconds);
		int days = total / 86400;
		int hours = (total / 3600) % 24;
		int minutes = (total / 60) % 60;
		int rest = total % 60;
		if (days > 0)
			return String.format(Locale.ROOT, "%d d %02d:%02d:%02d", days, hours, minutes, rest);
		if (hours > 0)
			return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, rest);
		return String.format(Locale.ROOT, "%02d:%02d", minutes, rest);
	}

	/** True when the text starts with a digit. */
	public static boolean startsWithNumber(String text)
	{
		return text != null && !text.isEmpty() && Character.isDigit(text.charAt(0));
	}

	/** True when the text starts with the prefix, case ignored. */
	public static boolean startsWithIgnoreCase(String text, String prefix)
	{
		if (text == null || prefix == null)
			return false;
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** True when the character occurs twice in a row in the text (e.g. an empty field ",,"). */
	public static boolean containsDoubleChar(String text, char c)
	{
		if (text == null)
			return false;
		return text.contains(new String(new char[] { c, c }));
	}

	/** True when the text (white space around it ignored) is a number. */
	public static boolean canConvertToDouble(String text)
	{
		if (text == null)
			return false;
		try
		{
			Double.parseDouble(text.trim());
			return true;
		}
		catch (NumberFormatException notNumber)
		{
			return false;
		}
	}

	/** The file name or path without its suffix (the part from the last '.' of the name on). */
	public static String removeFileSuffix(String name)
	{
		if (name == null)
			return null;
		int dot = name.lastIndexOf('.');
		int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (dot <= separator + 1)
			return name;
		return name.substring(0, dot);
	}

	/** The file name with the suffix at its end (added when missing, case ignored; "txt" and ".txt" alike). */
	public static String confirmSuffix(String name, String suffix)
	{
		if (name == null || suffix == null || suffix.isEmpty())
			return name;
		String dotted = suffix.startsWith(".") ? suffix : "." + suffix;
		if (name.toLowerCase(Locale.ROOT).endsWith(dotted.toLowerCase(Locale.ROOT)))
			return name;
		return name + dotted;
	}
}
