/*
 * Names the gather kinds a pick plane can be, each carrying a display string. Sparse is the only
 * constant whose Description differs from its Java name, so looking up by Description and looking
 * up by name() are not interchangeable.
 */
package com.SoldeBex.Windows.Refraction.Picking;

/**
 * The gather a pick is made in. The order is relied upon: pick-plane combo boxes list the first three (or four)
 * constants and map the selected index back with {@code values()[index]}.
 */
public enum PickPlaneEnum
{
	/** Traces of one shot. */
	Shot("Shot"),
	/** Traces of one receiver station. */
	Receiver("Receiver"),
	/** Traces of one CMP bin. */
	Bin("Bin"),
	/** Traces of one sparse (3D) CMP gather. */
	Sparse("Sparse Bin"),
	/** Traces of one offset class. */
	Offset("Offset");

	/** Human readable name, shown in combo boxes and used as the key of settings kept per plane. */
	public final String Description;

	PickPlaneEnum(String description)
	{
		this.Description = description;
	}
}
