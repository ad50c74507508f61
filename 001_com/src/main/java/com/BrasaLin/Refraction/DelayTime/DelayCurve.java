/*
 * Holds the layer model in fixed arrays sized MAX_LAYERS + 1, so refractor MAX_LAYERS still has a
 * velocity slot. delayTime only reads the arrays.
 */
package com.BrasaLin.Refraction.DelayTime;

/**
 * A flat-layered velocity model and the delay times it gives: layer j (0 ..) has thickness layerThicknesses[j] and
 * velocity layerVelocities[j]; refractor i (1 .. layerCount) is the top of layer i. The delay time of refractor i is
 * 1000 Σ_{j<i} h_j sqrt(1/v_j² - 1/v_i²) — the time a ray critically refracted at refractor i spends in the layers
 * above it less the time of its horizontal travel along the refractor — in ms for thicknesses in distance units and
 * velocities in distance units per second. Layers not faster than refractor i add nothing.
 */
public class DelayCurve
{
	public static final int MAX_LAYERS = 10;

	/** number of refractors */
	public int layerCount = 1;
	public final double[] layerVelocities = new double[MAX_LAYERS + 1];
	public final double[] layerThicknesses = new double[MAX_LAYERS + 1];

	/** the delay time (ms) of refractor {@code refractor} (1 .. layerCount) */
	public double delayTime(int refractor)
	{
		// The refractor is clamped to 0 .. min(layerCount, MAX_LAYERS); refractor 0 or less sums
		// no layers and gives 0.
		int top = Math.max(0, Math.min(refractor, Math.min(layerCount, MAX_LAYERS)));
		double refractorVelocity = layerVelocities[top];
		// A non-positive or NaN refractor velocity gives 0; the negated test also catches NaN.
		if (!(refractorVelocity > 0))
			return 0;
		double slowness = 1.0 / (refractorVelocity * refractorVelocity);
		double sum = 0;
		for (int j = 0; j < top; j++)
		{
			double v = layerVelocities[j];
			if (!(v > 0))
				continue;
			double term = 1.0 / (v * v) - slowness;
			if (term > 0)
				sum += layerThicknesses[j] * Math.sqrt(term);
		}
		return 1000.0 * sum;
	}
}
