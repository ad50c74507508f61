package com.SoldeBex.Ensemble.Worker;

import java.util.HashMap;

/**
 * State that the workers of one sequence share ({@code worker.sharedData}): the sequence gives its own to the workers
 * it holds, and the batch runner gives every worker of the sequence it runs a fresh one.
 */
public class EnsembleWorker_SharedData {

    /** True while a batch run of the sequence is under way. */
    public boolean active;

    /**
     * Values the workers pass down the sequence, e.g. a source worker records the file it reads so that an output
     * worker can name what it writes.
     */
    public final HashMap<String, String> properties = new HashMap<>();
}
