package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * A key for a {@link HashMap_Long}.
 */
public class HashKey_Long {
    /**
     * The key used to describe this entry.
     */
    public long key = -999999L;
    /* END OF MEMBERS */

    /**
     * Construct a HashKey_Long from a long.
     * @param theKey the value to create the key out of.
     */
    public HashKey_Long(long theKey) {
        key = theKey;
    }

    /**
     * Check if the other HashKey_Long is the equal to this one.
     * @param other the other HashKey_Long to check.
     * @return true if the other HashKey_Long is the same key as this one, false otherwise.
     */
    public boolean equals(Object other) {
        try {
            if (other == null)
                return false;
            if (!(other instanceof HashKey_Long))
                return false;
            HashKey_Long otherKey = (HashKey_Long) other;
            if (otherKey.key == key)
                return true;
            else
                return false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (key ^ (key >>> 32));
    }
}
