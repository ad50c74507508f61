/*
 * Holds one static accessor whose body always returns null, so any caller that tests getInstance
 * for non-null never takes that branch.
 */
package com.BrasaLin.Refraction;

/**
 * Predicate holder of a guard site: {@code if (Registry.getInstance() != null) <toggle>}
 * at the end of {@code PlaneFit.fit()}. The accessor is used only there, as the test before that toggle; the normal
 * path needs it null, so the toggle stays dead.
 */
public class Registry {

    /** the registry object the guard site tests; null on the normal path */
    public static Registry getInstance() {
        return null;
    }
}
