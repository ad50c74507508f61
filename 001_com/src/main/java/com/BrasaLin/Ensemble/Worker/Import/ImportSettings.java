package com.BrasaLin.Ensemble.Worker.Import;

/** Settings of an import into a refraction project. */
public class ImportSettings {

    /** Kind of gather the traces are imported and iterated as. */
    public enum Kind { Shot, Receiver, Cmp }
}
