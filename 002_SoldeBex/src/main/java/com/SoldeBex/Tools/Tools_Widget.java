/*
 * Reads numbers out of Swing text fields without throwing on bad text, and switches whole
 * component trees on or off. Both extract methods strip all white space with
 * Tools_Strings.removeSpace before they parse. The clamp comes last, so a default outside the
 * range is forced into it too.
 */
package com.SoldeBex.Tools;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextField;

/**
 * Helpers for reading numbers out of text fields and for switching whole panels on and off.
 * <p>
 * The extract methods never change the field (they are called from document listeners, where changing the text
 * is not allowed): white space in the text is ignored ("7 000" reads as 7000), text that is not a number gives
 * the default, and the result is put into [min, max] (the ends may come in either order), the default included.
 */
public class Tools_Widget
{
	/** The number in the field, or the default; within [min, max]. */
	public static double extractDouble(JTextField field, double defaultValue, double min, double max)
	{
		// A null field is read like null text, which gives the default clamped to the range.
		return extractDouble(field == null ? null : field.getText(), defaultValue, min, max);
	}

	/** The number in the text, or the default; within [min, max]. */
	public static double extractDouble(String text, double defaultValue, double min, double max)
	{
		double low = Math.min(min, max);
		double high = Math.max(min, max);
		double value = defaultValue;
		if (text != null)
		{
			try
			{
				double parsed = Double.parseDouble(Tools_Strings.removeSpace(text));
				// "NaN" parses without an error. It is skipped here so that the default stays.
				if (!Double.isNaN(parsed))
					value = parsed;
			}
			catch (NumberFormatException notNumber)
			{
				value = defaultValue;
			}
		}
		// A NaN default can still reach this point. Math.max and Math.min would pass NaN through,
		// so the low end is returned instead.
		if (Double.isNaN(value))
			return low;
		return Math.max(low, Math.min(high, value));
	}

	/**
	 * The whole number in the field, or the default; within [min, max]. A number with decimals is rounded to the
	 * nearest whole one.
	 */
	public static int extractInteger(JTextField field, int defaultValue, int min, int max)
	{
		int low = Math.min(min, max);
		int high = Math.max(min, max);
		// A long lets whole numbers beyond int parse and then clamp instead of failing:
		// "3000000000" with a maximum of 100 gives 100.
		long value = defaultValue;
		String text = field == null ? null : field.getText();
		if (text != null)
		{
			String trimmed = Tools_Strings.removeSpace(text);
			try
			{
				value = Long.parseLong(trimmed);
			}
			catch (NumberFormatException notWhole)
			{
				try
				{
					// This fallback takes decimals. Math.round rounds halves up, so "2.5" gives 3
					// and "-2.5" gives -2.
					double parsed = Double.parseDouble(trimmed);
					if (!Double.isNaN(parsed))
						value = Math.round(parsed);
				}
				catch (NumberFormatException notNumber)
				{
					value = defaultValue;
				}
			}
		}
		// The clamp happens in long, so the cast to int can never overflow.
		return (int) Math.max(low, Math.min(high, value));
	}

	/** Enables or disables the component and, with {@code recursive}, everything inside it. */
	public static void setEnabled(Component component, boolean enabled, boolean recursive)
	{
		if (component == null)
			return;
		component.setEnabled(enabled);
		if (recursive && component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
				setEnabled(child, enabled, true);
		}
	}
}
