/*
 * Pairs two ints into one map key. Equality needs both ints to match in the same position, and the
 * hash weights the first int so that swapped pairs usually differ. The constructor goes through
 * setKey, so the fields have one writer besides direct access.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * A key made of two integers (for example a cell x/y or two header values). The key can be reset with setKey()
 * so that one instance can be reused as a look-up probe; never reset an instance that is stored in a map.
 */
public class HashKey_TwoInt {
    /**
     * The first integer of the key.
     */
    public int first;
    /**
     * The second integer of the key.
     */
    public int second;
    /* END OF MEMBERS */

    /**
     * Construct a HashKey_TwoInt from two integers.
     * @param firstKey the first integer.
     * @param secondKey the second integer.
     */
    public HashKey_TwoInt(int firstKey, int secondKey) {
        setKey(firstKey, secondKey);
    }

    /**
     * Reset this key to the given integers.
     * @param firstKey the first integer.
     * @param secondKey the second integer.
     */
    public void setKey(int firstKey, int secondKey) {
        first = firstKey;
        second = secondKey;
    }

    /**
     * @return the first integer of this key.
     */
    public int key1() {
        return first;
    }

    /**
     * @return the second integer of this key.
     */
    public int key2() {
        return second;
    }

    /**
     * Check if the other HashKey_TwoInt is the equal to this one (same integers in the same order).
     * @param other the other HashKey_TwoInt to check.
     * @return true if the other HashKey_TwoInt is the same key as this one, false otherwise.
     */
    @Override
    public boolean equals(Object other) {
        try {
            if (!(other instanceof HashKey_TwoInt))
                return false;
            HashKey_TwoInt otherKey = (HashKey_TwoInt) other;
            // Order counts, so (1, 2) and (2, 1) are different keys.
            return otherKey.first == first && otherKey.second == second;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: (1, 2) hashes to 33 and (2, 1) to 63. (0, 33) also gives 33, and equals() then
        // tells it apart from (1, 2). Large values overflow and wrap, which changes only the hash,
        // never equality.
        return 31 * first + second;
    }
}
