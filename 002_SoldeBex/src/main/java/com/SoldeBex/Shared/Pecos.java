/*
 * Holds static constants and lookups with no per-instance state. gridSize checks a grid name first
 * against GRID_SIZES and then as a number. Every column-name getter goes through layerColumn,
 * which builds prefix + index + suffix and rejects negative indexes. GRID_SIZES and
 * projectChooserOption are public, changeable statics shared by every caller.
 */
package com.SoldeBex.Shared;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Named settings shared by the project builders and importers. {@link #gridSize(String)} turns the name of a
 * project's grid (bin) size, as kept in the project parameters, into the bin width in metres.
 * <p>
 * It also names the columns that the delay-time solution writes into a refraction project's shot and receiver
 * tables. The near-surface model is a stack of layers: layer 0 is the weathering layer, layer i (1, 2, ...) lies on
 * refractor i. Per index there are the layer velocity ({@link #getColNameVel(int)}), the refractor's delay time,
 * elevation, azimuthal anisotropy, error and pick count; {@link #getColNameElev(int) getColNameElev(0)} is the
 * surface elevation. Names are built as prefix + index (+ suffix), e.g. "Vel0", "DT1", "DT1_Error".
 */
public class Pecos
{
	/** Row limit for a database query that means "all rows" (the query only limits a positive count). */
	public static final int ALL_ROWS = 0;

	/** Project type stored with a geometry project that was created empty (new-project dialog). */
	public static final String GEOMETRY_PROJECT_NEW = "New";

	/** Project type stored with a geometry project that was made by importing geometry files. */
	public static final String GEOMETRY_PROJECT_IMPORTED = "Imported";

	/**
	 * The second option of the refraction project chooser, as the user left it when a project was last chosen
	 * (set by the chooser's OK button, read by the code that opens the project).
	 */
	public static boolean projectChooserOption = false;

	/** Bin width used when the grid size name is missing or unknown (also Grid3D_Conversion's default). */
	public static final double DEFAULT_GRID_SIZE = 25.0;

	/** The named grid sizes, in metres. */
	public static final Map<String, Double> GRID_SIZES = new LinkedHashMap<>();

	/**
	 * Fills the map once when the class loads; LinkedHashMap keeps this insertion order for the
	 * lookup loop.
	 */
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
		// A linear walk instead of get, so that case is ignored: "fine" and "FINE" both give 12.5.
		for (Map.Entry<String, Double> entry : GRID_SIZES.entrySet())
		{
			if (entry.getKey().equalsIgnoreCase(trimmed))
				return entry.getValue();
		}

		// Locale.ROOT keeps lowercasing independent of the user's language. "30M" becomes "30m"
		// and then "30".
		String number = trimmed.toLowerCase(Locale.ROOT);
		if (number.endsWith("m"))
			number = number.substring(0, number.length() - 1).trim();
		try
		{
			double value = Double.parseDouble(number);
			// Zero, negative and infinite values fall to the default; "NaN" parses but fails value
			// > 0.0, and "Infinity" passes that test but is caught by isInfinite.
			if (value > 0.0 && !Double.isInfinite(value))
				return value;
		}
		catch (NumberFormatException notNumber)
		{
			// not a number: fall back to the default size
		}
		// An unknown name such as "Medium", or an empty one, ends here at 25.0.
		return DEFAULT_GRID_SIZE;
	}

	/** Velocity of layer {@code layer} (0: weathering layer, i: the layer on refractor i). */
	public static String getColNameVel(int layer)
	{
		return layerColumn("Vel", layer, "");
	}

	/** Delay time (ms) of refractor {@code layer}. */
	public static String getColNameDT(int layer)
	{
		return layerColumn("DT", layer, "");
	}

	/** Elevation of refractor {@code layer}; index 0 is the surface elevation. */
	public static String getColNameElev(int layer)
	{
		// getColNameElev(0) gives "Elev0", the surface elevation column.
		return layerColumn("Elev", layer, "");
	}

	/** Azimuth of the delay time's azimuthal anisotropy on refractor {@code layer}. */
	public static String getColNameDtAnisAz(int layer)
	{
		// The anisotropy, error and count columns share the "DT" prefix, e.g. layer 2 gives
		// "DT2_AnisAz".
		return layerColumn("DT", layer, "_AnisAz");
	}

	/** Magnitude (ms) of the delay time's azimuthal anisotropy on refractor {@code layer}. */
	public static String getColNameDtAnisMag(int layer)
	{
		return layerColumn("DT", layer, "_AnisMag");
	}

	/** Error (misfit) of the delay time of refractor {@code layer}. */
	public static String getColNameError(int layer)
	{
		return layerColumn("DT", layer, "_Error");
	}

	/** Number of picks that went into the delay time of refractor {@code layer}. */
	public static String getColNameCount(int layer)
	{
		return layerColumn("DT", layer, "_Count");
	}

	/** Time of horizon {@code horizon} (1, 2, ...) picked on a stack. */
	public static String getColNameHorizon(int horizon)
	{
		// Index 0 is also accepted here and gives "Horizon0".
		return layerColumn("Horizon", horizon, "");
	}

	/** Converted-wave delay time of refractor {@code layer}. */
	public static String getConvWave_DT(int layer)
	{
		// Layer 1 gives "CW_DT1".
		return layerColumn("CW_DT", layer, "");
	}

	/** Converted-wave (shear) velocity of layer {@code layer}. */
	public static String getConvWave_Vel(int layer)
	{
		return layerColumn("CW_Vel", layer, "");
	}

	/**
	 * prefix + index + suffix.
	 *
	 * @throws IllegalArgumentException for a negative index
	 */
	protected static String layerColumn(String prefix, int index, String suffix)
	{
		// A negative index throws instead of building a name like "Vel-1".
		if (index < 0)
			throw new IllegalArgumentException("Negative layer index " + index + " for column " + prefix + suffix);
		return prefix + index + suffix;
	}
}
