/*
 * Base for typed table columns, each holding a name, an enabled switch, a trace index and one
 * modification flag per row. Two static factories turn a type ID or a class-name suffix into a new
 * Column_Int, Column_Text, Column_Bool, Column_Double or Column_Float, matching against a string
 * table built once in the static block. Subclasses supply storage, file save and read, sorting,
 * copying and the typed get and put calls, while setModified and modified grow the flag array on
 * demand. Most methods log exceptions to ExceptionMonitor and rethrow; the factories return null
 * instead.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Arrays;

public abstract class Column_Abstract implements Serializable
{
    protected static final int magicNumber = 92876464;
    protected static final int defaultSize = 1000;
    protected String columnName = null;
    /**
     * Starts with defaultSize/10 = 100 flags and grows as rows are flagged or queried.
     */
    protected boolean[] modifiedFlags = new boolean[defaultSize/10];
    public boolean enabled = true;
    /**
     * Negative values mean unset; traceHeader_getIndex throws until a non-negative index is
     * stored.
     */
    protected int traceIndex = -999999;

    private static final String[] typeStrings;

    static
    {
        // Both packed inputs fill one 12-slot table; the second call writes from the slot count
        // the first returned, each with its own key.
        String[] decoded = new String[12];
        int count = decodeChunks("", 13, 59, decoded, 0);
        decodeChunks("", 12, 118, decoded, count);
        typeStrings = decoded;
    }

    // Splits a packed string into length-prefixed chunks (the first length is given) and decodes each one
    private static int decodeChunks(String packed, int firstLength, int key, String[] target, int count)
    {
        int length = packed.length();
        int chunkLength = firstLength;
        // Starting at -1 lets the increment land on 0 for the first chunk, which has no length
        // character. With firstLength 3 and the input abc, a char of value 2, then de: abc is
        // taken, position reaches 3, length 2 is read and skipped, de is taken, and position 6
        // ends the loop.
        int position = -1;
        if(length == 0) return count;
        while(true)
        {
            position++;
            target[count++] = decodeChunk(packed.substring(position, position + chunkLength), key);
            position += chunkLength;
            if(position >= length)
                return count;
            chunkLength = packed.charAt(position);
        }
    }

    // Each character is XOR-masked with the key and a value that repeats every 7 positions
    private static String decodeChunk(String chunk, int key)
    {
        char[] chars = chunk.toCharArray();
        int[] mask = {108, 114, 28, 43, 87, 52, 21};
        for(int position = 0; position < chars.length; position++)
            chars[position] = (char)(chars[position] ^ (key ^ mask[position % 7]));
        return new String(chars).intern();
    }

    public String name() throws Exception
    {
        try
        {
            // A column has no name until columnName is set, and asking earlier throws.
            if(columnName == null)
                throw new Exception(typeStrings[9]);

            return columnName;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public abstract String uniqueID();

    public static Column_Abstract getColumnFromID(String ID)
    {
        try
        {
            // Comparisons ignore case and run in this order, so the first match wins; an unmatched
            // ID yields null, and a null ID throws inside the try, is logged and also yields null.
            if(ID.equalsIgnoreCase(typeStrings[8]))
                return new Column_Int();
            else if(ID.equalsIgnoreCase(typeStrings[6]))
                return new Column_Text();
            else if(ID.equalsIgnoreCase(typeStrings[7]))
                return new Column_Bool();
            else if(ID.equalsIgnoreCase(typeStrings[0]))
                return new Column_Double();
            else if(ID.equalsIgnoreCase(typeStrings[5]))
                return new Column_Float();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    public static Column_Abstract getColumnFromClassname(String className)
    {
        try
        {
            // Matches only the end of the name, testing suffixes in this order so the first that
            // fits decides the type; no match or a null name yields null.
            if(className.endsWith(typeStrings[3]))
                return new Column_Int();
            else if(className.endsWith(typeStrings[11]))
                return new Column_Text();
            else if(className.endsWith(typeStrings[4]))
                return new Column_Bool();
            else if(className.endsWith(typeStrings[2]))
                return new Column_Double();
            else if(className.endsWith(typeStrings[10]))
                return new Column_Float();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
        return null;
    }

    public abstract void save(RandomAccessFile file) throws Exception;
    public abstract void read(RandomAccessFile file) throws Exception;
    public abstract void sort(int sortBy);
    public abstract DataType type();
    public abstract Column_Abstract createExactCopy();
    public abstract void remove(int index);

    public void clearModificationFlag()
    {
        ExceptionMonitor[] monitor = Table_Abstract.getExceptionMonitors();
        int counter = 0;

        // With monitors present every flag is cleared; when getExceptionMonitors returns null the
        // loop stops after the first flag.
        while(counter < modifiedFlags.length)
        {
            modifiedFlags[counter] = false;
            counter++;
            if(monitor == null)
                break;
        }
    }

    protected void resizeModification(int size) throws Exception
    {
        ExceptionMonitor[] monitor = Table_Abstract.getExceptionMonitors();
        try
        {
            // An index below the current length already has a slot, so nothing changes.
            if (size < modifiedFlags.length)
                return;

            // Adds half the old length as headroom: with 100 flags, index 100 gives a new length
            // of 150.
            int newLength = size + (modifiedFlags.length/2);
            boolean[] temp = Arrays.copyOf(modifiedFlags,newLength);

            for(int index = modifiedFlags.length; index < newLength; index++)
            {
                temp[index] = false;

                // If getExceptionMonitors returned null this exits at the first new slot, before
                // the new array is installed, so modifiedFlags keeps its old length.
                if(monitor == null)
                    return;
            }

            modifiedFlags = null;
            modifiedFlags = temp;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void setModified(int index) throws Exception
    {
        try
        {
            // Growing first lets any non-negative index be flagged; a negative index skips growth
            // and the store throws, which is logged and rethrown.
            resizeModification(index);
            modifiedFlags[index] = true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public boolean modified(int index) throws Exception
    {
        try
        {
            // A row beyond the array is grown into place and reads as false.
            resizeModification(index);
            return modifiedFlags[index];
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public abstract void putLong(int index, long value) throws Exception;
    public abstract long getLong(int index) throws Exception;
    public abstract void putInt(int index, int value) throws Exception;
    public abstract int getInt(int index) throws Exception;
    public abstract void putBool(int index, boolean value) throws Exception;
    public abstract boolean getBool(int index) throws Exception;
    public abstract void putFloat(int index, float value) throws Exception;
    public abstract float getFloat(int index) throws Exception;
    public abstract void putDouble(int index, double value) throws Exception;
    public abstract double getDouble(int index) throws Exception;
    public abstract void putString(int index, String value) throws Exception;
    public abstract String getString(int index) throws Exception;
    public abstract String getString(int index, int limiter) throws Exception;

    public abstract void putIntArray(int startIndex, int[] array);
    public abstract int[] getIntArray(int requested);
    public abstract void putFloatArray(int startIndex, float[] array);
    public abstract float[] getFloatArray(int requested);

    public int traceHeader_getIndex() throws Exception
    {
        try
        {
            if (traceIndex < 0)
                throw new Exception(typeStrings[1]);

            return traceIndex;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
    /**
     * Any value is stored; a negative one makes the getter throw again.
     */
    public void traceHeader_setIndex(int index){traceIndex = index;}
}
