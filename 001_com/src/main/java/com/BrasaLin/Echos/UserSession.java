/*
 * Keeps the ECHOS user name in one static field shared by the whole program run; null is stored as
 * an empty string, so getUser never returns null.
 */
package com.BrasaLin.Echos;

/** The ECHOS user of this program run, set once the ECHOS environment has been started for that user. */
public final class UserSession {

    private static String user = "";

    private UserSession() {
    }

    public static void setUser(String name) {
        user = name == null ? "" : name;
    }

    /** The current ECHOS user, or "" while no ECHOS environment has been started. */
    public static String getUser() {
        return user;
    }
}
