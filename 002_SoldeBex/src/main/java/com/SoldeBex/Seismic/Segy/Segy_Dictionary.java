/*
 * Maps SEG-Y trace header words to ensemble header columns and back.
 * prepareSeismicHeaderDictionary adds a column for each entry to an ensemble dictionary and
 * records its index in the entry; fillTraceHeader then reads each word from a trace header buffer,
 * applies the entry's modification and stores the result at that index, while writeTraceHeader
 * undoes the modifications to put column values back into a header. Entries are matched by group
 * and name without regard to case, kept in insertion order, and saved to or read from a tab
 * separated text file. Listeners hear about every change, and a test header lets views show each
 * entry's value.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Which trace header words of a SEG-Y file become which ensemble header columns: each {@link Entry} names a column
 * (group = header table, name = column), the word's 0-based byte position in the 240 byte trace header, its type in
 * the file, the column's type and a modification of the value. The dictionary is kept in a text file (one entry a
 * line) whose extension is {@link #FILE_EXTENSION}.
 */
public class Segy_Dictionary {

    /** extension (without dot) of dictionary files */
    public static final String FILE_EXTENSION = "sgyd";
    /** name of the dictionary file written beside imported data */
    public static final String DEFAULT_FILE_NAME = "header_dictionary." + FILE_EXTENSION;

    /**
     * First line of every dictionary file; setOpenFileName rejects a file that does not start with
     * it.
     */
    protected static final String fileMagic = "# SEG-Y header dictionary";

    /**
     * What is done with a header word's value before it is put into the column (and undone on export).
     */
    public enum Modification {
        None("None"),
        Multiply("Multiply by value"),
        Divide("Divide by value"),
        Add("Add value"),
        CoordinateScalar("Scale by coordinate scalar (bytes 71-72)"),
        /**
         * Each of the scaled modifications reads its scalar from the same trace header that holds
         * the word, at 0-based offset 70 or 68.
         */
        ElevationScalar("Scale by elevation scalar (bytes 69-70)");

        public final String Description;

        Modification(String description) {
            this.Description = description;
        }
    }

    /**
     * One header word.
     */
    public static class Entry {
        /** header table of the column */
        public String group;
        /** column name */
        public String name;
        /** 0-based byte position in the trace header */
        public int position;
        /** type of the word in the file */
        public DataType dataType;
        /** type of the ensemble header column */
        public DataType outputType;
        public Modification modification;
        /** operand of Multiply, Divide and Add */
        public int intValue;
        /** true: the value is read from the trace header; false: the column gets {@link #doubleValue} */
        public boolean checked = true;
        /** the value of an entry that is not read from the header */
        public double doubleValue = 0.0;
        /** column index in the ensemble dictionary last prepared by prepareSeismicHeaderDictionary */
        protected int index = -1;

        public Entry(String group, String name, DataType dataType, DataType outputType, int position,
                     Modification modification, int intValue) {
            this.group = group;
            this.name = name;
            this.dataType = dataType;
            this.outputType = outputType;
            this.position = position;
            this.modification = modification;
            this.intValue = intValue;
        }

        /** bytes the word takes in the header */
        public int size() {
            return byteSize(this.dataType);
        }
    }

    protected final ArrayList<Entry> entries = new ArrayList<>();
    protected final GenericObjectListener listenerController = new GenericObjectListener();
    protected String fileName = null;
    protected boolean fileNameValid = false;
    /** true when entries were added or removed since the dictionary was last read or saved */
    public boolean modified = false;
    /** why the last isValidPreStack / isValidPostStack failed */
    public String errorMessage = "";

    /**
     * Test header shown by testValue, stored as a clone together with its byte order.
     */
    protected byte[] testHeader = null;
    protected int testTraceIndex = -1;
    protected ByteOrder testOrder = ByteOrder.BIG_ENDIAN;

    public Segy_Dictionary() {
    }

    public GenericObjectListener getListenerController() {
        return this.listenerController;
    }

    protected void changed() {
        // A null object tells listeners that the entry list or the test data changed as a whole.
        this.listenerController.broadcast(this, null);
    }

