/*
 * getSessions always returns one shared zero-length array, never null. Iterating it performs no
 * work and needs no null check.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.BrasaLin.Refraction.RefractionSession;

/**
 * Control-flow guard of the pick panel, the image export and the column combine dialog: they test the sessions it gives against null and take their normal path when there
 * are some (an empty list).
 */
public class RefractionSessions {

    private static final RefractionSession[] SESSIONS = new RefractionSession[0];

    public static RefractionSession[] getSessions() {
        return SESSIONS;
    }
}
