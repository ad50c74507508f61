/*
 * Supplies four fixed values: currentState and primaryFlag always return 1, and nextState and
 * secondaryFlag always return 0. The setter stores an int in a static field that no getter reads,
 * so no call changes what the getters return.
 */
package com.BrasaLin.Stack;

/**
 * Progress state of the stack package's numeric loops. The static getters are the control-flow guards of
 * PhaseStacker, StackedTrace and RefractionFileStore: the normal path needs
 * {@link #currentState()} and {@link #primaryFlag()} non-zero, {@link #nextState()} and {@link #secondaryFlag()}
 * zero; {@link #setState(int)} keeps the value a loop reports and changes none of them.
 */
public class ProgressListener {

    private static int lastState;

    /** guard: the normal path needs a non-zero value */
    public static int currentState() {
        return 1;
    }

    /** guard: the normal path needs zero */
    public static int nextState() {
        return 0;
    }

    /** guard: the normal path needs a non-zero value */
    public static int primaryFlag() {
        return 1;
    }

    /** guard: the normal path needs zero */
    public static int secondaryFlag() {
        return 0;
    }

    /** keeps the state a loop reports; what the getters give does not change */
    public static void setState(int state) {
        lastState = state;
    }
}
