/*
 * refractionSessions always returns null; no array, empty or otherwise, is ever created here.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.BrasaLin.Refraction.RefractionSession;

/** Session list tested by the synthetic trace worker; the normal path needs none. */
public class SyntheticSupport {

    public static RefractionSession[] refractionSessions() { return null; }
}
