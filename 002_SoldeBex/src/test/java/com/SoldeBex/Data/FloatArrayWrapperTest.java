/*
 * Checks FloatArrayWrapper: shifts add onto the first-sample coordinate without touching the
 * initial one, copying into a longer array zero-fills the rest, polarity flips the samples, and
 * short packing returns the scale that restores them.
 */
package com.SoldeBex.Data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FloatArrayWrapperTest {

    @Test
    void shiftsMoveTheTimeAxisOnly() {
        FloatArrayWrapper data = new FloatArrayWrapper(new float[] {1, -4, 2}, 2.0f, 10.0f);
        // -3 + 0.5 gives a total shift of -2.5, so the coordinate 10 becomes 7.5.
        data.addShiftToFirstSampleCoord(-3.0f);
        data.addShiftToFirstSampleCoord(0.5f);
        assertEquals(10.0f, data.getFirstSampleCoord_Initial());
        assertEquals(7.5f, data.getFirstSampleCoord_WithShifts());
        assertEquals(-2.5f, data.getTotalFirstSampleShifts());
        data.setFirstSampleCoord(0.0f);
        assertEquals(0.0f, data.getFirstSampleCoord_WithShifts(), "setting the coordinate drops old shifts");

        float[] out = {9, 9, 9, 9};
        data.copyToArray(out);
        assertArrayEquals(new float[] {1, -4, 2, 0}, out);
        assertEquals(4.0f, data.absoluteMax());
        data.setPolarity(-1);
        assertArrayEquals(new float[] {-1, 4, -2}, data.cloneData());
    }

    @Test
    void shortPackingKeepsScale() {
        FloatArrayWrapper data = new FloatArrayWrapper(new float[] {0.5f, -100f, 25f}, 1.0f, 0.0f);
        short[] packed = new short[3];
        float scale = data.fillShortArray(packed);
        // The peak, -100, packs to -Short.MAX_VALUE, and each sample must come back to within one
        // step of 100 / Short.MAX_VALUE.
        assertEquals(Short.MIN_VALUE + 1, packed[1]);
        for (int i = 0; i < 3; i++) {
            assertEquals(data.cloneData()[i], packed[i] * scale, 100f / Short.MAX_VALUE);
        }
    }
}
