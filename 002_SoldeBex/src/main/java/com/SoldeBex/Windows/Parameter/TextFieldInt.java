/*
 * Holds an integer parameter in a right-aligned text field. The field keeps only the two bounds.
 * Parsing and clamping happen in Tools_Widget.extractInteger on every getInt call, so setRange
 * affects later reads and leaves text already typed untouched.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Tools.Tools_Widget;

import javax.swing.JTextField;

/**
 * A text field for a whole number within a range ({@link #setRange(int, int)}; any int until one is set).
 * {@link #getInt(int)} reads the number the way {@link Tools_Widget#extractInteger} does: text that is no number
 * gives the default, and the result always lies in the range.
 */
public class TextFieldInt extends JTextField
{
	private static final long serialVersionUID = 1L;

	protected int minimum = Integer.MIN_VALUE;
	protected int maximum = Integer.MAX_VALUE;

	public TextFieldInt()
	{
		super();
		// Numbers line up on their last digit, the way columns of figures read.
		setHorizontalAlignment(JTextField.RIGHT);
	}

	/** Sets the range of the number; the ends may be given in either order. */
	public void setRange(int minimum, int maximum)
	{
		// The ends are sorted here so the range always has minimum <= maximum. For example,
		// setRange(10, 1) stores 1..10.
		this.minimum = Math.min(minimum, maximum);
		this.maximum = Math.max(minimum, maximum);
	}

	/** The number in the field, {@code defaultValue} when the text is none; put into the range. */
	public int getInt(int defaultValue)
	{
		return Tools_Widget.extractInteger(this, defaultValue, minimum, maximum);
	}
}
