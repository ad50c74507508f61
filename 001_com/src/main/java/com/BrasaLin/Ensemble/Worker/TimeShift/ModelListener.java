/*
 * sessions always returns one shared one-slot array whose slot stays null, since nothing here ever
 * fills it.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.BrasaLin.Refraction.RefractionSession;

/** Session link tested by the header time-shift worker; the normal path needs it present. */
public class ModelListener {

    private static final RefractionSession[] SESSIONS = new RefractionSession[1];

    public static RefractionSession[] sessions() { return SESSIONS; }
}
