/*
 * Checks big-endian IBM float packing in Tools_ByteArray byte by byte, along with its bounds on
 * offsets and counts.
 */
package com.SoldeBex.Tools;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class Tools_ByteArrayTest {

    @Test
    void ibmFloatsBigEndianBothWays() throws Exception {
        float[] values = {1.0f, -118.625f, 0.15625f, 0.0f};
        byte[] bytes = new byte[16];
        Tools_ByteArray.convertFloatToIBM(bytes, values, 4);
        // 0.15625 packs as 40 28 00 00: exponent 0x40 means 16^0, and fraction 0x28 / 256 =
        // 0.15625.
        assertArrayEquals(new byte[]{0x41, 0x10, 0, 0, (byte) 0xC2, 0x76, (byte) 0xA0, 0, 0x40, 0x28, 0, 0, 0, 0, 0, 0}, bytes);
        assertEquals(-118.625f, Tools_ByteArray.extractFloatUsingIBM(bytes, 4)); // byte offset
        float[] back = new float[4];
        Tools_ByteArray.populateFloatUsingIBM(bytes, back);
        assertArrayEquals(values, back);
        // Offset 13 leaves only 3 of the 16 bytes, and 3 values need 12 bytes but get 8, so both
        // calls throw.
        assertThrows(Exception.class, () -> Tools_ByteArray.extractFloatUsingIBM(bytes, 13));
        assertThrows(Exception.class, () -> Tools_ByteArray.convertFloatToIBM(new byte[8], values, 3));
    }
}
