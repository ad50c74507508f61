/*
 * Names the three ways the uphole times can be treated and converts a method to and from its
 * position among the dialog choices and its stored name, falling back to the first method for
 * anything unknown.
 */
package com.BrasaLin.Refraction.DelayTime;

/**
 * How the delay-time statics treat the uphole times of the shots. The order of the values is the order of the
 * choices in the dialogs (DelayModeDialog, DelayTimeDialog, DelayTimeOptionsDialog): index 0 lets the program decide,
 * 1 uses the uphole time as it is, 2 ignores it.
 */
public class DelayTimeModes
{
	public enum UpholeMethod
	{
		/** the shot delay is the computed one unless the uphole time gives a smaller misfit */
		SoftwareDeterminesBest("Software determines best"),
		/** the shot delay is taken from the uphole time */
		JustUseUpholeTime("Just use uphole time"),
		/** uphole times are not used */
		None("None");

		public final String Description;

		UpholeMethod(String description)
		{
			Description = description;
		}
	}

	/** the position of the method among the choices */
	public static int indexOf(UpholeMethod method)
	{
		if (method == null)
			return 0;
		// ordinal() ties positions to declaration order, so reordering the constants changes both
		// the dialog positions and what fromIndex returns.
		return method.ordinal();
	}

	/** the method at a choice position; out-of-range positions give the first (default) method */
	public static UpholeMethod fromIndex(int index)
	{
		UpholeMethod[] values = UpholeMethod.values();
		// For example, -1 or 3 gives SoftwareDeterminesBest.
		if (index < 0 || index >= values.length)
			return values[0];
		return values[index];
	}

	/** the method stored under its name; unknown names give the default */
	public static UpholeMethod fromName(String name)
	{
		// Matches the constant's name, such as "JustUseUpholeTime", not Description; null or an
		// empty string gives the first method.
		for (UpholeMethod method : UpholeMethod.values())
			if (method.name().equals(name))
				return method;
		return UpholeMethod.values()[0];
	}
}
