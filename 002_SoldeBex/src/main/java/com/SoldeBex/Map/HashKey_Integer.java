/*
 * Wraps one int as a map key whose equality and hash both come from the public key field alone, so
 * any two instances holding the same int find the same entry.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * A key for a {@link HashMap_Integer}. The key is a public field so that one instance can be reused as a probe for
 * look-ups; never change the field of an instance that is stored in a map.
 */
public class HashKey_Integer {
    /**
     * The key used to describe this entry.
     */
    public int key = -999999;
    /* END OF MEMBERS */

    /**
     * Construct a HashKey_Integer from an int.
     * @param theKey the value to create the key out of.
     */
    public HashKey_Integer(int theKey) {
        key = theKey;
    }

    /**
     * Check if the other HashKey_Integer is the equal to this one.
     * @param other the other HashKey_Integer to check.
     * @return true if the other HashKey_Integer is the same key as this one, false otherwise.
     */
    @Override
    public boolean equals(Object other) {
        try {
            // A null or a key of another class, such as a HashKey_TwoInt, is never equal, even if
            // it holds the same number.
            if (!(other instanceof HashKey_Integer))
                return false;
            return ((HashKey_Integer) other).key == key;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The int itself is the hash: keys 7 and -7 give hashes 7 and -7, and equal keys always
        // hash alike.
        return key;
    }
}
