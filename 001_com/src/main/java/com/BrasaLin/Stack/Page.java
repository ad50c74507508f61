/*
 * Keeps one station's picks as (key, value) pairs, its map position and an evenly spaced resampled
 * copy of the picks. resample builds that copy, and getValues hands it out. The picks go to a
 * RandomAccessFile as an int count followed by key/value float pairs. read and write must be used
 * at the same file position.
 */
package com.BrasaLin.Stack;

import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * The picks of one station of a stack line: samples (key, value) sorted by key, the station's position, and the
 * values resampled at regular keys for interpolation between stations ({@link SeismicStack2}).
 */
public class Page {

    /** one pick: its key (the coordinate it is sampled along) and its value */
    public static class Sample {
        public float key;
        public float value;

        public Sample(float key, float value) {
            this.key = key;
            this.value = value;
        }
    }

    public double stationX, stationY;
    /** pixel column of the station in the last paint, -999999 when not painted */
    public int screenX = -999999;

    /**
     * resample assumes these are in ascending key order; nothing in this class sorts them.
     */
    protected final ArrayList<Sample> samples = new ArrayList<Sample>();
    protected float[] values = new float[0];

    public int getSampleCount() {
        return samples.size();
    }

    public Sample getSample(int index) {
        return samples.get(index);
    }

    /** the values of the last {@link #resample} */
    public float[] getValues() {
        return values;
    }

    /**
     * Samples the picks at keys offset, offset + scale, ... (count values), interpolating linearly between picks
     * and keeping the first and last pick's value beyond them; all zeros when the station has no pick.
     */
    public void resample(float offset, float scale, int count) {
        // A new array is made on each call, so arrays handed out earlier by getValues keep their
        // old contents.
        values = new float[count];
        int n = samples.size();
        if (n == 0)
            return;
        int j = 0;
        for (int i = 0; i < count; i++) {
            float key = offset + i * scale;
            // With a non-negative scale the keys rise with i, so j only moves forward and the pass
            // stays linear. j ends at the last pick whose key is at or below the current key.
            while (j + 1 < n && samples.get(j + 1).key <= key)
                j++;
            Sample a = samples.get(j);
            if (key <= samples.get(0).key)
                values[i] = samples.get(0).value;
            else if (j + 1 >= n)
                values[i] = a.value;
            else {
                Sample b = samples.get(j + 1);
                // Example: picks (10, 2) and (20, 6) at key 15 give f = 0.5 and the value 2 + 0.5
                // * 4 = 4.
                float f = (key - a.key) / (b.key - a.key);
                values[i] = a.value + f * (b.value - a.value);
            }
        }
    }

    /** reads the picks written by {@link #write} (the position is kept) */
    public void read(RandomAccessFile file) throws Exception {
        // The count is not checked: a negative n reads no pairs. The file pointer ends just after
        // the last pair read.
        int n = file.readInt();
        samples.clear();
        for (int i = 0; i < n; i++) {
            float key = file.readFloat();
            samples.add(new Sample(key, file.readFloat()));
        }
    }

    public void write(RandomAccessFile file) throws Exception {
        file.writeInt(samples.size());
        for (Sample s : samples) {
            file.writeFloat(s.key);
            file.writeFloat(s.value);
        }
    }
}
