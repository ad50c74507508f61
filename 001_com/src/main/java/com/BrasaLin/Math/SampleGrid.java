/*
 * Accumulates paired samples (a, b) on a grid, fits b against a by least squares in each
 * well-sampled cell, and spreads those fits to the other cells. The constructor calls allocate,
 * which sets the geometry and the per-cell arrays indexed [column][row]. addSample must run after
 * that and before interpolateGaps. Each sample goes into every cell within radius of its nearest
 * cell, so neighbouring cells share samples. interpolateGaps writes the slope into meanA and the
 * intercept into meanB, marks cells in filled and stores a weight per cell.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

public class SampleGrid extends Grid {

  /**
   * Largest count any cell has reached through addSample.
   */
  protected int maxCount = 0;
  /**
   * Per-cell sample count; together with the four sums it supplies n, Σa, Σa², Σab and Σb to the
   * fit.
   */
  public int[][] counts = null;
  public float[][] sumA = null;
  public float[][] sumASquared = null;
  public float[][] sumAB = null;
  public float[][] sumB = null;
  /**
   * The sample count for fitted cells, or the summed neighbour weights for interpolated cells.
   */
  public float[][] weights = null;
  public boolean[][] filled = null;
  public float[][] meanA = null;
  public float[][] meanB = null;
  /**
   * Half-width of the block of cells each sample updates; 2 means a 5×5 block, clipped at the grid
   * edges.
   */
  protected int radius = 0;
  
  public SampleGrid(double gridOriginX, double gridOriginY, double gridCellWidth, double gridCellHeight, int gridColumns, int gridRows, int sampleMultiple) throws Exception {
    try {
      allocate(gridOriginX, gridOriginY, gridCellWidth, gridCellHeight, gridColumns, gridRows);
      // Out-of-range values are clamped rather than rejected: -3 becomes 0 and 25 becomes 10.
      radius = sampleMultiple;
      radius = Math.max(radius, 0);
      radius = Math.min(radius, 10);
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  /**
   * Works in two phases. First it fits each cell that has at least 6 samples. Then it sweeps
   * repeatedly, filling each unfilled cell from filled cells up to 4 cells away on each axis,
   * until a sweep fills nothing.
   */
  public void interpolateGaps() throws Exception {
    int column;
    int row;
    int targetColumn;
    int targetRow;
    double neighborhoodRadius = 4;
    float weightedMeanA;
    float weightedMeanB;
    float newWeight;
    double weightDistance;
    float scaledWeight;
    float minimumWeight = 1.0e-40f;
    int neighbors;
    int newlyAssignedWeight;
    int count;
    double sumAValue;
    double sumASquaredValue;
    double sumABValue;
    double sumBValue;
    double determinant;
    double intercept;
    double slope;
    double columnOffset;
    double rowOffset;
    try {
      newlyAssignedWeight = 0;
      for(column = 0; column < columns; column++) {
        for(row = 0; row < rows; row++) {
          // filled is cleared for every cell here, so calling this again recomputes everything
          // from the current sums.
          filled[column][row] = false;
          count = counts[column][row];
          // Cells with fewer than 6 samples are left for interpolation; newlyAssignedWeight counts
          // cells that reach 6, whether or not their fit succeeds.
          if(count >= 6) {
            newlyAssignedWeight = newlyAssignedWeight + 1;
            sumAValue = sumA[column][row];
            sumASquaredValue = sumASquared[column][row];
            sumABValue = sumAB[column][row];
            sumBValue = sumB[column][row];
            weights[column][row] = count;
            // least squares fit of b against a
            determinant = count * sumASquaredValue - sumAValue * sumAValue;
            if(Math.abs(determinant) > 1.0e-05) {
              intercept = (sumBValue * sumASquaredValue - sumAValue * sumABValue) / determinant;
              slope = (count * sumABValue - sumAValue * sumBValue) / determinant;
              meanA[column][row] = (float)slope;
              meanB[column][row] = (float)intercept;
              filled[column][row] = true;
            }
          }
        }
      }
      // With no cell holding 6 or more samples there is nothing to spread, so every cell stays
      // unfilled.
      if(newlyAssignedWeight < 1)
        return;
      boolean anyFilled = true;
      // Cells never return to unfilled, and a sweep only repeats if it filled a cell, so the loop
      // ends. Updates happen in place, so a cell filled earlier in a sweep already counts as a
      // neighbour for cells visited later in that sweep, and results depend on the column-then-row
      // order.
      while(anyFilled) {
        anyFilled = false;
        for(column = 0; column < columns; column++) {
          for(row = 0; row < rows; row++) {
            boolean gap = !filled[column][row];
            if(gap) {
              weightedMeanA = 0.0f;
              weightedMeanB = 0.0f;
              // Starts at a tiny float below the normal float range, so the divisions below never
              // divide by zero.
              newWeight = minimumWeight;
              // A window of up to 9×9 cells around the gap, clipped at the grid edges.
              int beginningX = shiftColumnBack(column, (int) neighborhoodRadius);
              int endingX = shiftColumnForward(column, (int) neighborhoodRadius);
              int beginningY = shiftRowBack(row, (int) neighborhoodRadius);
              int endingY = shiftRowForward(row, (int) neighborhoodRadius);
              neighbors = 0;
              for(targetColumn = beginningX; targetColumn <= endingX; targetColumn++) {
                for(targetRow = beginningY; targetRow <= endingY; targetRow++) {
                  if(filled[targetColumn][targetRow]) {
                    neighbors = neighbors + 1;
                    columnOffset = column - targetColumn;
                    rowOffset = row - targetRow;
                    // inverse distance weighting
                    weightDistance = 1.0 / (1.0 + columnOffset * columnOffset + rowOffset * rowOffset);
                    // apply the weight
                    scaledWeight = (float)weightDistance * weights[targetColumn][targetRow];
                    weightedMeanA = weightedMeanA + scaledWeight * meanA[targetColumn][targetRow];
                    weightedMeanB = weightedMeanB + scaledWeight * meanB[targetColumn][targetRow];
                    newWeight = newWeight + scaledWeight;
                  }
                }
              }
              if(neighbors >= 1) {
                filled[column][row] = true;
                // The summed weight becomes this cell's weight, so an interpolated cell feeds
                // later gaps in proportion to the support it received.
                weights[column][row] = newWeight;
                meanA[column][row] = weightedMeanA / newWeight;
                meanB[column][row] = weightedMeanB / newWeight;
                anyFilled = true;
              }
            }
          }
        }
      }
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  /**
   * Finds the nearest cell for (x, y), then adds the sample to every cell in the clamped block
   * around it, so points outside the grid land on edge cells. With radius 1 and a point at cell
   * (0, 0), columns 0-1 and rows 0-1 are updated: four cells.
   */
  public void addSample(double x, double y, float a, float b) throws Exception {
    int targetColumn;
    int targetRow;
    int beginningColumn;
    int endingColumn;
    int beginningRow;
    int endingRow;
    try {
      setPosition(x, y);
      beginningColumn = shiftColumnBack(pointerColumn, radius);
      endingColumn = shiftColumnForward(pointerColumn, radius);
      beginningRow = shiftRowBack(pointerRow, radius);
      endingRow = shiftRowForward(pointerRow, radius);
      for(targetColumn = beginningColumn; targetColumn <= endingColumn; targetColumn++) {
        for(targetRow = beginningRow; targetRow <= endingRow; targetRow++) {
          counts[targetColumn][targetRow] = counts[targetColumn][targetRow] + 1;
          maxCount = Math.max(maxCount, counts[targetColumn][targetRow]);
          sumA[targetColumn][targetRow] = sumA[targetColumn][targetRow] + a;
          sumASquared[targetColumn][targetRow] = sumASquared[targetColumn][targetRow] + a * a;
          sumAB[targetColumn][targetRow] = sumAB[targetColumn][targetRow] + a * b;
          sumB[targetColumn][targetRow] = sumB[targetColumn][targetRow] + b;
        }
      }
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  /**
   * Sets the geometry and checks the cell count, then creates fresh per-cell arrays that replace
   * any earlier ones.
   */
  protected void allocate(double allocatedOriginX, double allocatedOriginY, double allocatedCellWidth, double allocatedCellHeight, int allocatedColumns, int allocatedRows) throws Exception {
    int targetColumn;
    int targetRow;
    long cellTotal;
    try {
      originX = allocatedOriginX;
      originY = allocatedOriginY;
      cellWidth = allocatedCellWidth;
      cellHeight = allocatedCellHeight;
      columns = allocatedColumns;
      rows = allocatedRows;
      // Multiplied as long so that large dimensions cannot overflow int: 100000 × 100000 = 10^10
      // is rejected instead of wrapping. A zero count, or a single negative count, gives a total
      // below 1 and is rejected too.
      cellTotal = (long)columns * rows;
      try {
        if(cellTotal < 1)
          throw new Exception(messages[0]);
      } catch(Exception exception) {
        throw exception;
      }
      try {
        if(cellTotal >= 50000000)
          throw new Exception(messages[1]);
      } catch(Exception exception) {
        throw exception;
      }
      counts = new int[columns][rows];
      sumA = new float[columns][rows];
      sumASquared = new float[columns][rows];
      sumAB = new float[columns][rows];
      sumB = new float[columns][rows];
      weights = new float[columns][rows];
      meanA = new float[columns][rows];
      meanB = new float[columns][rows];
      filled = new boolean[columns][rows];
      for(targetColumn = 0; targetColumn < columns; targetColumn++) {
        for(targetRow = 0; targetRow < rows; targetRow++) {
          filled[targetColumn][targetRow] = false;
          counts[targetColumn][targetRow] = 0;
          // Sums and weights start at 1.0e-40f rather than 0; meanA and meanB keep Java's default
          // of 0 until interpolateGaps runs.
          sumA[targetColumn][targetRow] = 1.0e-40f;
          sumASquared[targetColumn][targetRow] = 1.0e-40f;
          sumAB[targetColumn][targetRow] = 1.0e-40f;
          weights[targetColumn][targetRow] = 1.0e-40f;
          sumB[targetColumn][targetRow] = 1.0e-40f;
        }
      }
    } catch(Exception exception) {
      ExceptionMonitor.add(exception);
      throw exception;
    }
  }

  // Messages decoded once when the class is loaded
  private static final String[] messages;
  static {
    String[] entries;
    String value;
    int entryIndex;
    char segmentLength;
    int startPosition = -1;
    int valueLength;
    int passKey = 32;
    entries = new String[2];
    entryIndex = 0;
    value = "";
    valueLength = value.length();
    segmentLength = 11;
    // Decodes two messages. The first segment is 11 characters long, and each later segment's
    // length is read from the character after the previous segment. Every character is XORed with
    // passKey XOR a key that cycles by position modulo 7.
    while(valueLength > 0) {
      startPosition = startPosition + 1;
      char[] chars = value.substring(startPosition, startPosition + segmentLength).toCharArray();
      for(int index = 0; index < chars.length; index++) {
        int key;
        switch(index % 7) {
          case 0:
            key = 123;
            break;
          case 1:
            key = 70;
            break;
          case 2:
            key = 71;
            break;
          case 3:
            key = 104;
            break;
          case 4:
            key = 90;
            break;
          case 5:
            key = 83;
            break;
          default:
            key = 71;
        }
        chars[index] = (char)(chars[index] ^ (passKey ^ key));
      }
      entries[entryIndex++] = (new String(chars)).intern();
      startPosition = startPosition + segmentLength;
      // Stops once the read position reaches the end of the text.
      if(startPosition >= valueLength) {
        break;
      }
      segmentLength = value.charAt(startPosition);
    }
    messages = entries;
  }
}
