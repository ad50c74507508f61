package com.SoldeBex.Refraction;

import com.SoldeBex.Ensemble.Ensemble;

/**
 * Moveout trends: first break times (or other values) as functions of offset, collected per area cell, used to
 * predict times and apparent velocities at a location and to flatten ensembles by the predicted times.
 */
public interface IMoveoutTrendData {

    /** removes all collected values */
    void clear();

    /**
     * Adds the value measured at offset for location x, y.
     *
     * @param smooth refit the trends of the location's cell after adding
     */
    void addValue(double x, double y, double offset, double value, boolean smooth);

    /** refits the trends of every cell from its collected values */
    void resetCells();

    /**
     * Collects the values of the ensemble's traces.
     *
     * @param addSourceReceiver collect each value at the source and at the receiver location as well as at the
     *                          midpoint
     */
    void accumulateTrend(Ensemble ensemble, boolean addSourceReceiver) throws Exception;

    /**
     * Shifts the traces of the ensemble by the times the trends predict for them.
     *
     * @param doMedian shift by the average of the times predicted at the midpoint, the source and the receiver
     *                 instead of the midpoint time alone
     */
    void applyTimeShift(Ensemble ensemble, boolean doMedian) throws Exception;

    /** time at location x, y for the given trend parameter */
    float getTime(double x, double y, float velocity, boolean checkRange) throws Exception;

    /** apparent velocity of the trends at location x, y around the given velocity */
    float getVelocity(double x, double y, float velocity) throws Exception;
}
