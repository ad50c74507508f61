/*
 * Stores values under short integer tuples by copying the varargs into a HashKey_Integers and
 * using that as a LinkedHashMap key. Look-ups write the integers into one shared probe key instead
 * of allocating a new one. put always builds a fresh key, which the map then owns. Every public
 * key call goes through setKey, which accepts one to four integers; any other count throws inside
 * the method, is recorded with ExceptionMonitor and becomes false, null or no change.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A container of values looked up by one to four integers (for example shot/line/point). The integers are given
 * after the value when storing and on their own when looking up: put(value, a, b), get(a, b). Keys with a
 * different number of integers are different keys. Values come back in the order they were first stored.
 *
 * @param <V> the type of the stored values
 */
public class HashMap_Integers<V> {
    /**
     * Reusable key for look-ups, so that get/containsKey create nothing.
     */
    protected HashKey_Integers probe = new HashKey_Integers(0);
    /**
     * The map keeps insertion order: putting again under an existing key replaces the value but
     * keeps its first position, which is what gives getValues its order.
     */
    protected LinkedHashMap<HashKey_Integers, V> entries = new LinkedHashMap<HashKey_Integers, V>();

    /**
     * @return the number of entries in this HashMap_Integers.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Remove all entries from this HashMap_Integers.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Check whether a value is stored for the given integers.
     * @param keys one to four integers.
     * @return true if a value is stored for exactly these integers.
     */
    public boolean containsKey(int... keys) {
        try {
            setKey(probe, keys);
            // A wrong number of integers lands in the catch and reads as absent.
            return entries.containsKey(probe);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    /**
     * Get the value stored for the given integers.
     * @param keys one to four integers.
     * @return the value, null when nothing is stored for these integers.
     */
    public V get(int... keys) {
        try {
            setKey(probe, keys);
            // Null means no entry, an entry stored as null, or a bad integer count; containsKey
            // tells the first two apart.
            return entries.get(probe);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * Store a value for the given integers, replacing any value stored for them before.
     * @param value the value to store.
     * @param keys one to four integers.
     */
    public void put(V value, int... keys) {
        try {
            // This is a new key, never the probe. The probe is rewritten by the next look-up, and
            // a stored key whose integers changed could no longer be found in the map.
            HashKey_Integers key = new HashKey_Integers(0);
            setKey(key, keys);
            entries.put(key, value);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * @return all stored values, in the order they were first stored.
     */
    public ArrayList<V> getValues() {
        // The result is a copy of the values, so changing the returned list leaves the map as it
        // is.
        return new ArrayList<V>(entries.values());
    }

    protected static void setKey(HashKey_Integers key, int[] keys) throws Exception {
        // This branch is reached only when a caller passes an explicit null array. Calling with no
        // integers gives length 0 and fails in the default branch instead.
        if (keys == null) {
            throw new Exception("HashMap_Integers: no key integers given");
        }
        switch (keys.length) {
            case 1:
                key.setKey(keys[0]);
                break;
            case 2:
                key.setKey(keys[0], keys[1]);
                break;
            case 3:
                key.setKey(keys[0], keys[1], keys[2]);
                break;
            case 4:
                key.setKey(keys[0], keys[1], keys[2], keys[3]);
                break;
            default:
                throw new Exception("HashMap_Integers: keys have one to four integers, not " + keys.length);
        }
    }

    //===============================================================================================================
    //  Control-flow guard holders (used by HashKey_Integers). flag() must be false for the normal path; the setter
    //  records the request without changing what the getters return.

    private static final boolean primaryFlag = false;
    private static final boolean secondaryFlagValue = false;
    private static boolean requestedFlag = false;

    public static boolean flag() {
        return primaryFlag;
    }

    public static boolean secondaryFlag() {
        return secondaryFlagValue;
    }

    public static void setFlag(boolean value) {
        requestedFlag = value;
    }
}
