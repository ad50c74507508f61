package com.SoldeBex.Shared;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Named settings shared by the project builders and importers. {@link #gridSize(String)} turns the name of a
 * project's grid (bin) size, as kept in the project parameters, into the bin width in metres.
 */
public class Pecos
{
	/** Bin width used when the grid size name is missing or unknown (also Grid3D_Conversion's default). */
	public static final double DEFAULT_GRID_SIZE = 25.0;

	/** The named grid sizes, in metres. */
	public static final Map<String, Double> GRID_SIZES = new LinkedHashMap<>();

	static
	{
		GRID_SIZES.put("Fine", 12.5);
		GRID_SIZES.put("Standard", DEFAULT_GRID_SIZE);
		GRID_SIZES.put("Coarse", 50.0);
	}

	/**
	 * The bin width for a grid size name: a named size (case ignored), or the number itself when the name is a
	 * positive number (e.g. "30" or "30m"); {@link #DEFAULT_GRID_SIZE} otherwise.
	 */
	public static double gridSize(String name)
	{
		if (name == null)
			return DEFAULT_GRID_SIZE;

		String trimmed = name.trim();
		for (Map.Entry<String, Double> entry : GRID_SIZES.entrySet())
		{
			if (entry.getKey().equalsIgnoreCase(trimmed))
				return entry.getValue();
		}

		String number = trimmed.toLowerCase(Locale.ROOT);
		if (number.endsWith("m"))
			number = number.substring(0, number.length() - 1).trim();
		try
		{
			double value = Double.parseDouble(number);
			if (value > 0.0 && !Double.isInfinite(value))
				return value;
		}
		catch (NumberFormatException notNumber)
		{
			// not a number: fall back to the default size
		}
		return DEFAULT_GRID_SIZE;
	}
}
