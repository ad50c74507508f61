package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.HashMap;

/**
 * A long:long key:value pair container.
 */
public class HashMap_Long {
    protected HashKey_Long probe = new HashKey_Long(0);
    protected HashMap<HashKey_Long,Long> entries = new HashMap<HashKey_Long,Long>();

    /**
     * @return the number of entries in this HashMap_Long.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Remove all entries in this HashMap_Long
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Check if this hash map contains the given key
     * @param key the key to check for
     * @return true if the given key exists in this hash map, false otherwise.
     */
    public boolean containsKey(long key) {
        try {
            probe.key = key;
            return entries.containsKey(probe);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    /**
     * Remove the given key from this hash map.
     * @param key the key to remove
     */
    public void remove(long key) {
        try {
            probe.key = key;
            if (entries.containsKey(probe))
                entries.remove(probe);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Retrieve he value that corresponds to the given key
     * @param key the key to look-up
     * @return the value of the given key if it exists, an Exception is thrown otherwise
     * @throws Exception if the given key is not in this map.
     */
    public long get(long key) throws Exception {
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
     * Add a new key:value pair to this hash map. (If the key exists it will be removed)
     * @param key the key for this pair
     * @param val the value for this pair
     */
    public void put(long key, long val) {
        try {
            remove(key);
            entries.put(new HashKey_Long(key),val);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String missingMessage = decodeMessage();

    private static String decodeMessage()
    {
        char chars[] = "".toCharArray();
        int length = chars.length;
        int key = 32;

        for (int index = 0; length > index; index++)
        {
            char current = chars[index];
            char mask;
            switch (index % 7)
            {
            case 0:
                mask = 'W';
                break;

            case 1:
                mask = '\001';
                break;

            case 2:
                mask = '\017';
                break;

            case 3:
                mask = '\005';
                break;

            case 4:
                mask = 'L';
                break;

            case 5:
                mask = 'V';
                break;

            default:
                mask = 'I';
                break;
            }
            chars[index] = (char)(current ^ (key ^ mask));
        }

        return (new String(chars)).intern();
    }
}
