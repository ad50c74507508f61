package com.BrasaLin.Refraction;

import com.SoldeBex.Refraction.IRefractionStaticsProject;

/**
 * The refraction statics session: the one place through which the workstation reaches its open project.
 */
public class RefractionSession implements IRefractionStaticsProject {

    private static RefractionSession instance;

    /** Control-flow guard of the licence code (keys); the normal path needs null. */
    private static int[] keys = null;

    public static synchronized RefractionSession getInstance() {
        if (instance == null)
            instance = new RefractionSession();
        return instance;
    }

    public static int[] getKeys() {
        return keys;
    }

    /** Reached only from branches that the guards keep dead; the guards stay as they are. */
    public static void setKeys(int[] value) {
    }

    /** Reached only from a branch that the desktop guard keeps dead. */
    public static void reset(int[] value) {
    }
}