    /**
     * Tells the listeners that the fields of an entry were edited.
     */
    public void entryChanged(Entry entry) {
        // Called after fields of an entry were set directly, since edits through entries() reach
        // the dictionary without passing through addEntry.
        this.modified = true;
        this.listenerController.broadcast(this, entry);
    }

    protected static int byteSize(DataType type) {
        // Short takes 2 bytes, Long and Double 8, Bool 1, and every other type, Int, Float and
        // FloatIBM included, 4.
        if (type == DataType.Short) return 2;
        if (type == DataType.Long || type == DataType.Double) return 8;
        if (type == DataType.Bool) return 1;
        return 4;
    }

    //===============================================================================================================
    //  Entries

    public ArrayList<Entry> entries() {
        // A new list holding the same Entry objects: adding or removing from it leaves the
        // dictionary unchanged, but editing an entry changes the dictionary's entry.
        return new ArrayList<>(this.entries);
    }

    /**
     * Adds an entry, or changes the existing entry of that group and name.
     */
    public Entry addEntry(String group, String name, DataType dataType, DataType outputType, int position,
                          Modification modification, int intValue) {
        // An existing entry keeps its place, checked flag, constant value and column index; only
        // its file and column description is replaced.
        Entry entry = getEntry(group, name);
        if (entry == null) {
            entry = new Entry(group, name, dataType, outputType, position, modification, intValue);
            this.entries.add(entry);
        } else {
            entry.dataType = dataType;
            entry.outputType = outputType;
            entry.position = position;
            entry.modification = modification;
            entry.intValue = intValue;
        }
        this.modified = true;
        changed();
        return entry;
    }

    public Entry getEntry(String group, String name) {
        // Null group or name never matches, and the first case-insensitive match is returned.
        if (group == null || name == null)
            return null;
        for (Entry entry : this.entries)
            if (group.equalsIgnoreCase(entry.group) && name.equalsIgnoreCase(entry.name))
                return entry;
        return null;
    }

    /**
     * The entry, added (a 4 byte integer at byte 1 into a double column) when missing.
     */
    public Entry getEntry_Create(String group, String name) {
        Entry entry = getEntry(group, name);
        if (entry != null)
            return entry;
        // The created entry reads a 4 byte integer at byte 1 into a double column, unmodified.
        return addEntry(group, name, DataType.Int, DataType.Double, 0, Modification.None, 1);
    }

    public boolean hasEntry(String group, String name) {
        return getEntry(group, name) != null;
    }

    public void removeEntry(String group, String name) {
        Entry entry = getEntry(group, name);
        // Removing a missing entry changes nothing and tells no listener.
        if (entry == null)
            return;
        this.entries.remove(entry);
        this.modified = true;
        changed();
    }

    public void removeAll() {
        this.entries.clear();
        this.modified = true;
        changed();
    }

    /**
     * The column names of a group, in the order they were added.
     */
    public ArrayList<String> columns(String group) {
        ArrayList<String> names = new ArrayList<>();
        for (Entry entry : this.entries)
            if (entry.group != null && entry.group.equalsIgnoreCase(group))
                names.add(entry.name);
        return names;
    }

