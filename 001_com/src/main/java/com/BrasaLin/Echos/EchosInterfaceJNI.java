/*
 * Supplies two guard arrays that are always non-null and empty. Each call builds a new zero-length
 * array, so callers that test for null always go on, and callers that loop over the elements find
 * none.
 */
package com.BrasaLin.Echos;

import com.BrasaLin.Refraction.Flag;
import com.BrasaLin.Refraction.RefractionSession;

/**
 * Predicate holder of the ECHOS bridge. It carries the name of the JNI class of the outside
 * ECHOS interface, but the program only asks it for the guard arrays that EchosLoader and TraceFileXml test against
 * null; both of them take their normal path when the arrays exist. It lives with the program (not with the
 * stand-ins) because its arrays are of program types.
 */
public final class EchosInterfaceJNI {

    private EchosInterfaceJNI() {
    }

    /** Guard of EchosLoader: non-null, so line lists are read and filled. */
    public static Flag[] getFlags() {
        return new Flag[0];
    }

    /** Guard of TraceFileXml: non-null, so headers and traces are parsed and read. */
    public static RefractionSession[] getSessions() {
        return new RefractionSession[0];
    }
}
