/*
 * Lazily creates one shared ModelGrid and resolves the model folder anew on each call, under the
 * job manager's current work folder.
 */
package com.BrasaLin.Job;

import java.io.File;

/**
 * The folder of the batch jobs' model files (the records and outputs that a job such as {@link BenchmarkJob} keeps
 * beside its queue record): a sub-folder of the job manager's work folder, made when first asked for.
 */
public class ModelGrid {

    public static final String FOLDER_NAME = "models";

    private static ModelGrid instance;

    public static synchronized ModelGrid getInstance() {
        if (instance == null)
            instance = new ModelGrid();
        return instance;
    }

    /** the model folder; made when missing */
    public String getDirectory() throws Exception {
        File dir = new File(JobManager.getInstance().getWorkDir(), FOLDER_NAME);
        // An existing folder is taken as it is; if mkdirs fails, for instance because a file has
        // that name, the call throws.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new Exception("Cannot create the job model folder " + dir);
        return dir.getPath();
    }
}
