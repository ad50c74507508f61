/*
 * Stores project tables as dBase III files. readTableFile parses the file header, then the 32-byte
 * field descriptors up to the 0x0d terminator, then the fixed-width records, filling an in-memory
 * table. writeTableFile runs the reverse path in three steps. It first reads the whole database
 * table over JDBC, because the header needs the record count and the text-field widths. It then
 * derives field types and widths from the SQL column types. Last, it writes the header,
 * descriptors, terminator, records and end marker.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Project tables as dBase III files (".dbf", one a table, in the folder "dbf" of the project). Field types: L for
 * Bool, N for numbers (no decimals: Short/Int/Long by width; with decimals: Double), C for text. dBase field names
 * have at most 10 characters, so longer column names are shortened when written.
 */
public class DbfTableSource extends TextTableSource {

    public static final String DBF_FOLDER = "dbf";

    public DbfTableSource(boolean is_sql, String path) throws Exception {
        super(is_sql, path, DBF_FOLDER, "\t", ".dbf");
    }

    @Override
    protected Table_Abstract readTableFile(File file, String name) throws Exception {
        Table_Memory table = new Table_Memory(name);
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The little-endian file header holds the record count at byte 4 and the header and record
        // lengths at bytes 8 and 10. The lengths are masked to read them as unsigned.
        int records = buffer.getInt(4);
        int headerLength = buffer.getShort(8) & 0xffff;
        int recordLength = buffer.getShort(10) & 0xffff;
        ArrayList<int[]> fields = new ArrayList<>(); // type, length, decimals
        // Descriptors are 32 bytes each from offset 32 and end at the 0x0d byte or at the header's
        // end.
        for (int offset = 32; offset + 32 <= headerLength && bytes[offset] != 0x0d; offset += 32) {
            int end = 0;
            // A field name fills up to 11 bytes and ends at the first zero byte.
            while (end < 11 && bytes[offset + end] != 0)
                end++;
            String fieldName = new String(bytes, offset, end, StandardCharsets.ISO_8859_1);
            char type = (char) bytes[offset + 11];
            int length = bytes[offset + 16] & 0xff;
            int decimals = bytes[offset + 17] & 0xff;
            DataType dataType;
            if (type == 'L')
                dataType = DataType.Bool;
            else if (type == 'N' || type == 'F')
                dataType = decimals > 0 ? DataType.Double : length <= 6 ? DataType.Short : length <= 11 ? DataType.Int : DataType.Long;
            else
                dataType = DataType.Text;
            table.column_append(fieldName, dataType);
            // The type is kept as its character code beside length and decimals. Reading uses only
            // the length.
            fields.add(new int[] { type, length, decimals });
        }
        for (int record = 0; record < records; record++) {
            /**
             * Each record is found by position, header length plus index times record length, not
             * by scanning.
             */
            int position = headerLength + record * recordLength;
            /**
             * Records that would run past the file's end and records flagged deleted ('*') are
             * skipped. The table can therefore have fewer rows than the header's count.
             */
            if (position + recordLength > bytes.length || bytes[position] == '*')
                continue;
            int row = table.row_increment();
            /**
             * The first byte of a record is the deletion flag, so the fields start one byte later.
             */
            int offset = position + 1;
            for (int column = 0; column < fields.size(); column++) {
                int length = fields.get(column)[1];
                // Trimming removes the space padding, whether the field is aligned left or right.
                String text = new String(bytes, offset, length, StandardCharsets.ISO_8859_1).trim();
                offset += length;
                if (table.column_type(column) == DataType.Bool)
                    text = Boolean.toString(text.equalsIgnoreCase("T") || text.equalsIgnoreCase("Y"));
                putText(table, row, column, text);
            }
        }
        return table;
    }

