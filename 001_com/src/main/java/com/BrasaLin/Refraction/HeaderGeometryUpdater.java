/*
 * Fills per-trace coordinate and scalar header fields of a seismic ensemble, using settings and
 * lookup objects held by the RefractionSession singleton. updateHeaders picks one of two
 * coordinate routes: a velocity-model bin lookup by grid id, or an inline/crossline conversion
 * through the session's Grid3D_Conversion. averageCoordinates writes the shot–receiver midpoint.
 * updateScalar can first copy shot and receiver scalars from the session's tables into the
 * headers, then derives a signed product that sets each trace's data polarity. Header group and
 * field names come from the strings array filled once by the static initializer through unpack and
 * decode. The boolean methods record any exception with ExceptionMonitor and return false, while
 * updateScalar records it and rethrows.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.VelocityModel;

public class HeaderGeometryUpdater {

    /**
     * Header group and field names used as dictionary keys; index positions follow the order in
     * which the static initializer decodes them.
     */
    private static final String[] strings;

    /**
     * The session decides the route, so the same ensemble can receive different columns depending
     * on whether a velocity model is in use; any failure comes back as false rather than as an
     * exception.
     */
    public static boolean updateHeaders(Ensemble ensemble) {
        try {
            if (RefractionSession.getInstance().usesVelocityModel()) {
                return applyCoordinateTransform(ensemble);
            }
            return applyGridConversion(ensemble);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Needs a non-null ensemble whose dictionary already holds the checked entry, otherwise
     * returns false without touching headers; it then converts each trace's grid id into model bin
     * coordinates.
     */
    public static boolean applyCoordinateTransform(Ensemble ensemble) {
        boolean nop = RefractionUtils.isFastPath();
        try {
            RefractionSession session = RefractionSession.getInstance();
            if (ensemble == null) return false;
            if (!ensemble.dictionary().containsEntry(strings[10], strings[17])) return false;

            // addEntry yields the column index that the loop writes into, so both output columns
            // exist before any trace is visited.
            int x_column = ensemble.dictionary().addEntry(strings[10], strings[19], DataType.Double);
            int y_column = ensemble.dictionary().addEntry(strings[10], strings[14], DataType.Double);

            int grid_id_column = ensemble.dictionary().getEntryIndex(strings[10], strings[8]);

            VelocityModel model = session.getVelocityModel();
            for (int row = 0; row < ensemble.traceCount(); row++) {
                EnsembleTrace trace = ensemble.trace(row);

                int grid_id = trace.header().getInt(grid_id_column);
                if (nop) return ((grid_id & 1) != 0);

                // The bin X and Y come from the session's velocity model and are stored as doubles
                // in the two columns created above.
                double x = model.binX(grid_id);
                double y = model.binY(grid_id);
                trace.header().putDouble(x_column, x);
                trace.header().putDouble(y_column, y);

                if (nop) break;
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Returns false unless both required entries are present; it then registers four double
     * columns, but only the last two receive the converted world coordinates.
     */
    public static boolean applyGridConversion(Ensemble ensemble) {
        boolean nop = RefractionUtils.isFastPathAlt();
        try {
            RefractionSession session = RefractionSession.getInstance();
            if (ensemble == null) return false;
            if (!ensemble.dictionary().containsEntry(strings[10], strings[21])) return false;
            if (!ensemble.dictionary().containsEntry(strings[10], strings[7])) return false;

            ensemble.dictionary().addEntry(strings[10], strings[22], DataType.Double);
            ensemble.dictionary().addEntry(strings[10], strings[27], DataType.Double);

            int new_x_column = ensemble.dictionary().addEntry(strings[10], strings[24], DataType.Double);
            int new_y_column = ensemble.dictionary().addEntry(strings[10], strings[15], DataType.Double);
            int inline_column = ensemble.dictionary().getEntryIndex(strings[10],strings[6]);
            int crossline_column = ensemble.dictionary().getEntryIndex(strings[10], strings[29]);

            Grid3D_Conversion gridConversion = session.getGrid3D();
            for (int row = 0; row < ensemble.traceCount(); row++) {
                EnsembleTrace trace = ensemble.trace(row);

                int inline = trace.header().getInt(inline_column);
                int crossline = trace.header().getInt(crossline_column);
                if (!nop) return ((crossline & 1) != 0);

                // The conversion object keeps its results in the worldX and worldY fields, so
                // setInlineCrossline has to run before those fields are read; reading them first
                // would give the values left over from the previous trace.
                gridConversion.setInlineCrossline(inline, crossline);
                double x = gridConversion.worldX;
                double y = gridConversion.worldY;

                trace.header().putDouble(new_x_column, x);
                trace.header().putDouble(new_y_column, y);

                if (!nop) break;
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Returns false unless all four shot and receiver coordinate entries exist, then writes the
     * shot–receiver midpoint into two new double columns.
     */
    public static boolean averageCoordinates(Ensemble ensemble) {
        boolean nop = RefractionUtils.isFastPathAlt();
        try {
            RefractionSession session = RefractionSession.getInstance();
            if (ensemble == null) return false;
            if (!ensemble.dictionary().containsEntry(strings[20], strings[2])) return false;
            if (!ensemble.dictionary().containsEntry(strings[20], strings[18])) return false;
            if (!ensemble.dictionary().containsEntry(strings[5], strings[13])) return false;
            if (!ensemble.dictionary().containsEntry(strings[5], strings[16])) return false;


            int trace_x_column = ensemble.dictionary().addEntry(strings[10], strings[26], DataType.Double);
            int trace_y_column = ensemble.dictionary().addEntry(strings[10], strings[25], DataType.Double);

            int shot_x_column = ensemble.dictionary().getEntryIndex(strings[20], strings[13]);
            int shot_y_column = ensemble.dictionary().getEntryIndex(strings[20], strings[16]);

            int receiver_x_column = ensemble.dictionary().getEntryIndex(strings[5], strings[13]);
            int receiver_y_column = ensemble.dictionary().getEntryIndex(strings[5], strings[16]);

            session.getGrid3D();
            for (int row = 0; row < ensemble.traceCount(); row++) {
                EnsembleTrace trace = ensemble.trace(row);

                double shot_x = trace.header().getDouble(shot_x_column);
                double shot_y = trace.header().getDouble(shot_y_column);

                double receiver_x = trace.header().getDouble(receiver_x_column);
                double receiver_y = trace.header().getDouble(receiver_y_column);

                // Midpoint of the pair, for example shot x 100.0 and receiver x 300.0 give 200.0.
                double x = 0.5 * (shot_x + receiver_x);
                double y = 0.5 * (shot_y + receiver_y);

                trace.header().putDouble(trace_x_column, x);
                trace.header().putDouble(trace_y_column, y);

                if (!nop) break;
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Returns silently when refraction is disabled, the ensemble is null, or either required entry
     * is missing; unlike the other methods, exceptions are recorded and then rethrown to the
     * caller.
     */
    public static void updateScalar(Ensemble ensemble, boolean reload_tables) throws Exception {
        boolean nop = RefractionUtils.isFastPath();
        try {
            RefractionSession session = RefractionSession.getInstance();
            if (!session.isRefractionEnabled()) return;
            if (ensemble == null) return;
            if (!ensemble.dictionary().containsEntry(strings[12], strings[28])) return;
            if (!ensemble.dictionary().containsEntry(strings[11], strings[4])) return;

            int shot_scalar_column = ensemble.dictionary().getEntryIndex(strings[20], strings[4]);
            int receiver_scalar_column = ensemble.dictionary().getEntryIndex(strings[5], strings[4]);
            // -9999 marks that no polarity column exists, and the later check for a non-negative
            // index skips the flag lookup in that case.
            int old_polarity_column = -9999;
            if (ensemble.dictionary().containsEntry(strings[0], strings[23])) {
                old_polarity_column = ensemble.dictionary().getEntryIndex(strings[10], strings[1]);
            }
            int new_scalar_column = ensemble.dictionary().addEntry(strings[10], strings[4], DataType.Float);

            int firstRow = 0;
            // When reloading, each trace's shot and receiver indices are looked up in the session
            // maps, which give row numbers in the loaded tables; scalars are copied only when both
            // indices are found, so traces missing from either table keep their current header
            // values.
            if (reload_tables) {
                Table_Abstract loadedShotTable = session.shotTable();
                HashMap_Integer loadedShotTableIndexMap = session.getShotIndexMap();
                int shot_index_column = ensemble.dictionary().getEntryIndex(strings[20], strings[9]);
                int loaded_shot_scalar_column = loadedShotTable.column_indexOfColumn(strings[4]);

                Table_Abstract loadedRcvTable = session.receiverTable();
                HashMap_Integer loadedRcvTableIndexMap = session.getReceiverIndexMap();
                int rcv_index_column = ensemble.dictionary().getEntryIndex(strings[5], strings[3]);
                int loaded_rcv_scalar_column = loadedRcvTable.column_indexOfColumn(strings[4]);

                for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                    EnsembleTrace trace = ensemble.trace(traceIndex);
                    int shot_index = trace.header().getInt(shot_index_column);
                    int rcv_index = trace.header().getInt(rcv_index_column);
                    boolean shotFound = loadedShotTableIndexMap.containsKey(shot_index);
                    if (nop) {
                        firstRow = shotFound ? 1 : 0;
                        break;
                    }
                    if (shotFound && loadedRcvTableIndexMap.containsKey(rcv_index)) {
                        int shotTableRowIndex = loadedShotTableIndexMap.get(shot_index);
                        int rcvTableRowIndex = loadedRcvTableIndexMap.get(rcv_index);
                        double shot_scalar = loadedShotTable.getDouble(shotTableRowIndex, loaded_shot_scalar_column);
                        trace.header().putDouble(shot_scalar_column, shot_scalar);
                        double rcv_scalar = loadedRcvTable.getDouble(rcvTableRowIndex, loaded_rcv_scalar_column);
                        trace.header().putDouble(receiver_scalar_column, rcv_scalar);
                    }
                    if (nop) break;
                }
            }

            // Polarity stays 1 unless a polarity column was found, in which case the trace's flag
            // (bit 1) switches it to -1.
            int polarity = 1;
            for (int row = firstRow; row < ensemble.traceCount(); row++) {
                EnsembleTrace trace = ensemble.trace(row);

                if (nop) return;
                if (old_polarity_column >= 0) {
                    boolean flagged = Tools_Ensemble.getFlag(trace, old_polarity_column, 1);
                    polarity = flagged ? -1 : 1;
                    if (nop) polarity = 1;
                }

                int shot_scalar = trace.header().getInt(shot_scalar_column);
                int rcv_scalar = trace.header().getInt(receiver_scalar_column);

                // Only the sign of the product matters for the data, for example polarity -1 with
                // scalars 2 and 3 gives -6 and setPolarity(-1); a zero scalar also gives -1
                // because the test needs a strictly positive value.
                int scalar = polarity * shot_scalar * rcv_scalar;
                if (scalar > 0) {
                    trace.data().setPolarity(1);
                } else {
                    trace.data().setPolarity(-1);
                }


                // The signed product, not just its sign, is stored in the float column added
                // above.
                trace.header().putDouble(new_scalar_column, scalar);

                if (nop) break;
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    static {
        // The second call starts writing at the index returned by the first, so the two blocks
        // fill one array in sequence.
        String[] decoded = new String[30];
        int count = unpack("", 5, 58, decoded, 0);
        unpack("", 8, 26, decoded, count);
        strings = decoded;
    }

    // Splits a packed block into length-prefixed pieces and decodes each piece into the target array.
    private static int unpack(String packed, int firstLength, int key, String[] target, int count) {
        // The first piece's length comes from firstLength and each later piece's length from the
        // single char just before it; the return value is the next free slot in the target array,
        // and an empty block leaves count unchanged.
        int length = packed.length();
        int pieceLength = firstLength;
        int position = 0;
        if (length == 0) return count;
        while (true) {
            target[count++] = decode(packed.substring(position, position + pieceLength), key);
            position += pieceLength;
            if (position >= length) {
                return count;
            }
            pieceLength = packed.charAt(position);
            position++;
        }
    }

    /**
     * Each char is XORed with the key combined with a mask that cycles through seven values by
     * position modulo 7, and the result is interned so repeated names share one instance.
     */
    private static String decode(String piece, int key) {
        char[] chars = piece.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 78;
                    break;
                case 4:
                    mask = 49;
                    break;
                case 5:
                    mask = 109;
                    break;
                default:
                    mask = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
