/*
 * Multiplies and solves complex systems held as interleaved doubles. conjugateGradient calls
 * multiply once per iteration for A p, and dotReal for every residual norm and step-length
 * product. The self-test builds a matrix and a known answer, forms b with multiply and checks that
 * the solver recovers the answer.
 */
package com.SoldeBex.Math;

/**
 * Complex linear algebra on interleaved arrays (element j of a vector at [2j] real, [2j+1] imaginary; a matrix as
 * rows of such vectors), with a conjugate-gradient solver for Hermitian positive definite systems.
 */
public class ComplexMatrix_Tools {

    /** y = A x. */
    public static double[] multiply(double[][] a, double[] x) {
        int n = a.length;
        double[] y = new double[2 * n];
        for (int i = 0; i < n; i++) {
            double re = 0, im = 0;
            // The column count comes from x, so each row of a must hold at least x.length entries;
            // the result has one complex entry per row of a.
            for (int j = 0; j < x.length / 2; j++) {
                double ar = a[i][2 * j], ai = a[i][2 * j + 1], xr = x[2 * j], xi = x[2 * j + 1];
                re += ar * xr - ai * xi;
                im += ar * xi + ai * xr;
            }
            y[2 * i] = re;
            y[2 * i + 1] = im;
        }
        return y;
    }

    /** Hermitian inner product conj(u) . v, real part (the imaginary part vanishes for u = v and in CG). */
    private static double dotReal(double[] u, double[] v) {
        double sum = 0;
        // Summing re*re plus im*im over interleaved pairs gives exactly Re(conj(u) . v).
        for (int i = 0; i < u.length; i++) sum += u[i] * v[i];
        return sum;
    }

    /** Solves A x = b for Hermitian positive definite A by conjugate gradients. */
    public static double[] conjugateGradient(double[][] a, double[] b, int maxIterations, double tolerance) {
        double[] x = new double[b.length];
        double[] r = b.clone();
        double[] p = r.clone();
        double rr = dotReal(r, r);
        // The loop stops once |r| <= tolerance |b|. A zero b gives rr = 0, so the zero vector
        // comes back without any iteration.
        double stop = tolerance * tolerance * Math.max(dotReal(b, b), Double.MIN_NORMAL);
        for (int iteration = 0; iteration < maxIterations && rr > stop; iteration++) {
            double[] ap = multiply(a, p);
            // For Hermitian A, conj(p) . A p is real, so its real part is the whole denominator.
            double alpha = rr / dotReal(p, ap);
            for (int i = 0; i < x.length; i++) {
                x[i] += alpha * p[i];
                r[i] -= alpha * ap[i];
            }
            double rrNew = dotReal(r, r);
            double beta = rrNew / rr;
            for (int i = 0; i < p.length; i++) p[i] = r[i] + beta * p[i];
            rr = rrNew;
        }
        return x;
    }

    /**
     * Self-test of the solver: a Hermitian positive definite 4x4 system with a known solution is solved and the
     * largest error printed.
     *
     * @return the largest absolute error of the solution
     */
    public static double testConjugateGradientSolution() {
        int n = 4;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i == j) {
                    // Diagonals of 10 to 13 far exceed the sum of each row's off-diagonal
                    // magnitudes, each of which is below 1, so the matrix is positive definite as
                    // the solver requires.
                    a[i][2 * j] = 10 + i;
                } else {
                    // Hermitian: a[j][i] = conj(a[i][j])
                    a[i][2 * j] = 1.0 / (1 + i + j);
                    a[i][2 * j + 1] = (i < j ? 1 : -1) * 0.5 / (1 + Math.abs(i - j));
                }
            }
        }
        double[] expected = new double[2 * n];
        for (int j = 0; j < 2 * n; j++) expected[j] = j - 3.5;
        double[] b = multiply(a, expected);
        // In exact arithmetic, conjugate gradients ends within 4 steps for a 4x4 system; 50 leaves
        // room for rounding.
        double[] x = conjugateGradient(a, b, 50, 1e-12);
        double error = 0;
        for (int j = 0; j < x.length; j++) error = Math.max(error, Math.abs(x[j] - expected[j]));
        System.out.println("Complex conjugate-gradient test: largest error " + error);
        return error;
    }
}
