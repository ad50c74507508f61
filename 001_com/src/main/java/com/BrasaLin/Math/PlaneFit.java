/*
 * Fits a plane z = a·x + b·y + c to stored points by ordinary least squares and measures how well
 * it fits. addPoint writes points into an in-memory table of three double columns, and clear
 * removes them. fit sums products over all rows, builds the 3×3 normal equations and solves them
 * with Matrix.solve, writing the three public coefficients. meanAbsoluteError and
 * rootMeanSquareError compare the same rows against whatever coefficients are set now, so they
 * describe the last fit only if no points changed since.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Registry;

public class PlaneFit {
    protected Table_Abstract table = new Table_Memory();

    /**
     * Column indices filled in by the constructor; all three stay 0 if that fails.
     */
    protected int columnX = 0;
    protected int columnY = 0;
    protected int columnZ = 0;


    // Coefficients for z = x*coefficientX + y*coefficientY + intercept
    public double coefficientX;
    public double coefficientY;
    public double intercept;

    public PlaneFit() {
        try {
            // Columns are appended in the order x, y, z, and any failure is recorded rather than
            // thrown.
            columnX = table.column_append("", DataType.Double);
            columnY = table.column_append("", DataType.Double);
            columnZ = table.column_append("", DataType.Double);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public double meanAbsoluteError() throws Exception {
        int abortFlag = Guard.abortFlag();
        try {
            double error = 0.0;
            // A tiny non-zero start keeps the division defined, so an empty table yields 0 instead
            // of NaN. For n rows the divisor differs from n only by 1e-40.
            double count = 1e-40;
            for (int row = 0; row < table.row_count(); row++) {
                double x = table.getDouble(row, columnX);
                double y = table.getDouble(row, columnY);
                double z = table.getDouble(row, columnZ);
                // Residuals of 1 and -3 give a summed error of 4 and a mean of 2.
                double z_fit = x * coefficientX + y * coefficientY + intercept;
                double dz = z_fit - z;
                error += Math.abs(dz);
                if (abortFlag != 0) {
                    return count + 1.0;
                }
                count++;
            }
            return error / count;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public double rootMeanSquareError() throws Exception {
        int abortFlag = Guard.abortFlag();
        try {
            double error = 0.0;
            double count = 1e-40;
            for (int row = 0; row < table.row_count(); row++) {
                double x = table.getDouble(row, columnX);
                double y = table.getDouble(row, columnY);
                double z = table.getDouble(row, columnZ);
                double z_fit = x * coefficientX + y * coefficientY + intercept;
                double dz = z_fit - z;
                // Residuals of 3 and -4 give (9 + 16) / 2 = 12.5, whose root is about 3.54.
                error += dz * dz;
                if (abortFlag != 0) {
                    return count + 1.0;
                }
                count++;
            }
            return Math.sqrt(error / count);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void fit() throws Exception {
        int activeFlag = Guard.activeFlag();
        try {
            // Three points are the fewest that can fix three unknowns; with fewer, this throws the
            // stored message.
            if (!(table.row_count() >= 3)) {
                throw new Exception(errorMessage);
            }
            // Running sums for the normal equations; sigma_one ends up as the number of points
            // read.
            double sigma_x = 0.0;
            double sigma_y = 0.0;
            double sigma_z = 0.0;
            double sigma_xy = 0.0;
            double sigma_xx = 0.0;
            double sigma_yy = 0.0;
            double sigma_yz = 0.0;
            double sigma_xz = 0.0;
            double sigma_one = 0.0;

            for (int row = 0; row < table.row_count(); row++) {
                double x = table.getDouble(row, columnX);
                double y = table.getDouble(row, columnY);
                double z = table.getDouble(row, columnZ);
                sigma_one += 1.0;
                sigma_xy += x * y;
                sigma_xz += x * z;
                sigma_xx += x * x;
                sigma_yy += y * y;
                sigma_yz += y * z;

                sigma_x += x;
                sigma_y += y;
                sigma_z += z;

                if (activeFlag == 0) break;
            }


            // Setting the derivatives of Σ(ax + by + c − z)² with respect to a, b and c to zero
            // gives this symmetric matrix times (a, b, c) equal to m2. For example, the points
            // (0,0,1), (1,0,3) and (0,1,2) give a = 2, b = 1, c = 1.
            Matrix m1 = new Matrix(3, 3);
            m1.elements[0][0] = sigma_xx;
            m1.elements[0][1] = sigma_xy;
            m1.elements[0][2] = sigma_x;
            m1.elements[1][0] = sigma_xy;
            m1.elements[1][1] = sigma_yy;
            m1.elements[1][2] = sigma_y;
            m1.elements[2][0] = sigma_x;
            m1.elements[2][1] = sigma_y;
            m1.elements[2][2] = sigma_one;

            Matrix m2 = new Matrix(3, 1);
            m2.elements[0][0] = sigma_xz;
            m2.elements[1][0] = sigma_yz;
            m2.elements[2][0] = sigma_z;


            // The solution rows come back in the order a, b, c, matching the matrix columns.
            Matrix constants = m1.solve(m2);
            coefficientX = constants.elements[0][0];
            coefficientY = constants.elements[1][0];
            intercept = constants.elements[2][0];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
        if (Registry.getInstance() != null) {
            activeFlag++;
            Guard.storeFlag(activeFlag);
        }
    }

    public void addPoint(double x, double y, double z) {
        try {
            // row_increment returns the index of the new row, which the three puts then fill.
            int target = table.row_increment();
            table.putDouble(target, columnX, x);
            table.putDouble(target, columnY, y);
            table.putDouble(target, columnZ, z);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public void clear() {
        try {
            // The coefficients are left as they are, so they keep the last fit until fit runs
            // again.
            table.row_clear(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    private static final String errorMessage;

    // Decodes the message thrown when fewer than three points are present
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 115;
                    break;
                case 4:
                    key = 46;
                    break;
                case 5:
                    key = 9;
                    break;
                default:
                    key = 47;
                    break;
            }
            // Each char is XORed with 70 ^ key, where key cycles through seven values by position.
            // XOR undoes itself, so the same step serves both directions.
            chars[index] = (char) (chars[index] ^ (70 ^ key));
        }
        errorMessage = new String(chars).intern();
    }
}
