package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

/** Picks traces whose shot/receiver midpoint lies near a picking point and loads them into an ensemble. */
public class TraceSelector {
    /**
     * Clears the ensemble's traces, then collects up to {@code numTraces} traces whose shot/receiver midpoint lies
     * within {@code maxDistance} of ({@code bpx1}, {@code bpy1}), preferring those with the shortest shot/receiver
     * offset, and populates the ensemble with them. Traces with a flagged shot or receiver are skipped.
     * Exceptions are reported to {@link ExceptionMonitor}.
     */
    public static void selectNearestTraces(Ensemble ensemble, double bpx1, double bpy1, double maxDistance, int numTraces) {
        try {
            // Reset previous trace associations
            ensemble.clearTraces(false);

            RefractionSession session = RefractionSession.getInstance();
            double maxDistSqrd = maxDistance * maxDistance;
            int kt = 0;
            long[] nearestTraceIndex = new long[numTraces];
            double[] nearestTraceDist = new double[numTraces];

            // Walk all traces in single trace table
            ITraceTable traceRecs = session.getTraceData().traceTable();
            int colShotIndex = traceRecs.column_indexOfColumn(columnNames[5]);
            int colRecIndex = traceRecs.column_indexOfColumn(columnNames[7]);

            // Prepare to look up shots
            Table_Abstract shotRecs = session.shotTable();
            HashMap_Integer shotNumMap = session.getShotIndexMap();
            int colShotLive = shotRecs.column_indexOfColumn(columnNames[1]);
            int colShotX = shotRecs.column_indexOfColumn(columnNames[2]);
            int colShotY = shotRecs.column_indexOfColumn(columnNames[3]);

            // Prepare to look up receivers
            Table_Abstract receiverRecs = session.receiverTable();
            HashMap_Integer recNumMap = session.getReceiverIndexMap();
            int colRecLive = receiverRecs.column_indexOfColumn(columnNames[6]);
            int colRecX = receiverRecs.column_indexOfColumn(columnNames[0]);
            int colRecY = receiverRecs.column_indexOfColumn(columnNames[4]);

            for (long tabrow = 0; tabrow < traceRecs.rowCount(); tabrow++) {
                int snum = traceRecs.getInt(tabrow, colShotIndex);
                int sindex = shotNumMap.get(snum);
                int rnum = traceRecs.getInt(tabrow, colRecIndex);
                int rindex = recNumMap.get(rnum);

                // If either the shot or the receiver flag is set, this trace is skipped.
                boolean hiddenShot = shotRecs.getBool(sindex, colShotLive);
                if (hiddenShot || receiverRecs.getBool(rindex, colRecLive)) {
                    continue;
                }

                // Get point between shot and rec
                double sx = shotRecs.getDouble(sindex, colShotX);
                double sy = shotRecs.getDouble(sindex, colShotY);
                double rx = receiverRecs.getDouble(rindex, colRecX);
                double ry = receiverRecs.getDouble(rindex, colRecY);
                double px = 0.5 * (sx + rx);
                double py = 0.5 * (sy + ry);

                double lenSqrd = (px - bpx1) * (px - bpx1) + (py - bpy1) * (py - bpy1);

                // Check if point is within maxDistance of picking point.
                if (lenSqrd < maxDistSqrd) {
                    double dist = Math.sqrt((rx - sx) * (rx - sx) + (ry - sy) * (ry - sy));

                    if (kt < numTraces) {
                        // We do not have numTraces objects yet, so obviously dist qualifies.
                        nearestTraceDist[kt] = dist;
                        nearestTraceIndex[kt] = tabrow;
                        kt++;
                        continue;
                    }

                    // Find the largest list element and see if a closer one has come along.
                    int maxDistLoc = 0;
                    double maxDistInList = 0;

                    for (int t = 0; t < numTraces; t++) {
                        if (nearestTraceDist[t] > maxDistInList) {
                            maxDistInList = nearestTraceDist[t];
                            maxDistLoc = t;
                        }
                    }

                    if (dist < maxDistInList) {
                        nearestTraceDist[maxDistLoc] = dist;
                        nearestTraceIndex[maxDistLoc] = tabrow;
                    }
                }
            }

            // Nothing selected, nothing to build
            if (kt < 1) {
                return;
            }

            // Add traces to ensemble
            Column_Long traceList = new Column_Long();

            for (int i = 0; i < kt; i++) {
                traceList.putLong(i, nearestTraceIndex[i]);
            }

            traceRecs.populateEnsemble(ensemble, traceList, kt);

            // Finish setting up ensemble.
            session.prepareEnsemble(ensemble, true, true);

            // Get ensemble ready for tracing.
            session.updateEnsemble(ensemble, false, false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    private static final String[] columnNames;
    static {
        // Decodes length-prefixed segments from two encoded strings, each with its own key
        String[] columnNames0 = new String[8];
        int columnNames0_p = 0;
        String columnNames0_s = "";
        int columnNames0_l = columnNames0_s.length();
        char columnNames0_n = 7;
        int columnNames0_q = -1;
        int columnNames0_k = 5;
        boolean columnNames0_second = false;
        while (columnNames0_l > 0) {
            char columnNames0_c[] =
                columnNames0_s.substring(++columnNames0_q, columnNames0_q + columnNames0_n).toCharArray();
            for (int columnNames0_z = 0, columnNames0_x = columnNames0_c.length;
                 columnNames0_z < columnNames0_x; columnNames0_z++)
                columnNames0_c[columnNames0_z] = (char)(columnNames0_c[columnNames0_z] ^
                    (columnNames0_k ^ "HpP\u0002Tw+".charAt(columnNames0_z % 7)));
            columnNames0[columnNames0_p++] = new String(columnNames0_c).intern();
            if ((columnNames0_q += columnNames0_n) < columnNames0_l) {
                columnNames0_n = columnNames0_s.charAt(columnNames0_q);
            } else if (!columnNames0_second) {
                columnNames0_second = true;
                columnNames0_s = "";
                columnNames0_l = columnNames0_s.length();
                columnNames0_n = 6;
                columnNames0_q = -1;
                columnNames0_k = 90;
            } else {
                break;
            }
        }
        columnNames = columnNames0;
    }
}
