/*
 * Provides fixed-length iterative solvers for A·x = B in a double form (Matrix) and a float form
 * (FloatMatrix), plus mean helpers. Both solvers start from x = 0, so the first residual is B.
 * They then run exactly four passes that step x along a direction d, update the residual r using z
 * = A·d, and build the next direction from the new residual and beta. On failure the solvers
 * record the exception and return null, while the mean helpers return -1.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

public class MathUtils {

  /**
   * Returns the estimate after max_iter passes without a convergence test; n comes from A's row
   * count, and x is an n×1 column.
   */
  public static Matrix solveSystem(Matrix A, Matrix B) {
    Matrix x;
    Matrix xNew;
    Matrix r;
    Matrix rNew;
    Matrix d;
    Matrix dNew;
    Matrix dt;
    Matrix z;
    Matrix zNew;
    Matrix denom;
    double alpha = 0.0;
    double beta = 0.0;
    int max_iter = 4;
    try {
      int n = A.rows;
      int nRHS = B.columns;
      x = new Matrix(n, 1);
      xNew = new Matrix(n, 1);
      r = new Matrix(n, 1);
      rNew = new Matrix(n, 1);
      d = new Matrix(n, 1);
      dNew = new Matrix(n, 1);
      dt = new Matrix(1, n);
      z = new Matrix(nRHS, 1);
      zNew = new Matrix(nRHS, 1);
      denom = new Matrix(n, 1);
      // The explicit zero start is what lets the residual below begin as a copy of B.
      for (int i = 0; i < n; i++) {
        x.elements[i][0] = 0.0;
      }

      r = Matrix.copy(B);
      d = Matrix.copy(r);
      z = A.multiply(d);

      for (int iter = 0; iter < max_iter; iter++) {
        dt = d.transpose();
        denom = dt.multiply(z);
        // denom is the 1×1 product dᵀ·z, read at [0][0]. In double arithmetic a zero denominator
        // gives Infinity or NaN instead of throwing, so such values reach x rather than the catch
        // block.
        alpha = r.norm() / denom.elements[0][0];

        xNew = x.addScaled(d, alpha);
        average(xNew.transpose().elements[0]);

        rNew = r.subtractScaled(z, alpha);
        average(rNew.transpose().elements[0]);

        // beta compares the new residual's norm with the old one and sets how strongly d is mixed
        // into the next direction.
        beta = rNew.norm() / r.norm();

        dNew = rNew.addScaled(d, beta);

        zNew = A.multiply(dNew);

        // Shifts this pass's values into x, r, d and z for the next pass; xNew is what the method
        // returns after the last pass.
        x = Matrix.copy(xNew);

        r = Matrix.copy(rNew);
        d = Matrix.copy(dNew);
        z = Matrix.copy(zNew);
      }

      return xNew;
    } catch (Exception exception) {
      ExceptionMonitor.add(exception);
    }

    // Reached only after an exception has been recorded, so callers must handle a null result.
    return null;
  }

  /**
   * Float version of solveSystem with the same four passes. Each pass also prints its index, the
   * means of x and of the residual, and their ratio to standard output.
   */
  public static FloatMatrix solveSystemSingle(FloatMatrix A, FloatMatrix B) {
    FloatMatrix x;
    FloatMatrix xNew;
    FloatMatrix r;
    FloatMatrix d;
    FloatMatrix dt;
    FloatMatrix z;
    FloatMatrix denom;
    float alpha = 0.0f;
    float beta = 0.0f;
    int max_iter = 4;
    try {
      // Get the dimension of the solution vector (x)
      // Get the number of RHS vectors (generally a value of 1)
      int n = A.rows;
      int nRHS = B.columns;

      // Allocate matrices.
      x = new FloatMatrix(n, 1);
      xNew = new FloatMatrix(n, 1);

      // Compute the initial residual.
      r = FloatMatrix.copy(B);
      // Make a copy in d (direction)
      d = FloatMatrix.copy(r);
      z = A.multiply(d);

      for (int iter = 0; iter < max_iter; iter++) {
        dt = d.transpose(); // transpose of direction
        denom = dt.multiply(z);
        alpha = r.norm() / denom.data[0][0];
        xNew = x.addScaled(d, alpha);
        float meanX = averageFloat(xNew.transpose().data[0]);

        FloatMatrix rNew0 = r.subtractScaled(z, alpha);
        double meanR = averageFloat(rNew0.transpose().data[0]);
        System.out.println(labels[0] + iter + "");
        // When meanX is 0 the ratio is Infinity or NaN rather than an exception, since
        // floating-point division does not throw.
        System.out.println(labels[2] + meanX + labels[3] + meanR + labels[1] + (meanR / meanX));

        beta = rNew0.norm() / r.norm();

        FloatMatrix dNew0 = rNew0.addScaled(d, beta);
        FloatMatrix zNew0 = A.multiply(dNew0);

        x = FloatMatrix.copy(xNew);
        r = FloatMatrix.copy(rNew0);
        d = FloatMatrix.copy(dNew0);
        z = FloatMatrix.copy(zNew0);
      }

      return xNew;
    } catch (Exception exception) {
      ExceptionMonitor.add(exception);
    }

    return null;
  }

  /**
   * Arithmetic mean. An empty array gives 0.0 / 0 = NaN without throwing, while a null array
   * throws inside the try, is recorded and yields -1.
   */
  public static double average(double[] data) {
    double average;

    try {
      int count = data.length;
      double sum = 0.0;

      for (int index = 0; index < count; index++)
        sum = sum + data[index];
      average = sum / count;
    } catch (Exception exception) {
      ExceptionMonitor.add(exception);
      return -1;
    }

    return average;
  }

  /**
   * Float counterpart with the same edge cases; the sum accumulates in float, so long arrays lose
   * more precision than with average.
   */
  public static float averageFloat(float[] data) {
    float average;

    try {
      int count = data.length;
      float sum = 0.0f;

      for (int index = 0; index < count; index++)
        sum = sum + data[index];
      average = sum / count;
    } catch (Exception exception) {
      ExceptionMonitor.add(exception);
      return -1;
    }

    return average;
  }

  // Labels decoded once when the class is loaded, from two encoded texts
  private static final String[] labels;
  static {
    // Fills four labels from two encoded texts. Each text is cut into chunks: the first chunk has
    // a fixed length (10, then 3 for the second text), and each later length is read from the
    // character that follows a chunk. writeIndex starts at -1 and advances by one before each
    // substring, stepping over that length character.
    String[] items;
    String text;
    int writeIndex = -1;
    int itemCount;
    char chunkLength = 10;
    int chunkSize;
    int passKey = 90;
    boolean firstText = true;
    items = new String[4];
    itemCount = 0;
    text = "";
    chunkSize = text.length();

    while (chunkSize > 0) {
      writeIndex = writeIndex + 1;
      char[] chars = text.substring(writeIndex, writeIndex + chunkLength).toCharArray();
      for (int keyIndex = 0; keyIndex < chars.length; keyIndex++) {
        int key;
        switch (keyIndex % 7) {
          case 0:
            key = 40;
            break;
          case 1:
            key = 101;
            break;
          case 2:
            key = 53;
            break;
          case 3:
            key = 7;
            break;
          case 4:
            key = 3;
            break;
          case 5:
            key = 11;
            break;
          default:
            key = 94;
        }
        // Each character is XORed with passKey XOR a key picked by position modulo 7; the second
        // text uses its own passKey.
        chars[keyIndex] = (char) (chars[keyIndex] ^ (passKey ^ key));
      }
      items[itemCount++] = new String(chars).intern();
      writeIndex += chunkLength;
      if (writeIndex < chunkSize) {
        chunkLength = text.charAt(writeIndex);
        continue;
      }
      // When the first text runs out, the loop restarts on the second; when the second runs out,
      // it stops.
      if (!firstText) {
        break;
      }
      // switch to the second encoded text
      firstText = false;
      text = "";
      chunkSize = text.length();
      chunkLength = 3;
      writeIndex = -1;
      passKey = 19;
    }
    labels = items;
  }
}
