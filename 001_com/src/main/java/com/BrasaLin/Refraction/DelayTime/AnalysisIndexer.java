/*
 * Turns a pick's offset and time into a refractor number under one of three rules, fixed at
 * construction. DelayTimeCalculator uses layerOf to sort picks into refractors and layerCount to
 * know how many to solve. The static helpers convert a rule to and from its ordinal or its enum
 * name.
 */
package com.BrasaLin.Refraction.DelayTime;

/**
 * How the delay-time analysis indexes the picks into refractor layers (DelayValueDialog): by the offset windows of
 * the delay-time list, by a fixed crossover velocity (the dialog's value, m/s: picks whose apparent velocity
 * offset/time reaches it belong to the refractor), or by a fixed crossover offset (the value in distance units).
 */
public class AnalysisIndexer
{
	public enum AnalysisMethod
	{
		OffsetWindows("Offset windows of the delay-time list"),
		CrossoverVelocity("Apparent velocity above the value"),
		CrossoverOffset("Offset beyond the value");

		public final String Description;

		AnalysisMethod(String description)
		{
			Description = description;
		}
	}

	protected final AnalysisMethod method;
	protected final double value;
	protected final DelayTimeList layers;

	public AnalysisIndexer(AnalysisMethod method, double value, DelayTimeList layers)
	{
		// A null method falls back to offset windows.
		this.method = method == null ? AnalysisMethod.OffsetWindows : method;
		this.value = value;
		this.layers = layers;
	}

	/**
	 * The refractor (1 ..) of a pick at the given offset and time (ms); 0 when the pick belongs to none. With a
	 * crossover rule there is one refractor: picks beyond the crossover are on it, the others are direct arrivals.
	 */
	public int layerOf(double offset, double timeMs)
	{
		double distance = Math.abs(offset);
		switch (method)
		{
			case CrossoverVelocity:
				if (timeMs <= 0)
					return 0;
				// The factor 1000 turns ms into seconds, so the apparent velocity is in distance
				// units per second. Example: offset 300 and time 150 ms give 2000, which reaches a
				// value of 1800 and puts the pick on refractor 1.
				return 1000.0 * distance / timeMs >= value ? 1 : 0;
			case CrossoverOffset:
				return distance >= value ? 1 : 0;
			default:
				// Unlike the crossover rules, this passes the signed offset to the delay-time
				// list.
				return layers == null ? 0 : layers.indexOf(0, 0, offset);
		}
	}

	/** the number of refractors the rule can give */
	public int layerCount()
	{
		if (method != AnalysisMethod.OffsetWindows)
			return 1;
		// Without a delay-time list there are no refractors, so the calculator solves nothing.
		return layers == null ? 0 : layers.getLayerCount();
	}

	public static int toIndex(AnalysisMethod method)
	{
		return method == null ? 0 : method.ordinal();
	}

	public static AnalysisMethod fromIndex(int index)
	{
		// Indices out of range give the first method, offset windows.
		AnalysisMethod[] values = AnalysisMethod.values();
		if (index < 0 || index >= values.length)
			return values[0];
		return values[index];
	}

	public static AnalysisMethod fromName(String name)
	{
		// Matches the enum constant name exactly (case matters), not the Description. A null or
		// unknown name gives offset windows.
		for (AnalysisMethod method : AnalysisMethod.values())
			if (method.name().equals(name))
				return method;
		return AnalysisMethod.values()[0];
	}
}
