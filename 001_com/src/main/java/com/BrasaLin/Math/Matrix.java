/*
 * Holds a row-major array of doubles and builds every result in a fresh matrix, so operands are
 * never changed. multiply, transpose and the scaled sums compose expressions, and norm measures
 * them. solve runs Gaussian elimination on copies of both sides, followed by back substitution.
 */
package com.BrasaLin.Math;

/**
 * Dense matrix of doubles with the operations of the conjugate-gradient solver (MathUtils) and the plane fit.
 * Every operation returns a new matrix.
 */
public class Matrix {

    public int rows;
    public int columns;
    /** The elements, elements[row][column]. */
    public double[][] elements;

    public Matrix(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        elements = new double[rows][columns];
    }

    public static Matrix copy(Matrix source) {
        Matrix result = new Matrix(source.rows, source.columns);
        for (int r = 0; r < source.rows; r++)
            System.arraycopy(source.elements[r], 0, result.elements[r], 0, source.columns);
        return result;
    }

    public Matrix multiply(Matrix other) {
        if (columns != other.rows)
            throw new IllegalArgumentException("Matrix sizes do not fit: " + rows + "x" + columns + " times " + other.rows + "x" + other.columns);
        Matrix result = new Matrix(rows, other.columns);
        for (int r = 0; r < rows; r++)
            for (int k = 0; k < columns; k++) {
                double a = elements[r][k];
                // A zero element skips a whole inner loop. The product is unchanged, but sparse
                // rows cost less.
                if (a == 0.0) continue;
                for (int c = 0; c < other.columns; c++)
                    result.elements[r][c] += a * other.elements[k][c];
            }
        return result;
    }

    public Matrix transpose() {
        Matrix result = new Matrix(columns, rows);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                result.elements[c][r] = elements[r][c];
        return result;
    }

    /** Sum of the squares of the elements (the squared Euclidean norm of a vector, as conjugate gradients use it). */
    public double norm() {
        double sum = 0;
        for (double[] row : elements)
            for (double v : row) sum += v * v;
        return sum;
    }

    /** this + factor * other. */
    public Matrix addScaled(Matrix other, double factor) {
        // other must have at least this matrix's rows and columns, and only that top-left part is
        // used.
        Matrix result = copy(this);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                result.elements[r][c] += factor * other.elements[r][c];
        return result;
    }

    /** this - factor * other. */
    public Matrix subtractScaled(Matrix other, double factor) {
        return addScaled(other, -factor);
    }

    /** Solves this * x = right for square this (Gaussian elimination with partial pivoting). */
    public Matrix solve(Matrix right) {
        int n = rows;
        if (columns != n || right.rows != n)
            throw new IllegalArgumentException("Matrix solve needs a square system");
        double[][] a = copy(this).elements;
        double[][] b = copy(right).elements;
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++)
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            // Only an exactly zero best pivot stops the solve, with an exception.
            if (a[pivot][col] == 0.0) throw new ArithmeticException("Matrix is singular");
            // Rows are swapped by exchanging array references in the copies. a and b are swapped
            // together, so each equation keeps its own right side.
            double[] t = a[col]; a[col] = a[pivot]; a[pivot] = t;
            t = b[col]; b[col] = b[pivot]; b[pivot] = t;
            for (int r = col + 1; r < n; r++) {
                double f = a[r][col] / a[col][col];
                if (f == 0.0) continue;
                for (int c = col; c < n; c++) a[r][c] -= f * a[col][c];
                for (int c = 0; c < right.columns; c++) b[r][c] -= f * b[col][c];
            }
        }
        Matrix x = new Matrix(n, right.columns);
        for (int c = 0; c < right.columns; c++)
            for (int r = n - 1; r >= 0; r--) {
                double sum = b[r][c];
                for (int k = r + 1; k < n; k++) sum -= a[r][k] * x.elements[k][c];
                x.elements[r][c] = sum / a[r][r];
            }
        return x;
    }
}
