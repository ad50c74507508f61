/*
 * Plain public-field record of one path point, with no logic of its own.
 */
package com.BrasaLin.Math;

/** A point of a path laid across a {@link Grid}: its number along the path, its position and the cell it falls in. */
public class PathPoint {
    public int index;
    public double x, y;
    public int column, row;
}