    /**
     * The standard trace header words of SEG-Y rev 1 in the group {@link Segy#headerTableName}; coordinates and
     * elevations are scaled by their scalars into double columns.
     */
    public void addDefaultEntries() {
        String group = Segy.headerTableName;
        Object[][] words = {
                {"TRACE_SEQUENCE_LINE", 0, DataType.Int, Modification.None},
                {"TRACE_SEQUENCE_FILE", 4, DataType.Int, Modification.None},
                {"FFID", 8, DataType.Int, Modification.None},
                {"CHANNEL", 12, DataType.Int, Modification.None},
                {"SOURCE_POINT", 16, DataType.Int, Modification.None},
                {"CDP", 20, DataType.Int, Modification.None},
                {"CDP_TRACE", 24, DataType.Int, Modification.None},
                {"TRACE_ID", 28, DataType.Short, Modification.None},
                {"OFFSET", 36, DataType.Int, Modification.None},
                {"RECEIVER_ELEVATION", 40, DataType.Int, Modification.ElevationScalar},
                {"SOURCE_ELEVATION", 44, DataType.Int, Modification.ElevationScalar},
                {"SOURCE_DEPTH", 48, DataType.Int, Modification.ElevationScalar},
                {"SOURCE_X", 72, DataType.Int, Modification.CoordinateScalar},
                {"SOURCE_Y", 76, DataType.Int, Modification.CoordinateScalar},
                {"RECEIVER_X", 80, DataType.Int, Modification.CoordinateScalar},
                {"RECEIVER_Y", 84, DataType.Int, Modification.CoordinateScalar},
                {"UPHOLE_TIME", 94, DataType.Short, Modification.None},
                {"SOURCE_STATIC", 98, DataType.Short, Modification.None},
                {"RECEIVER_STATIC", 100, DataType.Short, Modification.None},
                {"DELAY_TIME", 108, DataType.Short, Modification.None},
                {"SAMPLE_COUNT", 114, DataType.Short, Modification.None},
                {"SAMPLE_INTERVAL", 116, DataType.Short, Modification.None},
                {"CDP_X", 180, DataType.Int, Modification.CoordinateScalar},
                {"CDP_Y", 184, DataType.Int, Modification.CoordinateScalar},
                {"INLINE", 188, DataType.Int, Modification.None},
                {"CROSSLINE", 192, DataType.Int, Modification.None},
                {"SHOT_POINT", 196, DataType.Int, Modification.None},
        };
        // Positions in the table are 0-based, e.g. SOURCE_X at 72 is bytes 73-76. Scaled words get
        // double columns because the scalar can make them fractional, while others stay Int. Since
        // addEntry replaces same-named entries, calling this again resets those entries instead of
        // adding duplicates.
        for (Object[] word : words) {
            Modification modification = (Modification) word[3];
            DataType outputType = (modification == Modification.None) ? DataType.Int : DataType.Double;
            addEntry(group, (String) word[0], (DataType) word[2], outputType, (Integer) word[1], modification, 1);
        }
    }

    //===============================================================================================================
    //  Checks

    protected boolean fits(Entry entry) {
        // Example: a 4 byte word at 236 ends exactly at 240 and fits; at 237 it would not.
        return entry.position >= 0 && entry.position + entry.size() <= Segy.traceHeaderBytes;
    }

    protected boolean checkEntries(String... names) {
        // Every entry must fit before the required names are looked at; the first failure sets
        // errorMessage and stops the check.
        for (Entry entry : this.entries) {
            if (!fits(entry)) {
                this.errorMessage = "Header word " + entry.group + "." + entry.name + " at byte " + (entry.position + 1)
                        + " lies outside the 240 byte trace header";
                return false;
            }
        }
        for (String name : names) {
            // Required words must be in the Segy.headerTableName group; entries of other groups do
            // not count.
            if (!hasEntry(Segy.headerTableName, name)) {
                this.errorMessage = "The dictionary has no entry " + Segy.headerTableName + "." + name;
                return false;
            }
        }
        // Cleared on success, so errorMessage always describes the last check made.
        this.errorMessage = "";
        return true;
    }

    /**
     * Whether shot gathers can be imported: every word lies in the trace header and the source and receiver
     * coordinates are defined.
     */
    public boolean isValidPreStack() {
        return checkEntries("SOURCE_X", "SOURCE_Y", "RECEIVER_X", "RECEIVER_Y");
    }

    /**
     * Whether a stacked volume (postStack) or shot gathers can be imported: a volume needs the inline, crossline
     * and CDP coordinates.
     */
    public boolean isValidPostStack(boolean postStack) {
        // With postStack false this is the same check as isValidPreStack.
        if (!postStack)
            return isValidPreStack();
        return checkEntries("INLINE", "CROSSLINE", "CDP_X", "CDP_Y");
    }

