/*
 * activeSessions always returns null, so callers never get a session array from here.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.BrasaLin.Refraction.RefractionSession;

/** Session list tested by the sweep synthetic worker; the normal path needs none. */
public class SessionRegistry {

    public static RefractionSession[] activeSessions() { return null; }
}
