/*
 * Moves IBM floats between byte arrays and float arrays four bytes at a time. readInt builds a
 * big-endian int that Segy.ibmToFloat decodes, and convertFloatToIBM splits Segy.floatToIbm's bits
 * back into bytes, highest first. Every failure goes to ExceptionMonitor. The single-value read
 * and the write also rethrow it; populateFloatUsingIBM only reports it.
 */
package com.SoldeBex.Tools;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Conversions between float values and byte arrays holding IBM System/360 single precision floats (the SEG-Y
 * sample format 1): four bytes per value, big endian, sign bit, 7 bit base-16 exponent biased by 64, 24 bit
 * fraction. The bit conversions are those of {@link Segy#ibmToFloat(int)} and {@link Segy#floatToIbm(float)}.
 */
public class Tools_ByteArray {

    private Tools_ByteArray() {
    }

    /** the big endian int at byte offset */
    protected static int readInt(byte[] bytes, int offset) {
        // The 0xff masks are needed because Java bytes are signed; without them a byte such as
        // 0x80 would sign-extend and set all higher bits of the result.
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * The IBM float stored at a byte offset.
     *
     * @param bytes  the bytes
     * @param offset byte offset of the value's first (exponent) byte
     */
    public static float extractFloatUsingIBM(byte[] bytes, int offset) throws Exception {
        try {
            // The value needs bytes offset to offset + 3, so an 8-byte array accepts offsets 0 to
            // 4.
            if (offset < 0 || offset + 4 > bytes.length)
                throw new Exception("Tools_ByteArray: no IBM float at byte " + offset + " of " + bytes.length);
            return Segy.ibmToFloat(readInt(bytes, offset));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Converts the IBM floats of a byte array into values: values[i] gets the float at byte 4 i, for as many
     * values as both arrays hold.
     */
    public static void populateFloatUsingIBM(byte[] bytes, float[] values) {
        try {
            // Example: 10 bytes and 5 values convert 2 values; the last 2 bytes are ignored and
            // values 2 to 4 keep their contents.
            int count = Math.min(values.length, bytes.length / 4);
            for (int i = 0; i < count; i++)
                values[i] = Segy.ibmToFloat(readInt(bytes, 4 * i));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Writes the first count values as IBM floats: value i goes to bytes 4 i .. 4 i + 3.
     *
     * @throws Exception when the arrays are too short for count values
     */
    public static void convertFloatToIBM(byte[] bytes, float[] values, int count) throws Exception {
        try {
            // 4L makes the product a long, so a huge count cannot overflow into a small or
            // negative number and pass the check.
            if (count < 0 || count > values.length || 4L * count > bytes.length)
                throw new Exception("Tools_ByteArray: cannot write " + count + " IBM floats from " + values.length
                        + " values into " + bytes.length + " bytes");
            for (int i = 0; i < count; i++) {
                int bits = Segy.floatToIbm(values[i]);
                int p = 4 * i;
                // The cast keeps only the lowest 8 bits of each shift, so the four lines store the
                // bits highest byte first.
                bytes[p] = (byte) (bits >>> 24);
                bytes[p + 1] = (byte) (bits >>> 16);
                bytes[p + 2] = (byte) (bits >>> 8);
                bytes[p + 3] = (byte) bits;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
}
