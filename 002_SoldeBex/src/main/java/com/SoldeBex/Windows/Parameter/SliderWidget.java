/*
 * Keeps one number in value, with the range in minimum and maximum, and mirrors it on a JSlider
 * that has SLIDER_STEPS + 1 positions and on a text field. Changes come in three ways: slider
 * moves go through stateChanged, Enter or focus loss on the field goes through takeTypedValue, and
 * the check box goes through enableParts. When the widget sets its own parts it does so through
 * showValue and showText. These raise the updating flag so that the events they cause are not
 * taken as user changes. The listener is told only after the new value is stored and shown.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for one number: a slider over a range with a text field that shows the value and takes a typed one, in a
 * row with a titled border. With a check-box text the row starts with a check box that switches the value on and
 * off ({@link #isCheckSelected()}); slider and field are enabled only while it is ticked.
 * <p>
 * The listener hears {@code handleParameterWidgetChanged(this)} when the user has changed the value (a slider drag
 * is reported once, when the knob is let go) or ticked the check box. A typed value outside the range is clamped
 * to it while the range is locked ({@link #setRangeLocked(boolean)}, the initial state); an unlocked range grows to
 * take it in.
 */
public class SliderWidget extends LinearLayoutWidget implements ChangeListener, ActionListener
{
	private static final long serialVersionUID = 1L;

	/** Number of slider positions between the ends of the range. */
	protected static final int SLIDER_STEPS = 1000;

	/** Width of the value field in characters. */
	protected static final int FIELD_COLUMNS = 7;

	protected final IParameterWidgetListener listener;
	protected final JCheckBox checkBox;
	protected final JSlider slider;
	protected final JTextField valueField;

	protected double minimum;
	protected double maximum;
	protected double value;
	protected boolean rangeLocked = true;

	/** True while the widget sets its own parts, so that their events are not taken as user changes. */
	protected boolean updating;

	/**
	 * @param listener  hears the user's changes (may be null)
	 * @param checkText text of the check box; null or empty for none
	 * @param title     title of the border
	 * @param spacing   gap in pixels between the parts and around them
	 * @param value     initial value (put into the range)
	 * @param minimum   one end of the range
	 * @param maximum   the other end of the range
	 */
	public SliderWidget(IParameterWidgetListener listener, String checkText, String title, int spacing, double value,
			double minimum, double maximum)
	{
		super(Direction.Horizontal, spacing, title);
		this.listener = listener;
		// The ends are put in order and the start value is clamped into them; NaN becomes the
		// minimum.
		this.minimum = Math.min(minimum, maximum);
		this.maximum = Math.max(minimum, maximum);
		this.value = clamp(value, this.minimum, this.maximum);

		checkBox = checkText == null || checkText.isEmpty() ? null : new JCheckBox(checkText);
		// The slider works only in whole positions from 0 to 1000, whatever the range. positionOf
		// and valueAt convert between positions and values.
		slider = new JSlider(0, SLIDER_STEPS, 0);
		valueField = new JTextField(FIELD_COLUMNS);
		valueField.setHorizontalAlignment(JTextField.RIGHT);
		try
		{
			if (checkBox != null)
			{
				// The box starts unticked, so enableParts later disables the slider and the field.
				checkBox.setSelected(false);
				checkBox.addActionListener(this);
				addComponent(checkBox, 0);
			}
			addComponent(slider, 10);
			addComponent(valueField, 0);
			// The value is shown before the change listener is added, so setting the start value
			// is never reported.
			showValue();
			slider.addChangeListener(this);
			valueField.addActionListener(this);
			valueField.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusLost(FocusEvent event)
				{
					// Leaving the field also takes its text, so a number typed without pressing
					// Enter is kept.
					takeTypedValue();
				}
			});
			enableParts();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/** The value shown. */
	public double getDoubleValue()
	{
		return value;
	}

	/** True when the check box is ticked; true as well for a slider without a check box. */
	public boolean isCheckSelected()
	{
		return checkBox == null || checkBox.isSelected();
	}

