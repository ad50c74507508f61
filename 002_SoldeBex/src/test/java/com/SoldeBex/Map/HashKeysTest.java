/*
 * Checks the integer hash keys and maps: a mutable key reused as a lookup probe, an ordered pair
 * key, an int-to-int map, and a map keyed by one to four integers where both the order and the
 * number of integers matter.
 */
package com.SoldeBex.Map;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class HashKeysTest {

    @Test
    void singleIntKeyWorksAsReusableProbe() throws Exception {
        HashMap<HashKey_Integer, String> map = new HashMap<>();
        map.put(new HashKey_Integer(5), "five");
        // The same probe is changed between lookups, so HashMap finds entries by its current key
        // through equals and hashCode.
        HashKey_Integer probe = new HashKey_Integer(0);
        probe.key = 5;
        assertEquals("five", map.get(probe));
        probe.key = 6;
        assertNull(map.get(probe));

        HashMap_Integer ints = new HashMap_Integer();
        ints.put(-3, 30);
        // A repeat put replaces 30 with 31 and keeps one entry, and a missing key throws instead
        // of giving a default.
        ints.put(-3, 31);
        assertEquals(1, ints.size());
        assertEquals(31, ints.get(-3));
        assertThrows(Exception.class, () -> ints.get(4));
    }

    @Test
    void twoIntKeyIsOrdered() {
        HashMap<HashKey_TwoInt, String> map = new HashMap<>();
        map.put(new HashKey_TwoInt(1, 2), "a");
        HashKey_TwoInt probe = new HashKey_TwoInt(0, 0);
        probe.setKey(1, 2);
        assertEquals("a", map.get(probe));
        probe.setKey(2, 1);
        assertNull(map.get(probe), "(2,1) is not (1,2)");
    }

    @Test
    void integersMapKeysByAllItsIntegers() {
        HashMap_Integers<String> map = new HashMap_Integers<>();
        map.put("one", 7);
        map.put("pair", 7, 8);
        map.put("triple", 7, 8, 9);
        map.put("quad", 1, 2, 3, 4);
        // Repeating (7, 8) replaces its value, so 4 keys remain, and getValues keeps the order of
        // first insertion.
        map.put("pair again", 7, 8);
        assertEquals(4, map.size());
        assertEquals("one", map.get(7));
        assertEquals("pair again", map.get(7, 8));
        assertTrue(map.containsKey(7, 8, 9));
        assertFalse(map.containsKey(8, 7), "order matters");
        assertFalse(map.containsKey(7, 8, 9, 0), "the number of integers matters");
        assertNull(map.get(1, 2, 3));
        assertEquals(List.of("one", "pair again", "triple", "quad"), map.getValues());
        assertFalse(HashMap_Integers.flag());
        map.clear();
        assertEquals(0, map.size());
    }
}
