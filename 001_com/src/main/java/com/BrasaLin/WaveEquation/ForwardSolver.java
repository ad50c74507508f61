/*
 * Checks that the inherited boundary weights fit the grid, then runs one stencil update per time
 * step, moving the clock it shares with the other solvers after each step.
 */
package com.BrasaLin.WaveEquation;

/**
 * Shot modelling with the finite-difference wave solver: {@link #advance(ModelGrid, double, int)} runs the time
 * steps that fill one output sample interval with the second-order stencil (mode 0) or the wider fourth-order
 * stencil (mode 1).
 */
public class ForwardSolver extends WaveSolver {

    /**
     * Advances the wave field by {@code duration} milliseconds.
     *
     * @param mode 0: second-order update ({@link #stepWave}); 1: wide-stencil update ({@link #stepWaveHighOrder})
     */
    public void advance(ModelGrid grid, double duration, int mode) throws Exception {
        // The weight arrays must match x, depth and horizontal y, in that order (getSizeY is the
        // depth count), so the weights have to be rebuilt after any resize.
        if (xWeights.length != grid.getSizeX() || yWeights.length != grid.getSizeY()
                || zWeights.length != grid.getSizeZ())
            throw new Exception("boundary weights do not match the model grid: call initWeights first");
        // Milliseconds become seconds and the count is truncated: 1 ms with a 0.0003 s step gives
        // 3 steps, so the clock moves 0.9 ms and the remainder is dropped.
        int steps = (int) (0.001 * duration / timeStep);
        for (int i = 0; i < steps; i++) {
            if (mode == 1)
                stepWaveHighOrder(grid);
            else
                stepWave(grid);
            time += timeStep;
        }
    }
}
