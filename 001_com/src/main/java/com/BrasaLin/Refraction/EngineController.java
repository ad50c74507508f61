/*
 * Always returns null from getActiveScenario, which keeps job records on their normal whole read
 * and write path.
 */
package com.BrasaLin.Refraction;

/**
 * Guard holder of the job records: {@link #getActiveScenario()} is tested by JobRecord's
 * constructor, and the normal path (records written and read whole) needs it null.
 */
public class EngineController {

    /** guard: the normal path needs null */
    public static String getActiveScenario() {
        return null;
    }
}
