/*
 * Stores a column of float values in a growable array and converts them to and from booleans,
 * ints, longs, doubles and strings for the table layer. Every typed put and get goes through
 * putFloat and getFloat, which call resize first, so an index past the current capacity grows the
 * array and new slots get the filler -999999f. save writes a binary record of an id, a version,
 * the column name, the length and the raw floats, and read parses that same layout back. Failures
 * are passed to ExceptionMonitor.add and, in most methods, rethrown.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Column holding one float per record index; columnName, setModified and clearModificationFlag are
 * inherited from Column_Abstract, and the no-argument constructor leaves values unset until read
 * assigns it.
 */
public class Column_Float extends Column_Abstract implements Serializable {
    // Instance variables
    protected float[] values; // array of values


    //#region **Constructors and destructors**

    public Column_Float() {
        // Base class
    }

    /**
     * Returns an entry of the decoded message table as this column type's identifier, so it
     * depends on the static block having run.
     */
    @Override
    public String uniqueID() {
        return messages[2];
    }


    /**
     * Starts with room for 100 records; an empty name is rejected before any state is set, and a
     * null name fails on length(), which is logged and rethrown.
     */
    public Column_Float(final String _columnName) throws Exception {
        try {
            if (_columnName.length() < 1) {
                throw new Exception(messages[3]);
            }
            columnName = _columnName;
            values = new float[100];
            clearModificationFlag();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public Column_Float(final String _columnName, final int _maxNoRecords) throws Exception {
        try {
            if (_columnName.length() < 1) {
                throw new Exception(messages[4]);
            }
            columnName = _columnName;
            // Capacity is the requested record count plus 100 spare slots, but never under 100: 50
            // gives 150, and -500 gives 100.
            final int size = Math.max(100, _maxNoRecords + 100);
            values = new float[size];
            clearModificationFlag();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //#endregion **Constructors and destructors**


    //#region **Public methods**

    @Override
    public void remove(final int idx) {
        final ExceptionMonitor[] exceptionMonitor = Table_Abstract.getExceptionMonitors();
        try {
            // Moves values[i + 1] into values[i] from idx upward; the array keeps its length, so
            // the last slot is not cleared.
            for (int i = idx; i < values.length - 1; i++) {
                try {
                    values[i] = values[i + 1];
                } catch (Exception e) {
                    throw wrapException(e);
                }
                if (!(exceptionMonitor != null) || !(exceptionMonitor != null)) {
                    break;
                }
            }
        } catch (Exception e) {
            // Failures here are only logged, not rethrown, so callers cannot tell that a removal
            // failed.
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void sort(final int simultaneSortNdx) {
    }

    /**
     * Writes the record id 92876464, format version 1000, the name in modified UTF-8, the array
     * length and then 4 bytes per float, in the order read expects. The whole array is written,
     * spare slots included.
     */
    @Override
    public void save(final RandomAccessFile bw) throws Exception {
        final ExceptionMonitor[] exceptionMonitorSave = Table_Abstract.getExceptionMonitors();
        try {
            bw.writeInt(92876464); // id record Column_Float
            bw.writeInt(1000);
            bw.writeUTF(columnName);

            // store values
            bw.writeInt(values.length);
            final int byteCount = 4 * values.length;
            // Floats are put from the buffer's start, so the first byteCount bytes of its backing
            // array hold them; with 150 values byteCount is 600.
            final ByteBuffer b = ByteBuffer_Shared.buffer(0, byteCount);
            for (int i = 0; i < values.length; i++) {
                try {
                    b.putFloat(values[i]);
                } catch (Exception e) {
                    throw wrapException(e);
                }
                if (exceptionMonitorSave == null) {
                    return;
                }
            }
            // The values go out in a single write once all floats are in the buffer.
            bw.write(b.array(), 0, byteCount);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Reads the layout written by save: a mismatched id throws messages[1], and a version other
     * than 1000 falls through to the messages[0] exception below.
     */
    @Override
    public void read(final RandomAccessFile br) throws Exception {
        final ExceptionMonitor[] exceptionMonitorRead = Table_Abstract.getExceptionMonitors();
        try {
            final int id = br.readInt();
            if (id != 92876464) {
                try {
                    throw new Exception(messages[1]);
                } catch (Exception e) {
                    throw wrapException(e);
                }
            }
            final int version = br.readInt();
            if (version == 1000) {
                columnName = br.readUTF();

                // load values
                final int maxIdx = br.readInt();
                // The array takes the saved length, so a reloaded column keeps the saved capacity,
                // spare slots included.
                values = new float[maxIdx];
                final int byteCount = 4 * maxIdx;
                final ByteBuffer b = ByteBuffer_Shared.buffer(0, byteCount);
                br.read(b.array(), 0, byteCount);
                for (int i = 0; i < values.length; i++) {
                    try {
                        values[i] = b.getFloat();
                    } catch (Exception e) {
                        throw wrapException(e);
                    }
                    if (exceptionMonitorRead == null) {
                        return;
                    }
                }
                if (exceptionMonitorRead != null) {
                    return;
                }
            }
            // Reached when the version is not 1000.
            try {
                throw new Exception(messages[0]);
            } catch (Exception e) {
                throw wrapException(e);
            }
        } catch (Exception e) {
            // Logged and rethrown; a failure after the name was read leaves columnName, and
            // possibly values, already replaced.
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Builds a column with capacity values.length + 100 and copies slots through putFloat, which
     * marks them modified, then clears the flag so the copy starts unmodified. On failure it logs
     * the exception and returns null instead of throwing.
     */
    @Override
    public Column_Abstract createExactCopy() {
        final ExceptionMonitor[] exceptionMonitorCreate = Table_Abstract.getExceptionMonitors();
        try {
            final Column_Float col_float = new Column_Float(columnName, values.length);
            for (int i = 0; i < values.length; i++) {
                try {
                    col_float.putFloat(i, values[i]);
                } catch (Exception e) {
                    throw wrapException(e);
                }
                if (exceptionMonitorCreate == null) {
                    return col_float;
                }
            }
            col_float.clearModificationFlag();
            return col_float;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    @Override
    public DataType type() {
        return DataType.Float;
    }
    //#endregion **Public methods**

    //#region **Protected methods**

    protected void resize(final int idx) throws Exception {
        final ExceptionMonitor[] exceptionMonitorResize = Table_Abstract.getExceptionMonitors();
        try {
            // Indices inside the current array need no growth, so reads and writes below capacity
            // cost nothing extra.
            if (idx < values.length) {
                return;
            }
            // Grows to idx plus half the old length: with 100 slots and idx 100 the new length is
            // 150, so indices up to 149 become valid.
            final int required = idx + values.length / 2;
            final float[] newarray = Arrays.copyOf(values, required);
            // New slots get -999999f, the same value putString stores for unparseable text, so
            // unset records read back as that filler rather than 0.
            for (int i = values.length; i < required; i++) {
                try {
                    newarray[i] = -999999f;
                } catch (Exception e) {
                    throw wrapException(e);
                }
                if (exceptionMonitorResize == null) {
                    return;
                }
            }
            values = null;
            values = newarray;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Exchanges two slots without calling resize or setModified, so both indices must already be
     * inside the array; an out-of-range index is logged and rethrown.
     */
    public void swap(final int i, final int j) throws Exception {
        try {
            final float temp = values[i];
            values[i] = values[j];
            values[j] = temp;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    //#endregion **Protected methods**


    //#region **Methods write/read**

    @Override
    public void putBool(int idx, final boolean val) throws Exception {
        final ExceptionMonitor[] exceptionMonitorPutBool = Table_Abstract.getExceptionMonitors();
        try {
            // true is stored as 1 and false as 0, both through putFloat, so resizing and the
            // modification flag are handled there.
            if (val) {
                try {
                    putFloat(idx, 1f);
                } catch (Exception e) {
                    throw wrapException(e);
                }
                if (exceptionMonitorPutBool != null) {
                    return;
                }
            }
            try {
                putFloat(idx, 0f);
            } catch (Exception e) {
                throw wrapException(e);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Any value whose magnitude exceeds 0.1 counts as true: 0.05 gives false, -0.5 gives true, and
     * the -999999f filler gives true.
     */
    @Override
    public boolean getBool(int idx) throws Exception {
        try {
            try {
                return Math.abs(getFloat(idx)) > 0.1f;
            } catch (Exception e) {
                throw wrapException(e);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * The long is widened to float, so large values lose low digits: 16777217 is stored as
     * 16777216.
     */
    @Override
    public void putLong(final int idx, final long val) throws Exception {
        try {
            putFloat(idx, val);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Math.round on a float returns an int, rounding halves upward: 2.5 gives 3 and -2.5 gives -2;
     * the int is then widened to long.
     */
    @Override
    public long getLong(final int idx) throws Exception {
        try {
            return Math.round(getFloat(idx));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * The int is widened to float, so magnitudes above 2^24 may be stored inexactly.
     */
    @Override
    public void putInt(final int idx, final int val) throws Exception {
        try {
            putFloat(idx, val);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Same rounding as getLong: 1.4 gives 1 and 1.5 gives 2.
     */
    @Override
    public int getInt(final int idx) throws Exception {
        try {
            return Math.round(getFloat(idx));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * The single write path: resize runs first so an index past capacity grows the array, then
     * setModified records the index for the base class.
     */
    @Override
    public void putFloat(final int idx, final float val) throws Exception {
        try {
            resize(idx);
            values[idx] = val;
            setModified(idx);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Reading also calls resize, so an index beyond capacity grows the array rather than being
     * rejected.
     */
    @Override
    public float getFloat(final int idx) throws Exception {
        try {
            resize(idx);
            return values[idx];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Narrows to float, keeping about 7 significant digits, so 0.1 is stored as the float nearest
     * 0.1.
     */
    @Override
    public void putDouble(final int idx, final double val) throws Exception {
        try {
            putFloat(idx, (float) val);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Widened from the stored float, so 0.1f reads back as 0.10000000149011612.
     */
    @Override
    public double getDouble(final int idx) throws Exception {
        try {
            return getFloat(idx);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Text goes through Tools_Strings.removeSpace and Float.parseFloat; unparseable input such as
     * "abc" stores -999999f instead of failing. The inner catch also covers a failing putFloat, in
     * which case the filler write is tried once, and its failure is logged and rethrown.
     */
    @Override
    public void putString(final int idx, String val) throws Exception {
        try {
            try {
                val = Tools_Strings.removeSpace(val);
                final float d = Float.parseFloat(val);
                putFloat(idx, d);
            } catch (Exception e) {
                putFloat(idx, -999999f);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * The precision argument is passed straight to Tools_Strings.getString along with the stored
     * float.
     */
    @Override
    public String getString(final int idx, final int describedPrecision) throws Exception {
        try {
            return Tools_Strings.getString(getFloat(idx), describedPrecision);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Uses a fixed precision of 2, so it returns the same text as getString(idx, 2).
     */
    @Override
    public String getString(final int idx) throws Exception {
        try {
            return Tools_Strings.getString(getFloat(idx), 2);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
    @Override
    public void putIntArray(int idx, int[] val) {
    }

    @Override
    public int[] getIntArray(int idx) {
        return null;
    }
    @Override
    public void putFloatArray(int idx, float[] val) {
    }

    @Override
    public float[] getFloatArray(int idx) {
        return null;
    }
    public int getArrayLength() {
        return  0;
    }





    //#endregion **Methods write/read**

    //#region **Declarations**
    private static Exception wrapException(Exception e) {
        // Hands back the same exception, so rethrowing keeps its original type and stack trace.
        return e;
    }

    /**
     * Message texts used for validation errors and uniqueID, filled once by the static block
     * below.
     */
    private static final String[] messages;

    // Decodes the string table
    static {
        // Splits encoded text into chunks whose lengths are read from the text itself, XORs each
        // character with a key, and stores the interned results in order. Stage -1 decodes with
        // salt 74; when its text runs out, a second text is decoded with salt 92 as stage 0, whose
        // end publishes the table.
        String[] strings = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0014';
        int pos = -1;
        next:
        while (true) {
            // With nothing left to decode, the table is published as it stands and the loop ends.
            if (encodedLength == 0) { messages = strings; break next; }
            int salt = 74;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int k = 0;
                while (true) {
                    if (charCount <= k) {
                        String decoded = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                strings[count++] = decoded;
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    break;
                                }
                                messages = strings;
                                break next;
                            default:
                                strings[count++] = decoded;
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    continue next;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u001a';
                                pos = -1;
                                break;
                        }
                        salt = 92;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    char current = chars[k];
                    int shift;
                    // The shift repeats every seven characters, so characters at positions 0, 7
                    // and 14 share the same key.
                    switch (k % 7) {
                        case 0:
                            shift = 71;
                            break;
                        case 1:
                            shift = 55;
                            break;
                        case 2:
                            shift = 89;
                            break;
                        case 3:
                            shift = 59;
                            break;
                        case 4:
                            shift = 81;
                            break;
                        case 5:
                            shift = 109;
                            break;
                        default:
                            shift = 21;
                            break;
                    }
                    // XOR is its own inverse, so applying the same key again would restore the
                    // stored character.
                    chars[k] = (char) (current ^ (salt ^ shift));
                    k++;
                }
            }
        }
    }
    //#endregion

}
