/*
 * Loads scalar values keyed by id from two fixed-column text files into the session's receiver and
 * shot tables, then saves each table to the session database. loadTableFile first maps each id in
 * the table to its row number, appends a double column filled with -9999.0, and then writes the
 * scalar from each parsed line into the row for that id. File names, column names and the message
 * text come from the strings array filled by the static initializer. Failures are recorded with
 * ExceptionMonitor and never rethrown, and the reader is closed in a finally block.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

public class TableFileLoader {

    private static final String[] strings;

    /**
     * The receiver table is loaded before the shot table; loadTableFile catches its own errors, so
     * a failed receiver load does not stop the shot load.
     */
    public static void loadReceiverAndShotTables() {
        try {
            RefractionSession session = RefractionSession.getInstance();

            loadTableFile(strings[5], session.receiverTable());
            loadTableFile(strings[3], session.shotTable());
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public static void loadTableFile(String loadFilename, Table_Abstract loadTable) {
        boolean nop = RefractionUtils.isFastPath();

        BufferedReader reader = null;
        try {
            RefractionSession session = RefractionSession.getInstance();

            // Maps each id to its table row; with duplicate ids a message is printed and the later
            // row replaces the earlier one, so only the last row with that id receives a scalar.
            HashMap_Integer indexMap = new HashMap_Integer();
            int id_column = loadTable.column_indexOfColumn(strings[2]);

            int setColumn = -1;
            int firstRow = 0;
            boolean indexed = true;
            for (int row = 0; row < loadTable.row_count(); row++) {
                int value = loadTable.getInt(row, id_column);
                boolean duplicate = indexMap.containsKey(value);
                if (nop) {
                    setColumn = row;
                    firstRow = duplicate ? 1 : 0;
                    indexed = false;
                    break;
                }
                if (duplicate) {
                    System.out.println(strings[1] + value);
                }
                indexMap.put(value, row);
            }
            if (indexed) {
                // column_append returns the index of the new column, and every later write targets
                // that index.
                setColumn = loadTable.column_append(strings[4], DataType.Double);
            }
            for (int row = firstRow; row < loadTable.row_count(); row++) {
                // -9999.0 marks rows whose id never appears in the file.
                loadTable.putDouble(row, setColumn, -9999.0);
                if (nop) return;
            }
            reader = new BufferedReader(new FileReader(loadFilename));
            String line = reader.readLine();
            while (line != null) {
                if (nop) return;

                if (line.startsWith("")) {
                    // Fields are read by fixed character position (id at 12–19, scalar at 25–34),
                    // so a line shorter than 35 characters or a non-numeric field throws, which
                    // ends the load before the database update.
                    String idString = line.substring(12, 20);
                    String scalarString = line.substring(25, 35);
                    int id = Integer.parseInt(idString);
                    double scalar = Double.parseDouble(scalarString);
                    // Ids in the file that have no table row are skipped.
                    if (indexMap.containsKey(id)) {
                        int index = indexMap.get(id);
                        loadTable.putDouble(index, setColumn, scalar);
                    }
                }
                line = reader.readLine();
                if (nop) break;
            }
            // Reached only after the whole file has been read without error, so a parse failure
            // leaves the database copy unchanged.
            session.getDatabase().updateTable(loadTable, strings[0]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        finally {
            try {
                // Closing in finally releases the file even when parsing throws; a close failure
                // is recorded rather than propagated.
                if (reader != null) reader.close();
            }
            catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
    }

    static {
        String[] decoded = new String[6];
        int count = unpack("", 14, 124, decoded, 0);
        unpack("", 14, 45, decoded, count);
        strings = decoded;
    }

    // Splits a packed block into length-prefixed pieces and decodes each piece into the target array.
    private static int unpack(String packed, int firstLength, int key, String[] target, int count) {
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
     * Same length-prefixed scheme as the coordinate updater, but with its own seven-value mask
     * cycle, so names decoded here are not interchangeable with that class's.
     */
    private static String decode(String piece, int key) {
        char[] chars = piece.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 31;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 61;
                    break;
                case 4:
                    mask = 109;
                    break;
                case 5:
                    mask = 60;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
