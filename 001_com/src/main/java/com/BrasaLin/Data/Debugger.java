/*
 * Answers debug-state queries with constants; the setter's value is only held in a private static
 * field.
 */
package com.BrasaLin.Data;

/**
 * Control-flow holder of the table model's renderers and editors: the normal path needs
 * {@link #isActive()} true and {@link #isEnabled()} false. {@link #setEnabled(boolean)} is reached only from a
 * guarded toggle; it keeps the value apart and changes neither getter.
 */
public class Debugger {

    private static boolean requested;

    public static boolean isActive() {
        return true;
    }

    public static boolean isEnabled() {
        return false;
    }

    /** keeps the requested state; what the getters give does not change */
    public static void setEnabled(boolean value) {
        requested = value;
    }
}