    //===============================================================================================================
    //  Reading trace headers

    /**
     * Adds a column for every entry to an ensemble dictionary and remembers the column indices for
     * {@link #fillTraceHeader}.
     */
    public void prepareSeismicHeaderDictionary(EnsembleHeaderDictionary dictionary) throws Exception {
        try {
            // The recorded indices belong to the dictionary prepared last; filling the header of
            // an ensemble with a different dictionary without preparing again would write to the
            // wrong columns.
            for (Entry entry : this.entries)
                entry.index = dictionary.addEntry(entry.group, entry.name, entry.outputType);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * SEG-Y scalar: positive multiplies, negative divides, zero means one.
     */
    public static double scale(int scalar) {
        // Example: -100 gives 0.01, 10 gives 10, and 0 gives 1.
        if (scalar == 0) return 1.0;
        return (scalar > 0) ? scalar : 1.0 / -scalar;
    }

    /**
     * Position is 0-based from the start of the buffer, so callers add the trace's start; Bool
     * becomes 1 or 0, and any type not listed is read as a 4 byte integer.
     */
    protected static double readWord(ByteBuffer buffer, int position, DataType type) {
        if (type == DataType.Short) return buffer.getShort(position);
        if (type == DataType.Float) return buffer.getFloat(position);
        if (type == DataType.FloatIBM) return Segy.ibmToFloat(buffer.getInt(position));
        if (type == DataType.Double) return buffer.getDouble(position);
        if (type == DataType.Long) return buffer.getLong(position);
        if (type == DataType.Bool) return buffer.get(position) != 0 ? 1 : 0;
        return buffer.getInt(position);
    }

    protected static void writeWord(ByteBuffer buffer, int position, DataType type, double value) {
        // Integer types are rounded to the nearest whole number before being stored, and Bool
        // stores 1 for any non-zero value.
        if (type == DataType.Short) buffer.putShort(position, (short) Math.round(value));
        else if (type == DataType.Float) buffer.putFloat(position, (float) value);
        else if (type == DataType.FloatIBM) buffer.putInt(position, Segy.floatToIbm((float) value));
        else if (type == DataType.Double) buffer.putDouble(position, value);
        else if (type == DataType.Long) buffer.putLong(position, Math.round(value));
        else if (type == DataType.Bool) buffer.put(position, (byte) (value != 0 ? 1 : 0));
        else buffer.putInt(position, (int) Math.round(value));
    }

    /**
     * The column value of an entry for the trace header starting at traceStart.
     */
    public double headerValue(Entry entry, ByteBuffer buffer, int traceStart) throws Exception {
        // An unchecked entry gives its constant without touching the buffer, so it need not fit in
        // the header.
        if (!entry.checked)
            return entry.doubleValue;
        if (!fits(entry))
            throw new Exception("Header word " + entry.group + "." + entry.name + " at byte " + (entry.position + 1)
                    + " lies outside the 240 byte trace header");
        double value = readWord(buffer, traceStart + entry.position, entry.dataType);
        switch (entry.modification) {
            case Multiply:
                return value * entry.intValue;
            case Divide:
                // A zero divisor leaves the value as read instead of dividing.
                return (entry.intValue == 0) ? value : value / entry.intValue;
            case Add:
                return value + entry.intValue;
            case CoordinateScalar:
                // Example: SOURCE_X stored as 123456 with a coordinate scalar of -100 at bytes
                // 71-72 gives 123456 * 0.01 = 1234.56.
                return value * scale(buffer.getShort(traceStart + 70));
            case ElevationScalar:
                return value * scale(buffer.getShort(traceStart + 68));
            default:
                return value;
        }
    }

    /**
     * Puts the value of every entry, read from the trace header at traceStart of the buffer (in the buffer's byte
     * order), into a trace's header at the indices of the last {@link #prepareSeismicHeaderDictionary}.
     */
    public void fillTraceHeader(ByteBuffer buffer, int traceStart, Column_Abstract header) throws Exception {
        try {
            for (Entry entry : this.entries) {
                if (entry.index < 0)
                    throw new Exception("Segy_Dictionary: entry " + entry.group + "." + entry.name
                            + " is not in the ensemble dictionary (prepareSeismicHeaderDictionary first)");
                double value = headerValue(entry, buffer, traceStart);
                DataType type = entry.outputType;
                // Short and Int columns take the rounded value as an int, Long a rounded long,
                // Float a float, and every other column type the double as it is.
                if (type == DataType.Short || type == DataType.Int)
                    header.putInt(entry.index, (int) Math.round(value));
                else if (type == DataType.Long)
                    header.putLong(entry.index, Math.round(value));
                else if (type == DataType.Float)
                    header.putFloat(entry.index, (float) value);
                else
                    header.putDouble(entry.index, value);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //===============================================================================================================
    //  Writing trace headers

    /**
     * Writes the entries whose columns the ensemble dictionary holds from a trace's header into the trace header
     * at traceStart, undoing the modifications. Words without scaling go first; then the scalars are settled (a
     * scalar that is still zero is set to -100, two decimals kept, when any word sharing it has decimals), and only
     * then are the scaled words written, so that words sharing a scalar all use its final value.
     */
    public void writeTraceHeader(ByteBuffer buffer, int traceStart, EnsembleHeaderDictionary dictionary,
                                 Column_Abstract header) throws Exception {
        try {
            // Pass 0 writes the unscaled words, which may include the scalars themselves, so a
            // scalar taken from its column is in place first. Pass 1 only settles scalars that are
            // still zero, and pass 2 writes the scaled words with the final scalar.
            for (int pass = 0; pass < 3; pass++) {
                for (Entry entry : this.entries) {
                    boolean scaled = entry.modification == Modification.CoordinateScalar
                            || entry.modification == Modification.ElevationScalar;
                    // Entries that are unchecked or do not fit are never written, nor are entries
                    // whose column the ensemble lacks.
                    if (scaled != (pass > 0) || !entry.checked || !fits(entry))
                        continue;
                    if (!dictionary.containsEntry(entry.group, entry.name))
                        continue;
                    // The column is read as a double whatever its type, and the modification is
                    // then undone: Multiply divides, Divide multiplies, Add subtracts.
                    double value = header.getDouble(dictionary.getEntryIndex(entry.group, entry.name));
                    switch (entry.modification) {
                        case Multiply:
                            if (entry.intValue != 0) value /= entry.intValue;
                            break;
                        case Divide:
                            if (entry.intValue != 0) value *= entry.intValue;
                            break;
                        case Add:
                            value -= entry.intValue;
                            break;
                        case CoordinateScalar:
                        case ElevationScalar: {
                            int scalarPosition = traceStart + (entry.modification == Modification.CoordinateScalar ? 70 : 68);
                            // Example: SOURCE_X 1234.56 with scalar 0 sets the scalar to -100 in
                            // pass 1, and pass 2 writes 1234.56 / 0.01 = 123456. A whole value
                            // never changes a zero scalar.
                            if (buffer.getShort(scalarPosition) == 0 && value != Math.rint(value))
                                buffer.putShort(scalarPosition, (short) -100);
                            // This continue leaves the switch and goes on to the next entry, so
                            // pass 1 writes no scaled word.
                            if (pass == 1)
                                continue;
                            value /= scale(buffer.getShort(scalarPosition));
                            break;
                        }
                        default:
                            break;
                    }
                    writeWord(buffer, traceStart + entry.position, entry.dataType, value);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //===============================================================================================================
    //  Test data: a trace header whose values the dictionary's views show

    /**
     * A trace header to show the entries' values for.
     */
    public void setTestData(byte[] header, int traceIndex, ByteOrder order) {
        // A null byte order is read as big endian, and the header is cloned so later changes by
        // the caller do not move the shown values.
        this.testHeader = (header == null) ? null : header.clone();
        this.testTraceIndex = traceIndex;
        this.testOrder = (order == null) ? ByteOrder.BIG_ENDIAN : order;
        changed();
    }

    public int testTraceIndex() {
        return this.testTraceIndex;
    }

    /**
     * The value of an entry in the test header, NaN without test data or for a word outside it.
     */
    public double testValue(Entry entry) {
        try {
            // A missing or short test header, or an entry outside the 240 bytes, gives NaN; an
            // unchecked entry that fits gives its constant.
            if (this.testHeader == null || this.testHeader.length < Segy.traceHeaderBytes || !fits(entry))
                return Double.NaN;
            // Read from offset 0 in the test header's own byte order, with the same modifications
            // as fillTraceHeader applies.
            return headerValue(entry, ByteBuffer.wrap(this.testHeader).order(this.testOrder), 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return Double.NaN;
        }
    }

    //===============================================================================================================
    //  Dictionary files

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Whether the dictionary was read from (or saved to) its file.
     */
    public boolean isFileNameValid() {
        return this.fileNameValid;
    }

    /**
     * Reads the dictionary from a file, replacing the entries; {@link #isFileNameValid()} tells whether it could.
     */
    public void setOpenFileName(String fileName) {
        this.fileName = fileName;
        this.fileNameValid = false;
        try {
            if (fileName == null)
                throw new Exception("Segy_Dictionary: no dictionary file named");
            // Entries are gathered in a separate list and replace the current ones only after the
            // whole file has been read, so a bad line leaves the dictionary unchanged.
            ArrayList<Entry> read = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
                String line = reader.readLine();
                if (line == null || !line.startsWith(fileMagic))
                    throw new Exception("Not a SEG-Y header dictionary: " + fileName);
                while ((line = reader.readLine()) != null) {
                    // Blank lines and lines starting with # are skipped, among them the column
                    // title line that save writes.
                    if (line.isBlank() || line.startsWith("#"))
                        continue;
                    String[] fields = line.split("\t");
                    if (fields.length < 9)
                        throw new Exception("Bad dictionary line in " + fileName + ": " + line);
                    // Fields in file order are group, name, 1-based byte, file type, column type,
                    // modification, operand, from-header flag and constant; the byte becomes
                    // 0-based with -1, matching the +1 of save. A flag other than true, in any
                    // case, reads as false.
                    Entry entry = new Entry(fields[0], fields[1], DataType.valueOf(fields[3]),
                            DataType.valueOf(fields[4]), Integer.parseInt(fields[2]) - 1,
                            Modification.valueOf(fields[5]), Integer.parseInt(fields[6]));
                    entry.checked = Boolean.parseBoolean(fields[7]);
                    entry.doubleValue = Double.parseDouble(fields[8]);
                    read.add(entry);
                }
            }
            this.entries.clear();
            this.entries.addAll(read);
            this.fileNameValid = true;
            this.modified = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        // Listeners are told after both success and failure.
        changed();
    }

    /**
     * Names the dictionary's file and saves the dictionary to it.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.fileNameValid = false;
        try {
            // fileNameValid and a cleared modified flag follow only from a save that did not
            // throw.
            save();
            this.fileNameValid = true;
            this.modified = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        changed();
    }

    /**
     * Writes the entries to the dictionary's file: a title line, then group, name, 1-based byte, file type, column
     * type, modification, operand, read-from-header flag and constant value, separated by tabs.
     */
    public void save() throws Exception {
        if (this.fileName == null)
            throw new Exception("Segy_Dictionary: no dictionary file named");
        // FileWriter replaces any earlier contents of the file.
        try (PrintWriter writer = new PrintWriter(new FileWriter(this.fileName))) {
            writer.println(fileMagic);
            writer.println("# group\tname\tbyte\tfile type\tcolumn type\tmodification\tvalue\tfrom header\tconstant");
            for (Entry entry : this.entries)
                writer.println(entry.group + "\t" + entry.name + "\t" + (entry.position + 1) + "\t" + entry.dataType.name()
                        + "\t" + entry.outputType.name() + "\t" + entry.modification.name() + "\t" + entry.intValue
                        + "\t" + entry.checked + "\t" + entry.doubleValue);
        }
    }
}
