/*
 * Exposes a private static string array that nothing in this class assigns, so getStrings always
 * returns null.
 */
package com.SoldeBex.Data.Model;

/**
 * Predicate holder read by {@code Model2D.read}: the normal reading path needs {@link #getStrings()} to be null.
 */
public class Model3D_CoordinateConversion {

    private static String[] strings = null;

    public static String[] getStrings() {
        return strings;
    }
}
