/*
 * Checks two numeric rules of the delay model. The uphole average velocity is total depth over
 * summed vertical time, and the station weights blend by inverse distance, giving a single station
 * all the weight at its own position.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Rules of the delay-time model: the average velocity of an uphole function, and the section across the stations. */
class DelayModelRulesTest {

	@Test
	void averageVelocityIsDepthOverVerticalTime() {
		// Forty samples at 0.5 m cover 20 m, and a depth of 10 takes the first 20 of them: 10 /
		// (0.01 + 0.00333) = 750 m/s.
		float[] velocities = new float[40];
		for (int i = 0; i < velocities.length; i++)
			velocities[i] = i < 10 ? 500f : 1500f; // 5 m at 500, then 1500 (0.5 m samples)
		double average = UpholeSurveyPanel.averageVelocity(velocities, 10.0);
		assertEquals(10.0 / (5.0 / 500.0 + 5.0 / 1500.0), average, 1e-9);
	}

	@Test
	void stationsBlendByInverseDistance() throws Exception {
		// The anonymous subclass fills xy and rows in its initializer, so no data source is needed
		// and null is passed.
		GridCell.Stations stations = new GridCell.Stations(null) {
			{
				xy.add(new double[] { 0, 0 });
				xy.add(new double[] { 100, 0 });
				rows.add(new int[] { 0, 0 });
				rows.add(new int[] { 1, 0 });
			}
		};
		// At x = 25 station 0 is nearer (25 m against 75 m). Its weights 1/25 and 1/75 normalise
		// to 0.04 / 0.0533 = 0.75.
		int[] nearest = stations.nearest(25, 0, 2);
		assertEquals(0, nearest[0]);
		double[] w = stations.weights(nearest, 25, 0);
		assertEquals(0.75, w[0] / (w[0] + w[1]), 1e-12);
		// At x = 100, station 1's own position, the nearest station takes weight exactly 1.
		assertEquals(1.0, stations.weights(stations.nearest(100, 0, 2), 100, 0)[0], 0.0);
	}
}
