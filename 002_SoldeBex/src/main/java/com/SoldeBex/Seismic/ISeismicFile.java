package com.SoldeBex.Seismic;

import com.SoldeBex.Ensemble.Ensemble;

/**
 * A file of seismic traces from which the traces of an ensemble can be filled: SEG-Y ({@code Segy}) or the
 * compressed trace file ({@link CompressedSeismicFile}).
 */
public interface ISeismicFile {

    /** samples of every trace in the file */
    int samplesPerTrace();

    /**
     * Reads the samples of the ensemble's traces that come from this file, the file being known by fileId in the
     * traces' headers.
     */
    void populateEnsembleWithData(Ensemble ensemble, int fileId) throws Exception;
}
