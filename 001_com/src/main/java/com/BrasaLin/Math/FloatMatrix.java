/*
 * Small dense float matrix whose operations never change their operands: each builds a fresh
 * result, and products are summed in double before rounding to float.
 */
package com.BrasaLin.Math;

/**
 * Dense matrix of floats with the operations of the single-precision conjugate-gradient solver (MathUtils).
 * Every operation returns a new matrix.
 */
public class FloatMatrix {

    /**
     * rows and columns drive every loop, so they must match the sizes of data.
     */
    public int rows;
    public int columns;
    /** The elements, data[row][column]. */
    public float[][] data;

    public FloatMatrix(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        data = new float[rows][columns];
    }

    public static FloatMatrix copy(FloatMatrix source) {
        FloatMatrix result = new FloatMatrix(source.rows, source.columns);
        // Copies row by row, so the result shares no arrays with the source.
        for (int r = 0; r < source.rows; r++)
            System.arraycopy(source.data[r], 0, result.data[r], 0, source.columns);
        return result;
    }

    public FloatMatrix multiply(FloatMatrix other) {
        // The inner sizes must agree: 2x3 times 3x1 gives 2x1.
        if (columns != other.rows)
            throw new IllegalArgumentException("Matrix sizes do not fit: " + rows + "x" + columns + " times " + other.rows + "x" + other.columns);
        FloatMatrix result = new FloatMatrix(rows, other.columns);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < other.columns; c++) {
                double sum = 0;
                for (int k = 0; k < columns; k++) sum += (double) data[r][k] * other.data[k][c];
                result.data[r][c] = (float) sum;
            }
        return result;
    }

    public FloatMatrix transpose() {
        FloatMatrix result = new FloatMatrix(columns, rows);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                result.data[c][r] = data[r][c];
        return result;
    }

    /** Sum of the squares of the elements (the squared Euclidean norm of a vector, as conjugate gradients use it). */
    public float norm() {
        double sum = 0;
        for (float[] row : data)
            for (float v : row) sum += (double) v * v;
        return (float) sum;
    }

    /** this + factor * other. */
    public FloatMatrix addScaled(FloatMatrix other, float factor) {
        // Copies, then adds into the copy; other must be at least as large. Example: [1, 2] plus
        // 0.5 times [2, 2] is [2, 3].
        FloatMatrix result = copy(this);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                result.data[r][c] += factor * other.data[r][c];
        return result;
    }

    /** this - factor * other. */
    public FloatMatrix subtractScaled(FloatMatrix other, float factor) {
        // Negates the factor, so [2, 3] minus 0.5 times [2, 2] is [1, 2].
        return addScaled(other, -factor);
    }
}