	/** Locked: typed values are clamped to the range. Unlocked: the range grows to take in a typed value. */
	public void setRangeLocked(boolean locked)
	{
		rangeLocked = locked;
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
		try
		{
			// Skips the events caused by showValue setting the slider.
			if (updating)
				return;
			// The value comes from the position, so dragging snaps to one of the 1001 possible
			// values.
			value = valueAt(slider.getValue(), minimum, maximum);
			// Only the text is refreshed, so the field follows the knob during a drag without the
			// slider being set again.
			showText();
			// getValueIsAdjusting is true while the knob is dragged, so the listener hears once,
			// at release.
			if (!slider.getValueIsAdjusting())
				notifyListener();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == checkBox)
			{
				enableParts();
				notifyListener();
			}
			else if (event.getSource() == valueField)
			{
				takeTypedValue();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/** Takes the number in the field: clamps it or grows the range, moves the slider and tells the listener. */
	protected void takeTypedValue()
	{
		try
		{
			if (updating)
				return;
			String text = valueField.getText().trim();
			// Unchanged text returns at once. Enter followed by a focus loss therefore reports
			// only once, and a value that falls between slider positions is not snapped.
			if (text.equals(formattedValue()))
				return;
			double typed;
			try
			{
				typed = Double.parseDouble(text);
			}
			catch (NumberFormatException notNumber)
			{
				// Text that is not a number is replaced by the current value.
				showText();
				return;
			}
			// "NaN" and "Infinity" parse without an error and are turned away here.
			if (Double.isNaN(typed) || Double.isInfinite(typed))
			{
				showText();
				return;
			}
			if (rangeLocked)
			{
				typed = clamp(typed, minimum, maximum);
			}
			else
			{
				// Growing the range changes the decimals and every slider position. Example: [0,
				// 10] with 25 typed becomes [0, 25], and the knob goes to the end.
				minimum = Math.min(minimum, typed);
				maximum = Math.max(maximum, typed);
			}
			// The comparison comes after clamping. Typing 50 on a locked [0, 10] range that
			// already holds 10 shows "10.00" again and reports nothing.
			boolean changed = typed != value;
			value = typed;
			// The slider moves to the nearest position, while value keeps the exact number typed.
			showValue();
			if (changed)
				notifyListener();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void notifyListener()
	{
		if (listener != null)
			listener.handleParameterWidgetChanged(this);
	}

	protected void enableParts()
	{
		boolean active = isCheckSelected();
		// Without a check box both parts are always enabled.
		slider.setEnabled(active);
		valueField.setEnabled(active);
	}

	/** Puts the value into the slider and the field without reporting it. */
	protected void showValue()
	{
		updating = true;
		try
		{
			slider.setValue(positionOf(value, minimum, maximum));
		}
		finally
		{
			// The finally block clears the flag even when setValue throws, so later user events
			// are not ignored.
			updating = false;
		}
		// Called after the flag is cleared, because showText raises and clears it by itself.
		showText();
	}

	protected void showText()
	{
		updating = true;
		try
		{
			valueField.setText(formattedValue());
		}
		finally
		{
			updating = false;
		}
	}

	/** The value as the field shows it. */
	protected String formattedValue()
	{
		// The range sets the decimals, so the field shows as many digits as one slider step needs.
		return Tools_Strings.getString(value, decimalsFor(minimum, maximum));
	}

	/** The value into [minimum, maximum]. */
	protected static double clamp(double value, double minimum, double maximum)
	{
		if (Double.isNaN(value))
			return minimum;
		return Math.max(minimum, Math.min(maximum, value));
	}

	/** The slider position (0..{@link #SLIDER_STEPS}) nearest to {@code value}. */
	protected static int positionOf(double value, double minimum, double maximum)
	{
		double span = maximum - minimum;
		// The negated test also catches a span of zero and a NaN span.
		if (!(span > 0))
			return 0;
		// Example: [0, 10] with value 2.5 gives 0.25 * 1000 = position 250.
		long position = Math.round((clamp(value, minimum, maximum) - minimum) / span * SLIDER_STEPS);
		return (int) Math.max(0, Math.min(SLIDER_STEPS, position));
	}

	/** The value at a slider position, rounded to the decimals that one slider step needs. */
	protected static double valueAt(int position, double minimum, double maximum)
	{
		double span = maximum - minimum;
		if (!(span > 0))
			return minimum;
		int clamped = Math.max(0, Math.min(SLIDER_STEPS, position));
		// The two end positions return the exact ends, so rounding cannot land just beside them.
		if (clamped == 0)
			return minimum;
		if (clamped == SLIDER_STEPS)
			return maximum;
		// Example: [0, 10] at position 333 gives 3.33. Two decimals are needed, and the result
		// stays 3.33.
		double raw = minimum + span * clamped / SLIDER_STEPS;
		double scale = Math.pow(10, decimalsFor(minimum, maximum));
		return Math.round(raw * scale) / scale;
	}

	/** Decimals needed to tell two neighbouring slider positions apart (0 for steps of 1 or more). */
	protected static int decimalsFor(double minimum, double maximum)
	{
		// Examples: [0, 10] gives a step of 0.01 and 2 decimals. [0, 3] gives a step of 0.003, so
		// ceil(2.52) = 3 decimals. A span of 1000 or more gives 0 decimals, and the count never
		// goes above 10.
		double step = Math.abs(maximum - minimum) / SLIDER_STEPS;
		if (!(step > 0) || step >= 1)
			return 0;
		return Math.min(10, (int) Math.ceil(-Math.log10(step)));
	}
}
