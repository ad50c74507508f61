/*
 * Builds the body of a Swing HTML string piece by piece, putting a "<br>" between entries but
 * never before the first, and wraps it in "<html>" only when toHtml is called, so entries can
 * still be added afterwards.
 */
package com.BrasaLin.Windows.Shared;

/**
 * Builds a small HTML text for Swing labels and tool tips: lines of text and "name: value" pairs,
 * each on its own line, with the characters HTML reserves escaped.
 */
public class HtmlTextBuilder
{
	protected final StringBuilder body = new StringBuilder();

	public void addLine(String text)
	{
		if (body.length() > 0) body.append("<br>");
		body.append(escape(text));
	}

	/** a line "name: value" with the name in bold */
	public void addPair(String name, String value)
	{
		if (body.length() > 0) body.append("<br>");
		body.append("<b>").append(escape(name)).append(":</b> ").append(escape(value));
	}

	public String toHtml()
	{
		return "<html>" + body + "</html>";
	}

	/**
	 * Returns an empty string for null. Otherwise it copies the text and replaces "<", ">" and "&"
	 * with entities and each newline with "<br>", so "a<b\nc" becomes "a&lt;b<br>c".
	 */
	protected static String escape(String text)
	{
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '\n': sb.append("<br>"); break;
				default: sb.append(c);
			}
		return sb.toString();
	}
}