    @Override
    protected void writeTableFile(String tableName) throws Exception {
        ArrayList<String[]> rows = new ArrayList<>();
        String[] names;
        int[] types;
        // The whole table is held in memory because the header, written first, needs the row count
        // and the longest text of each character field.
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT * FROM " + quote(tableName))) {
            ResultSetMetaData meta = result.getMetaData();
            int columns = meta.getColumnCount();
            names = new String[columns];
            types = new int[columns];
            for (int i = 0; i < columns; i++) {
                names[i] = meta.getColumnName(i + 1);
                types[i] = meta.getColumnType(i + 1);
            }
            while (result.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    Object value = result.getObject(i + 1);
                    // Booleans are kept as the dBase letters T/F, and nulls as empty text, which
                    // becomes an all-space field.
                    if (value instanceof Boolean)
                        row[i] = ((Boolean) value) ? "T" : "F";
                    else
                        row[i] = value == null ? "" : value.toString();
                }
                rows.add(row);
            }
        }
        int columns = names.length;
        char[] fieldTypes = new char[columns];
        int[] lengths = new int[columns];
        int[] decimals = new int[columns];
        for (int i = 0; i < columns; i++) {
            DataType type = dataTypeOf(types[i]);
            switch (type) {
                case Bool:
                    fieldTypes[i] = 'L';
                    lengths[i] = 1;
                    break;
                case Short:
                    fieldTypes[i] = 'N';
                    lengths[i] = 6;
                    break;
                case Int:
                    fieldTypes[i] = 'N';
                    lengths[i] = 11;
                    break;
                case Long:
                    fieldTypes[i] = 'N';
                    lengths[i] = 20;
                    break;
                case Float:
                case Double:
                    fieldTypes[i] = 'N';
                    lengths[i] = 20;
                    // Float and Double share one layout: 20 characters with 8 decimals.
                    decimals[i] = 8;
                    break;
                default:
                    fieldTypes[i] = 'C';
                    // A text field is as wide as its longest value in bytes, at least 1 and at
                    // most 254. A longer value makes the write fail further down.
                    int longest = 1;
                    for (String[] row : rows)
                        longest = Math.max(longest, row[i].getBytes(StandardCharsets.ISO_8859_1).length);
                    lengths[i] = Math.min(254, longest);
                    break;
            }
        }
        // One byte for the deletion flag plus every field width. For example, Int, Double and Bool
        // give 1 + 11 + 20 + 1 = 33.
        int recordLength = 1;
        for (int length : lengths)
            recordLength += length;
        // 32 bytes of file header, 32 per field, and one terminator byte. Three fields give 129.
        int headerLength = 32 + 32 * columns + 1;
        ByteBuffer header = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN);
        Calendar now = Calendar.getInstance();
        // Version byte 3, then the date of the last update as years since 1900, a 1-based month,
        // and the day.
        header.put((byte) 3).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH));
        header.putInt(rows.size()).putShort((short) headerLength).putShort((short) recordLength);
        for (int i = 0; i < columns; i++) {
            byte[] field = new byte[32];
            byte[] name = names[i].getBytes(StandardCharsets.ISO_8859_1);
            // Names are cut to 10 bytes and byte 10 stays zero as the terminator. Columns whose
            // names share their first 10 characters therefore get the same field name.
            System.arraycopy(name, 0, field, 0, Math.min(10, name.length));
            field[11] = (byte) fieldTypes[i];
            field[16] = (byte) lengths[i];
            field[17] = (byte) decimals[i];
            // Each descriptor is placed at its own offset, because the buffer's position has moved
            // past the file header.
            header.position(32 + 32 * i);
            header.put(field);
        }
        // The 0x0d terminator takes the last header byte.
        header.position(headerLength - 1);
        header.put((byte) 0x0d);
        try (OutputStream out = new FileOutputStream(tableFile(tableName))) {
            out.write(header.array());
            for (String[] row : rows) {
                // A space flags the record as not deleted.
                out.write(' ');
                for (int i = 0; i < columns; i++) {
                    String text = row[i];
                    if (fieldTypes[i] == 'N' && decimals[i] > 0 && !text.isEmpty()) {
                        double number = Double.parseDouble(text);
                        text = String.format(java.util.Locale.ROOT, "%." + decimals[i] + "f", number);
                        if (text.length() > lengths[i])
                            text = String.format(java.util.Locale.ROOT, "%." + Math.max(0, decimals[i] - (text.length() - lengths[i])) + "f", number);
                    }
                    byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
                    // Values still too wide, such as text past 254 bytes or huge numbers, end the
                    // write with an IOException.
                    if (value.length > lengths[i])
                        throw new IOException("value too wide for dBase field " + names[i] + ": " + text);
                    byte[] cell = new byte[lengths[i]];
                    java.util.Arrays.fill(cell, (byte) ' ');
                    // Numbers are aligned right and text and logicals left, padded with spaces to
                    // the field width.
                    int start = fieldTypes[i] == 'N' ? lengths[i] - value.length : 0;
                    System.arraycopy(value, 0, cell, start, value.length);
                    out.write(cell);
                }
            }
            // 0x1a marks the end of the data after the last record.
            out.write(0x1a);
        }
    }
}
