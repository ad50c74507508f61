/*
 * Holds one program-wide application type in a static field that starts as Refraction. The
 * launcher replaces it once through setApplicationType, and shared code tests it with isRefraction
 * and isVelocity, each of which is exactly one equality check.
 */
package com.SoldeBex.Shared;

/**
 * Which application runs on the shared core. The core serves the refraction-statics workstation and a velocity
 * application; code that both share asks {@link #isRefraction()} / {@link #isVelocity()} to pick the project whose
 * tables it reads (e.g. the SQL dialog's table choices, the header names a time-shift worker offers).
 * <p>
 * The launcher sets the type once at start-up with {@link #setApplicationType(AppType)}, before any window is built.
 * Until then the type is {@link #Refraction}: every program of this product (workstation, SEG-Y tool, synthetic-data
 * frame) works on refraction projects.
 */
public enum AppType
{
	/** Refraction statics: projects with shot, receiver and trace tables. */
	Refraction,
	/** Velocity analysis. */
	Velocity;

	/**
	 * Volatile makes a value set on the launcher thread visible to every thread that reads it
	 * later.
	 */
	private static volatile AppType current = Refraction;

	/**
	 * Sets the application type for the whole program.
	 *
	 * @throws IllegalArgumentException when the type is null
	 */
	public static void setApplicationType(AppType type)
	{
		// Rejecting null keeps exactly one of the two queries true at all times.
		if (type == null)
			throw new IllegalArgumentException("The application type must not be null");
		current = type;
	}

	/** True when the running program is the refraction-statics application. */
	public static boolean isRefraction()
	{
		return current == Refraction;
	}

	/** True when the running program is the velocity application. */
	public static boolean isVelocity()
	{
		return current == Velocity;
	}
}
