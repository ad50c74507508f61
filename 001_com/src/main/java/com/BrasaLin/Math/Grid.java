/*
 * Maps plane coordinates onto a rectangular grid of cells and lays straight paths across it. Cell
 * centres sit at originX + column·cellWidth and originY + row·cellHeight. setPosition writes the
 * pointer fields, and buildPath reads them back for every PathPoint, so after a path is built they
 * hold the last point's cell. subdivide derives a coarser GridSpec and matchesGrid compares
 * geometry within tolerances. The computing methods pass failures to ExceptionMonitor.add before
 * rethrowing.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class Grid {

  /**
   * Centre of cell (0, 0); with originX 0 and cellWidth 100, column 1 takes x from 50 up to but
   * not including 150.
   */
  protected double originX = 0.0;
  protected double originY = 0.0;
  protected double cellWidth = 100.0;
  protected double cellHeight = 100.0;
  /**
   * Every index clamp uses columns - 1 and rows - 1 as its upper bound, so both counts are
   * expected to be at least 1.
   */
  protected int columns = 1;
  protected int rows = 1;
  /**
   * Last position given to setPosition and its clamped cell; buildPath overwrites these once per
   * path point.
   */
  public double pointerX = 0.0;
  public double pointerY = 0.0;
  public int pointerColumn = 0;
  public int pointerRow = 0;

  /**
   * Reusable buffer that buildPath grows but never shrinks, so only the first pointCount entries
   * belong to the latest path.
   */
  public ArrayList<PathPoint> points = new ArrayList<PathPoint>();
  public int pointCount = 0;
  public double angle;
  public double pathLength;
  public double segmentLength = 10.0;
  /**
   * Builds a FitModelThree from the origin, cellWidth and the grid dimensions; a constructor
   * failure is recorded and rethrown.
   */
  public FitModelThree createGrid() throws Exception {
    FitModelThree aModel;
    try {
      aModel = new FitModelThree(originX, originY, cellWidth, columns, rows);
      return aModel;
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  /**
   * Clamps column - count into 0..columns-1; for example, column 2 moved back by 4 gives -2, which
   * becomes 0.
   */
  protected int shiftColumnBack(int column, int count) {
    int result;
    result = column - count;
    result = Math.max(0, result);
    result = Math.min((columns - 1), result);
    return result;
  }

  /**
   * Same clamp after moving forward: with 10 columns, column 8 plus 4 gives 12, which is clamped
   * to 9.
   */
  protected int shiftColumnForward(int column, int count) {
    int result;
    result = column + count;
    result = Math.max(0, result);
    result = Math.min((columns - 1), result);
    return result;
  }

  /**
   * Row counterparts of the column helpers, clamped to 0..rows-1.
   */
  protected int shiftRowBack(int row, int count) {
    int result;
    result = row - count;
    result = Math.max(0, result);
    result = Math.min((rows - 1), result);
    return result;
  }

  protected int shiftRowForward(int row, int count) {
    int result;
    result = row + count;
    result = Math.max(0, result);
    result = Math.min((rows - 1), result);
    return result;
  }

  /**
   * Builds a coarser grid in which each new cell spans factor by factor old cells. Counts round
   * up, so a partial block at the far edge still gets a cell.
   */
  public GridSpec subdivide(int factor) throws Exception {
    GridSpec aGrid;
    int newColumns;
    int newRows;
    double newCellWidth;
    double newCellHeight;
    double newOriginX;
    double newOriginY;
    try {
      // Factors below 1 act as 1, which also keeps the division and modulo below away from zero.
      factor = Math.max(factor, 1);
      // Ceiling division: 10 columns with factor 3 gives 3, plus 1 for the remainder, so 4
      // columns.
      newColumns = columns / factor;
      try {
        if (columns % factor != 0) {
          newColumns = newColumns + 1;
        }
      } catch(Exception exception) {
        throw exception;
      }
      newRows = rows / factor;
      try {
        if (rows % factor != 0) {
          newRows = newRows + 1;
        }
      } catch(Exception exception) {
        throw exception;
      }
      newCellWidth = factor * cellWidth;
      newCellHeight = factor * cellHeight;
      // Moves the origin to the centre of the first block. Factor 3, cellWidth 100 and originX 0
      // give 0 + (1.5 - 0.5)·100 = 100, the centre of old cells 0 to 2; factor 1 leaves the origin
      // unchanged.
      newOriginX = originX + (factor / 2.0 - 0.5) * cellWidth;
      newOriginY = originY + (factor / 2.0 - 0.5) * cellHeight;
      aGrid = new GridSpec(newOriginX, newOriginY, newCellWidth, newCellHeight, newColumns, newRows);
      return aGrid;
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  public double getOriginY() {
    return originY;
  }

  public double getCellHeight() {
    return cellHeight;
  }

  public int getRows() {
    return rows;
  }

  public double getOriginX() {
    return originX;
  }

  public double getCellWidth() {
    return cellWidth;
  }

  public int getColumns() {
    return columns;
  }

  /**
   * Rounds the offset, measured in cell units, to the nearest centre and then clamps it, so points
   * outside the grid map to an edge cell.
   */
  public void setPosition(double x, double y) throws Exception {
    double radicand;
    double index;
    try {
      pointerX = x;
      pointerY = y;
      radicand = (x - originX) / cellWidth;
      index = radicand;
      // Math.round rounds halves up: (150 - 0) / 100 = 1.5 becomes column 2, while -0.5 becomes 0.
      pointerColumn = (int)Math.round(index);
      pointerColumn = Math.max(pointerColumn, 0);
      pointerColumn = Math.min(pointerColumn, columns - 1);
      index = (y - originY) / cellHeight;
      pointerRow = (int)Math.round(index);
      pointerRow = Math.max(pointerRow, 0);
      pointerRow = Math.min(pointerRow, rows - 1);
      return;
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  /**
   * Samples the segment at pointCount evenly spaced points, including both ends. It stores each
   * point's coordinates and cell, the heading in radians in angle and the total length in
   * pathLength.
   */
  public void buildPath(double startX, double startY, double endX, double endY) throws Exception {
    int i;
    double deltaX;
    double deltaY;
    PathPoint aPoint;
    try {
      deltaX = endX - startX;
      deltaY = endY - startY;
      angle = Math.atan2(deltaY, deltaX);
      pathLength = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
      // At least four points, plus one for each whole cellWidth of length. From (0,0) to (300,400)
      // the length is 500, so with cellWidth 100 there are 9 points 62.5 apart, each step adding
      // 37.5 in x and 50 in y. A zero-length path still gets 4 points, all at the start.
      pointCount = (int)(pathLength / cellWidth) + 4;
      segmentLength = pathLength / (pointCount - 1);
      deltaX = deltaX / (pointCount - 1);
      deltaY = deltaY / (pointCount - 1);
      // Grows the buffer to pointCount + 1 entries when needed; existing PathPoint objects are
      // reused and overwritten.
      while(points.size() <= pointCount) {
        try {
          points.add(new PathPoint());
        } catch(Exception exception) {
          throw exception;
        }
      }
      for(i = 0; i < pointCount; i++) {
        aPoint = points.get(i);
        try {
          aPoint.index = i;
          aPoint.x = startX + deltaX * i;
          aPoint.y = startY + deltaY * i;
          // Called for its effect on pointerColumn and pointerRow, which the next two statements
          // copy into the point.
          setPosition(aPoint.x, aPoint.y);
          aPoint.column = pointerColumn;
          aPoint.row = pointerRow;
        } catch(Exception exception) {
          throw exception;
        }
      }
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  /**
   * Hands this grid's geometry to testGrid.matchesGeometry. A null testGrid throws
   * NullPointerException, which is recorded and rethrown.
   */
  public boolean matchesGrid(Grid testGrid) throws Exception {
    boolean result;
    try {
      result = testGrid.matchesGeometry(originX, originY, cellWidth, cellHeight, columns, rows);
      return result;
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  /**
   * Column and row counts must match exactly, cell sizes within 0.01 and origins within 1.0 on
   * each axis. The checks stop at the first mismatch.
   */
  public boolean matchesGeometry(double testOriginX, double testOriginY, double testCellWidth, double testCellHeight, int testColumns, int testRows) throws Exception {
    boolean result;
    try {
      result = true;
      if(testColumns != columns) {
        result = false;        
      } else {
        if(testRows != rows)
          result = false;
        else if(Math.abs(cellWidth - testCellWidth) > 0.01)
          result = false;
        else if(Math.abs(cellHeight - testCellHeight) > 0.01)
          result = false;
        else if(Math.abs(originX - testOriginX) > 1.0)
          result = false;
        else if(Math.abs(originY - testOriginY) > 1.0)
          result = false;        
      }
      return result;
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  // Label decoded once when the class is loaded
  public static final String label;
  static {
    String value;
    value = "";
    int passKey = 21;
    char[] chars = value.toCharArray();
    // Each character is XORed with passKey combined, also by XOR, with a key picked by the
    // character's position modulo 7; the result is interned.
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch(index % 7) {
        case 0:
          key = 12;
          break;
        case 1:
          key = 42;
          break;
        case 2:
          key = 76;
          break;
        case 3:
          key = 9;
          break;
        case 4:
          key = 67;
          break;
        case 5:
          key = 73;
          break;
        default:
          key = 94;
      }
      chars[index] = (char)(chars[index] ^ (passKey ^ key));
    }
    label = (new String(chars)).intern();
  }

}
