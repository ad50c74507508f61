/*
 * Sums amplitudes and frequency-weighted amplitudes over the added pairs and turns them into the
 * two results on demand. Call reset, then add once per pair, then compute; the results keep their
 * old values until compute runs.
 */
package com.BrasaLin.Math;

/**
 * Statistics of a band of a spectrum, given as (frequency, amplitude) pairs: the mean amplitude of the band
 * ({@link #firstResult}) and its amplitude-weighted centre frequency ({@link #secondResult}).
 */
public class SeriesStatistics {

    public double firstResult;
    public double secondResult;

    private double sumAmplitude;
    private double sumWeightedFrequency;
    private int count;

    public void reset() {
        sumAmplitude = 0;
        sumWeightedFrequency = 0;
        count = 0;
        firstResult = 0;
        secondResult = 0;
    }

    public void add(double frequency, double amplitude) {
        // Non-finite amplitudes are dropped without being counted; the frequency is not checked.
        if (Double.isNaN(amplitude) || Double.isInfinite(amplitude)) return;
        count++;
        sumAmplitude += amplitude;
        sumWeightedFrequency += frequency * amplitude;
    }

    public void compute() {
        firstResult = (count > 0) ? sumAmplitude / count : 0.0;
        // Example: pairs (10, 1) and (20, 3) give a mean of 2 and a centre of (10 + 60) / 4 =
        // 17.5. Amplitudes that sum to exactly zero give a centre of 0.
        secondResult = (sumAmplitude != 0) ? sumWeightedFrequency / sumAmplitude : 0.0;
    }
}
