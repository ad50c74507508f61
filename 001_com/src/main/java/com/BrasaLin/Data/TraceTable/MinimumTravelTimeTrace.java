/*
 * Computes, for each trace-table row, the earliest arrival time among three paths and stores it as
 * a float in a trace-table column: a direct path at velocities[0], and two refracted paths at
 * velocities[1] and velocities[2] that add shot and receiver delay times from a DelayCurve. The
 * first scanRow call looks up the column and builds the delay model, so velocities and travelTimes
 * must be filled before that first row. Within each row, layer 0's thickness is set twice, once
 * for the shot side and once for the receiver side, and each pair of delayTime calls must follow
 * its own assignment.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.DelayCurve;
import com.BrasaLin.Refraction.RefractionSession;

public class MinimumTravelTimeTrace extends TraceTableScanner {

    public MinimumTravelTimeTrace() {

    }

    public double velocities[] = new double[10];
    public double travelTimes[] = new double[10];
    public double delays[] = new double[10];

    /**
     * -9999 stands for an unresolved column; the index is looked up once, on the first row.
     */
    protected int columnIndex = -9999;
    public boolean enabled = false;
    protected DelayCurve delayModel;

    private static final String COLUMN_NAME;

    static {
        // Decodes the output column name.
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 20;
                    break;
                case 4:
                    mask = 6;
                    break;
                case 5:
                    mask = 15;
                    break;
                default:
                    mask = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (117 ^ mask));
        }
        COLUMN_NAME = new String(chars).intern();
    }

    @Override
    public void scanRow() throws Exception {
        int[] flags = TraceTableScanner.modeFlags();
        try {
            if (columnIndex < 0) {
                columnIndex = traceTable.column_indexOfColumn(COLUMN_NAME);
            }
            if (delayModel == null) {
                delayModel = new DelayCurve();
                delayModel.layerCount = 2;
                // Layer 1 thickness is fixed here, from travelTimes[1] minus travelTimes[2], and
                // it is not recomputed for later rows.
                delayModel.layerThicknesses[1] = travelTimes[1] - travelTimes[2];
                delayModel.layerVelocities[0] = velocities[0];
                delayModel.layerVelocities[1] = velocities[1];
                delayModel.layerVelocities[2] = velocities[2];
                // These delays come from the model before any layer 0 thickness is set per row;
                // the per-row delays are computed separately below.
                delays[1] = delayModel.delayTime(1);
                delays[2] = delayModel.delayTime(2);
            }
            // The shot-side depth is shotZ minus weightValue; layer 0 then spans from there down
            // to travelTimes[1].
            final double dsc = shotZ - weightValue;
            delayModel.layerThicknesses[0] = dsc - travelTimes[1];
            final double ds1 = delayModel.delayTime(1);
            final double ds2 = delayModel.delayTime(2);
            delayModel.layerThicknesses[0] = receiverZ - travelTimes[1];
            final double dr1 = delayModel.delayTime(1);
            final double dr2 = delayModel.delayTime(2);
            float time = 0;
            // Offset is scaled by 1000, so offset 1.5 with velocities[0] = 500 gives td 1500 and
            // t2 = 3.0.
            final double td = 1000.0 * offset;
            final double t2 = td / velocities[0];
            final double t3 = td / velocities[1] + ds1 + dr1;
            final double t4 = td / velocities[2] + ds2 + dr2;
            // The smallest of the three times wins: t2 3.0, t3 2.4 and t4 2.7 store 2.4.
            time = (float) Math.min(t2, Math.min(t3, t4));
            traceTable.putFloat(rowIndex, columnIndex, time);
        } catch (final Exception y) {
            ExceptionMonitor.add(y);
            throw y;
        }
        if (flags != null) {
            RefractionSession.setModeFlags(new int[5]);
        }
    }

    @Override
    public void finish() throws Exception {
    }

}
