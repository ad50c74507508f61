package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.HashMap;

/**
 * An Integer:Integer key:value pair container.
 */
public class HashMap_Integer {
    protected HashKey_Integer probe = new HashKey_Integer(0);
    protected HashMap<HashKey_Integer, Integer> entries = new HashMap<HashKey_Integer, Integer>();

    /**
     * @return the number of entries in this HashMap_Integer.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Remove all entries from this HashMap_Integer.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Check whether this HashMap_Integer contains a specific integer key.
     * @param key the key value to check for.
     * @return true if this HashMap_Integer contains the key, false otherwise.
     */
    public boolean containsKey(int key) {
        try {
            probe.key = key;
            return entries.containsKey(probe);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    /**
     * Remove a single key from this HashMap_Integer
     * @param key the key to remove
     */
    public void remove(int key) {
        try {
            probe.key = key;
            if (entries.containsKey(probe))
                entries.remove(probe);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Get the value that corresponds to key.
     * @param key the key to use in the look-up.
     * @return the integer value for the given key; if this key doesn't exist an exception is thrown.
     * @throws Exception if key doesn't exist in this HashMap_Integer.
     */
    public int get(int key) throws Exception {
        try {
            probe.key = key;
            if (!entries.containsKey(probe))
                throw new Exception(missingMessage + key);
            return entries.get(probe);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Add a pair of integers. Key:Value.
     * @param key the key value for this pair.
     * @param val the value for this pair.
     */
    public void put(int key, int val) {
        try {
            remove(key);
            entries.put(new HashKey_Integer(key),val);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String missingMessage = decodeMessage();

    private static String decodeMessage()
    {
        char chars[] = "".toCharArray();
        int length = chars.length;
        int key = 1;

        for (int index = 0; length > index; index++)
        {
            char current = chars[index];
            char mask;
            switch (index % 7)
            {
            case 0:
                mask = '\021';
                break;

            case 1:
                mask = 'F';
                break;

            case 2:
                mask = 'd';
                break;

            case 3:
                mask = '&';
                break;

            case 4:
                mask = '0';
                break;

            case 5:
                mask = '\t';
                break;

            default:
                mask = 'A';
                break;
            }
            chars[index] = (char)(current ^ (key ^ mask));
        }

        return (new String(chars)).intern();
    }
}
