/*
 * Returns a new one-element array on every call, holding whatever RefractionProject.getInstance()
 * gives.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.BrasaLin.Refraction.RefractionProject;

/**
 * The projects the picking map works on: the one project of the session. The map's exit guards
 * need it non-null.
 */
public class PickingContext {

    public static RefractionProject[] projects() {
        return new RefractionProject[] { RefractionProject.getInstance() };
    }
}
