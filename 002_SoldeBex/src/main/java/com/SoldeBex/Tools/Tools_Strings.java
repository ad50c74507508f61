/*
 * Static text helpers that keep no state between calls. Every number is formatted with
 * Locale.ROOT, so a point always separates the decimals whatever the user's locale is. The
 * cleaning methods walk the text one character at a time and keep the order of what they let
 * through. The three line splitters (comma, blank and quoted) work the same way on null: it gives
 * an empty list, never an exception.
 */
package com.SoldeBex.Tools;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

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
		// NaN and the infinities skip String.format and come back as Double.toString gives them,
		// for example "Infinity".
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		// Math.max keeps a negative count from building a pattern such as "%.-1f", which
		// String.format would reject. Example: 3.14159 with 2 decimals gives "3.14".
		return String.format(Locale.ROOT, "%." + Math.max(0, decimals) + "f", value);
	}

	/** The value with a fixed number of decimals; the float is printed as its shortest decimal form first. */
	public static String getString(float value, int decimals)
	{
		if (Float.isNaN(value) || Float.isInfinite(value))
			return Float.toString(value);
		// Going through Float.toString drops the noise that widening brings. A direct cast makes
		// 0.1f into 0.10000000149011612, which shows at eight decimals, while parsing "0.1" gives
		// 0.1.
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
			// Both tests are needed. isWhitespace misses the no-break space, which isSpaceChar
			// catches, and isSpaceChar misses tabs and line ends.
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
			// This drops tabs, line ends and every accented or non-Latin letter, not only control
			// characters. All three quote characters go as well.
			if (c < 32 || c > 126 || c == '"' || c == '\'' || c == '`')
				continue;
			// Only printable ASCII reaches this point. With fileName, blanks become underscores
			// before the trim, so " a b " gives "_a_b_" and not "a_b".
			if (fileName && (c == ' ' || FILE_NAME_CHARACTERS.indexOf(c) >= 0))
				c = '_';
			builder.append(c);
		}
		// The trim runs last, so ends that are left blank after filtering are cut too: "\t x "
		// gives "x".
		return builder.toString().trim();
	}

	/** Text like "2 d 01:02:03", "01:02:03" or "02:03" for a number of seconds (negative counts as 0). */
	public static String runTimeMessage(int seconds)
	{
		int total = Math.max(0, seconds);
		// Example: 90061 seconds gives 1 day, 25 % 24 = 1 hour, 1501 % 60 = 1 minute and 1 second,
		// so the result is "1 d 01:01:01".
		int days = total / 86400;
		int hours = (total / 3600) % 24;
		int minutes = (total / 60) % 60;
		int rest = total % 60;
		if (days > 0)
			return String.format(Locale.ROOT, "%d d %02d:%02d:%02d", days, hours, minutes, rest);
		if (hours > 0)
			return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, rest);
		// Below one hour the minutes still take two digits: 75 gives "01:15".
		return String.format(Locale.ROOT, "%02d:%02d", minutes, rest);
	}

	/** True when the text starts with a digit. */
	public static boolean startsWithNumber(String text)
	{
		// Character.isDigit also accepts non-ASCII digits, not only '0' to '9'.
		return text != null && !text.isEmpty() && Character.isDigit(text.charAt(0));
	}

	/** True when the text starts with the prefix, case ignored. */
	public static boolean startsWithIgnoreCase(String text, String prefix)
	{
		if (text == null || prefix == null)
			return false;
		// regionMatches returns false when the prefix is longer than the text, so no length check
		// is needed. An empty prefix always matches.
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** True when the character occurs twice in a row in the text (e.g. an empty field ",,"). */
	public static boolean containsDoubleChar(String text, char c)
	{
		if (text == null)
			return false;
		// Example: for ',' the text is searched for ",,".
		return text.contains(new String(new char[] { c, c }));
	}

	/** True when the text (white space around it ignored) is a number. */
	public static boolean canConvertToDouble(String text)
	{
		if (text == null)
			return false;
		try
		{
			// parseDouble also accepts "NaN", "Infinity", hexadecimal forms and a trailing 'd' or
			// 'f', so all of these count as numbers.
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
		// The last separator of either kind is used, so a dot in a folder name such as
		// "dir.v2/file" is not taken for a suffix.
		int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		// This covers three cases: no dot (-1), a dot inside the folder part, and a name that
		// starts with a dot, so ".profile" stays whole. Example: "data/run.txt" has its dot at 8
		// and its separator at 4, which gives "data/run".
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
		// Both sides are lower-cased with Locale.ROOT, so "DATA.TXT" already counts as ending in
		// "txt".
		if (name.toLowerCase(Locale.ROOT).endsWith(dotted.toLowerCase(Locale.ROOT)))
			return name;
		return name + dotted;
	}

	/**
	 * The value with as many decimals as a range of {@code range} needs to show about four significant digits
	 * (range 1000: none, range 1: three, range 0.01: five; at most ten). Without a usable range the value's own size
	 * decides. A point is the decimal separator.
	 */
	public static String doubleToString(double value, double range)
	{
		return doubleToString(value, range, false);
	}

	/**
	 * Like {@link #doubleToString(double, double)}; with {@code trimZeros} the zeros at the end of the decimals (and
	 * a point left alone) are dropped: 2.500 becomes 2.5, 3.000 becomes 3.
	 */
	public static String doubleToString(double value, double range, boolean trimZeros)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);

		// Examples: range 1000 gives floor(log10) = 3, so 3 - 3 = 0 decimals. Range 0.5 gives
		// floor(-0.30) = -1, so 4 decimals. Range 0.01 gives 5. From 10000 up the count would be
		// negative, and Math.max holds it at 0.
		double scale = Math.abs(range);
		if (scale == 0.0 || Double.isNaN(scale) || Double.isInfinite(scale))
			scale = Math.abs(value);
		int decimals = 0;
		if (scale > 0.0)
			decimals = Math.max(0, Math.min(10, 3 - (int) Math.floor(Math.log10(scale))));

		String text = String.format(Locale.ROOT, "%." + decimals + "f", value);
		// The trim only runs when there is a point, so "100" is never cut down to "1".
		if (trimZeros && text.indexOf('.') >= 0)
		{
			int end = text.length();
			// The text holds a '.', so this loop stops at the point at the latest and end never
			// reaches 0.
			while (text.charAt(end - 1) == '0')
				end--;
			if (text.charAt(end - 1) == '.')
				end--;
			text = text.substring(0, end);
		}
		// Small negative values round to "-0", "-0." or "-0.000". The minus sign is dropped so
		// that no negative zero is shown.
		if (text.startsWith("-") && text.matches("-0(\\.0*)?"))
			text = text.substring(1);
		return text;
	}

	/**
	 * True when the text is a usable name: only ASCII letters and digits, plus underscores when
	 * {@code allowUnderscore} and spaces when {@code allowSpace}. Null or empty text is not.
	 */
	public static boolean isAlphaNumeric(String text, boolean allowUnderscore, boolean allowSpace)
	{
		if (text == null || text.isEmpty())
			return false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// The ASCII ranges are checked by hand, unlike Character.isLetterOrDigit, so accented
			// letters and non-ASCII digits fail the test.
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| (allowUnderscore && c == '_') || (allowSpace && c == ' ');
			if (!ok)
				return false;
		}
		return true;
	}

	/**
	 * The text with only ASCII letters, digits, spaces and the characters {@code _ - .} left; everything else
	 * (punctuation, quotes, operators, control and non-ASCII characters) is dropped. Null becomes "".
	 */
	public static String removeMostSpecialChars(String text)
	{
		if (text == null)
			return "";
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '_'
					|| c == '-' || c == '.')
				builder.append(c);
		}
		return builder.toString();
	}

	/** The words of the text, separated by white space (blank, tab, line ends). Null gives no words. */
	public static ArrayList<String> tokenizer(String text)
	{
		ArrayList<String> words = new ArrayList<>();
		if (text == null)
			return words;
		// StringTokenizer's default delimiters are blank, tab, newline, carriage return and form
		// feed. It never returns empty tokens.
		StringTokenizer tokens = new StringTokenizer(text);
		while (tokens.hasMoreTokens())
			words.add(tokens.nextToken());
		return words;
	}

	/**
	 * The pieces of the text between any of the {@code delimiters} characters (runs of delimiters count as one);
	 * with {@code returnDelimiters} each delimiter is a piece of its own as well. Null gives no pieces.
	 */
	public static ArrayList<String> tokenizer(String text, String delimiters, boolean returnDelimiters)
	{
		ArrayList<String> words = new ArrayList<>();
		if (text == null)
			return words;
		// Null delimiters become an empty set, so the whole text is one piece, or no piece when
		// the text is empty.
		StringTokenizer tokens = new StringTokenizer(text, delimiters == null ? "" : delimiters, returnDelimiters);
		while (tokens.hasMoreTokens())
			words.add(tokens.nextToken());
		return words;
	}

	/**
	 * The comma-separated fields of a line, each trimmed. With {@code keepEmpty} every comma separates (so ",,"
	 * gives an empty field and there are always commas + 1 fields); without, empty fields are dropped.
	 */
	public static ArrayList<String> tokenizer_comma(String text, boolean keepEmpty)
	{
		return split(text, keepEmpty, false);
	}

	/**
	 * The fields of a line separated by blanks or tabs. Without {@code keepEmpty} runs of blanks count as one
	 * separator and the line's ends are ignored; with it every single blank or tab separates.
	 */
	public static ArrayList<String> tokenizer_space(String text, boolean keepEmpty)
	{
		return split(text, keepEmpty, true);
	}

	/**
	 * The fields of a delimited line (e.g. CSV): every separator separates, so empty fields are kept; a field in
	 * double quotes may hold the separator, and two double quotes inside it stand for one. Fields outside quotes are
	 * trimmed; quoted text is kept as it is. Null gives no fields.
	 */
	public static ArrayList<String> tokenizer_improved(String text, char separator)
	{
		ArrayList<String> fields = new ArrayList<>();
		if (text == null)
			return fields;

		StringBuilder field = new StringBuilder();
		StringBuilder quoted = null;
		boolean inQuotes = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (inQuotes)
			{
				// Inside quotes, two quote characters in a row stand for one. The i++ skips the
				// second of them.
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"')
				{
					quoted.append('"');
					i++;
				}
				else if (c == '"')
					inQuotes = false;
				else
					quoted.append(c);
			}
			else if (c == separator)
			{
				// A quoted field is added as it stands. Any other field is trimmed.
				fields.add(quoted != null ? quoted.toString() : field.toString().trim());
				field.setLength(0);
				quoted = null;
			}
			else if (c == '"' && quoted == null && field.toString().trim().isEmpty())
			{
				quoted = new StringBuilder();
				inQuotes = true;
			}
			else if (quoted == null)
				field.append(c);
		}
		// The last field is added after the loop, so "a,b," gives three fields with "" last, and
		// "" gives one empty field. An unclosed quote keeps the rest of the line. Example: x,
		// "a,""b""" ,y gives x, then a,"b", then y.
		fields.add(quoted != null ? quoted.toString() : field.toString().trim());
		return fields;
	}

	/**
	 * The shared splitter behind tokenizer_comma and tokenizer_space. onBlanks chooses blank and
	 * tab as separators instead of the comma.
	 */
	protected static ArrayList<String> split(String text, boolean keepEmpty, boolean onBlanks)
	{
		ArrayList<String> fields = new ArrayList<>();
		if (text == null)
			return fields;
		// Without this trim a line end at the end of the text would stick to the last field,
		// because only blank and tab separate here: "a b\n" would give "b\n".
		if (onBlanks && !keepEmpty)
			text = text.trim();

		StringBuilder field = new StringBuilder();
		// The loop runs one step past the end. That extra step acts as a separator and flushes the
		// last field, so "a," still gets its empty last field when keepEmpty is set.
		for (int i = 0; i <= text.length(); i++)
		{
			boolean end = i == text.length();
			char c = end ? 0 : text.charAt(i);
			boolean separator = end || (onBlanks ? (c == ' ' || c == '\t') : c == ',');
			if (!separator)
			{
				field.append(c);
				continue;
			}
			// Blank-mode fields are not trimmed, since blanks already separate them; comma fields
			// are.
			String value = onBlanks ? field.toString() : field.toString().trim();
			// Example: "a,,b" gives "a", "", "b" with keepEmpty and "a", "b" without. With
			// keepEmpty, empty text gives one empty field.
			if (keepEmpty || !value.isEmpty())
				fields.add(value);
			field.setLength(0);
		}
		return fields;
	}
}
