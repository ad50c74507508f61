package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * A key for a {@link HashMap_Integers}.
 */
public class HashKey_Integers {
    /**
     * The number of integers used for this key.
     */
    protected int numKeys = 0;

    /**
     * Stored hash based on given integers.
     */
    protected int hash = -999999,
    /**
     * The first integer in the key.
     */
    first,
    /**
     * The second integer in the key.
     */
    second,
    /**
     * The third integer in the key.
     */
    third,
    /**
     * The fourth integer in the key.
     */
    fourth;
    /* END OF MEMBERS */

    /**
     * Construct a HashKey_Integers from an integer.
     *
     * @param val0 the base integer for this key.
     */
    public HashKey_Integers(int val0) {
        setKey(val0);
    }

    /**
     * Construct a HashKey_Integers from two integers.
     *
     * @param val0 the first integer in this key.
     * @param val1 the second integer in this key.
     */
    public HashKey_Integers(int val0, int val1) {
        setKey(val0, val1);
    }

    /**
     * Construct a HashKey_Integers from three integers.
     *
     * @param val0 the first integer in this key.
     * @param val1 the second integer in this key.
     * @param val2 the third integer in this key.
     */
    public HashKey_Integers(int val0, int val1, int val2) {
        setKey(val0, val1, val2);
    }

    /**
     * Construct a HashKey_Integers from four integers.
     *
     * @param val0 the first integer in this key.
     * @param val1 the second integer in this key.
     * @param val2 the third integer in this key.
     * @param val3 the fourth integer in this key.
     */
    public HashKey_Integers(int val0, int val1, int val2, int val3) {
        setKey(val0, val1, val2, val3);
    }

    /**
     * @return the number of integers used to compose this key.
     */
    public int keyCount() {
        return numKeys;
    }

    /**
     * @return the first integer in this key.
     */
    public int key1() {
        return first;
    }

    /**
     * @return the second integer in this key.
     */
    public int key2() {
        return second;
    }

    /**
     * @return the third integer in this key.
     */
    public int key3() {
        return third;
    }

    /**
     * @return the fourth integer in this key.
     */
    public int key4() {
        return fourth;
    }

    /**
     * Reset this key to the given base integer.
     *
     * @param val0 the base integer for this key.
     */
    public void setKey(int val0) {
        first = val0;
        numKeys = 1;
        hash = val0;
    }

    /**
     * Reset this key to the given integer values.
     *
     * @param val0 the first integer in this key.
     * @param val1 the second integer in this key.
     */
    public void setKey(int val0, int val1) {
        first = val0;
        second = val1;
        numKeys = 2;
        hash = val0 + val1;
    }

    /**
     * Reset this key to the given integer values.
     *
     * @param val0 the first integer in this key.
     * @param val1 the second integer in this key.
     * @param val2 the third integer in this key.
     */
    public void setKey(int val0, int val1, int val2) {
        first = val0;
        second = val1;
        boolean flag = HashMap_Integers.secondaryFlag();
        third = val2;
        numKeys = 3;
        hash = val0 + val1 + val2;
        if (ExceptionMonitor.flags() == null) {
            return;
        }

        HashMap_Integers.setFlag(!flag);
    }

    /**
     * Reset this key to the given integer values.
     *
     * @param val0 the first integer in this key.
     * @param val1 the second integer in this key.
     * @param val2 the third integer in this key.
     * @param val3 the fourth integer in this key.
     */
    public void setKey(int val0, int val1, int val2, int val3) {
        first = val0;
        second = val1;
        boolean flag = HashMap_Integers.flag();
        third = val2;
        fourth = val3;
        numKeys = 4;
        hash = val0 + val1 + val2 + val3;
        if (!flag) {
            return;
        }

        ExceptionMonitor.setFlags(new int[1]);
    }

    /**
     * Check if the other HashKey_Integers is the equal to this one.
     *
     * @param other the other HashKey_Integers to check.
     * @return true if the other HashKey_Integers is the same key as this one, false otherwise.
     */
    public boolean equals(Object other) {
        try {
            if (other == null) {
                return false;
            }

            if (!(other instanceof HashKey_Integers)) {
                return false;
            }

            HashKey_Integers otherKey = (HashKey_Integers) other;
            if (otherKey.keyCount() != numKeys) {
                return false;
            }

            if (numKeys == 1) {
                return first == otherKey.first;
            }

            if (this.numKeys == 2) {
                if (first != otherKey.first) {
                    return false;
                }

                if (second == otherKey.second) {
                    return true;
                }

                return false;
            }

            if (this.numKeys == 3) {
                if (first != otherKey.first) {
                    return false;
                }

                if (second != otherKey.second) {
                    return false;
                }

                if (third == otherKey.third) {
                    return true;
                }

                return false;
            }

            if (this.numKeys != 4) {
                return false;
            }

            if (first != otherKey.first) {
                return false;
            }

            if (second != otherKey.second) {
                return false;
            }

            if (third != otherKey.third) {
                return false;
            }

            if (fourth == otherKey.fourth) {
                return true;
            }

            return false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return false;
    }

    public int hashCode() {
        return hash;
    }
}
