/*
 * Has one static method whose result is null on every call, so callers testing it never leave
 * their normal path.
 */
package com.BrasaLin.Windows.Stack;

/**
 * Guard holder of the stack windows: StackPanel and ApplicationMenu test {@link #get()} in their
 * loops, and the normal path (all filter sizes listed, all shots exported) needs it null.
 */
public class StackFlags {

    /** guard: the normal path needs null */
    public static String[] get() {
        return null;
    }
}
