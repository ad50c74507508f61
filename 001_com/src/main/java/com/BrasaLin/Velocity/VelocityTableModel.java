/*
 * Holds time/value samples read from a text file, derives a velocity for each sample from its
 * predecessor, and serves them to a Swing table as three read-only columns. loadFromFile parses
 * lines, keeps only samples whose time exceeds the last kept one, then calls recalculate. initGrid
 * recalculates and resamples the series onto a uniform grid through interpolateValue and
 * interpolateSlope. computeWeights reads the arrays initGrid fills, so it must run after initGrid.
 * Failures surface through statusMessage and the computed flag, and caught exceptions go to
 * ExceptionMonitor.
 */
package com.BrasaLin.Velocity;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class VelocityTableModel extends AbstractTableModel {

    /**
     * Kept in strictly increasing time order by loadFromFile; recalculate relies on this and stops
     * at the first pair that breaks it.
     */
    protected ArrayList<Sample> samples = new ArrayList<Sample>();
    /**
     * Set true only when recalculate processes every consecutive pair without hitting a stop
     * condition.
     */
    public boolean computed = false;
    /**
     * Only failure paths assign this and nothing here clears it, so it keeps the last failure text
     * even after a later successful pass.
     */
    public String statusMessage = "";

    /**
     * Velocity is meaningful only after recalculate reaches the sample; until then it holds
     * -9999.0.
     */
    public class Sample {
        public double time;
        public double value;
        public double velocity;
        public boolean selected = false;
    }

    public void loadFromFile( String filename ) {
        try {
            // Reset first so a failed or missing-file load never leaves an earlier computed flag
            // standing.
            computed = false;
            samples.clear();
            if ( !Tools_FileSystem.exists_file(filename) ) {
                statusMessage = messages[7];
                return;
            }
            // Sentinel below any expected time so the first parsed sample is always accepted.
            double lastTime = -99999.0;
            BufferedReader br = new BufferedReader(new FileReader(filename));
            String line = br.readLine();
            while (line != null) {
                if ( line.contains( messages[8] ) ) {
                    int t = line.indexOf(messages[5]);
                    int v = line.indexOf(messages[11]);
                    // The fixed offsets 5 and 4 skip past the markers located by indexOf; if a
                    // marker is absent, substring throws and the catch ends the load with the
                    // samples read so far and no recalculate.
                    String timeStr = line.substring(t + 5, v);
                    String valueStr = line.substring(v + 4);
                    double time = Double.parseDouble(timeStr);
                    double value = Double.parseDouble(valueStr);
                    // Rows whose time does not exceed the last kept time are dropped, so
                    // duplicates and out-of-order rows keep only the first; times 10, 10, 5, 20
                    // keep 10 and 20.
                    if (time > lastTime) {
                        lastTime = time;
                        Sample s = new Sample();
                        s.time = time;
                        s.value = value;
                        samples.add(s);
                    }
                } else {
                    // Plain lines use the first two space-separated tokens; lines with fewer are
                    // skipped, and a non-numeric token throws and aborts the load like a bad
                    // marker line.
                    ArrayList<String> words = Tools_Strings.tokenizer_space( line, false );
                    if ( words.size() >= 2 ) {
                        double time = Double.parseDouble( words.get(0) );
                        double value = Double.parseDouble( words.get(1) );
                        if (time > lastTime) {
                            lastTime = time;
                            Sample s = new Sample();
                            s.time = time;
                            s.value = value;
                            samples.add(s);
                        }
                    }
                }
                line = br.readLine();
            }
            br.close();
            // Velocities are derived only once the whole file has been read.
            recalculate();
            return;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Writes one line per sample, time then value separated by messages[4]; velocities are not
     * saved and are rederived on the next load.
     */
    public void saveToFile( String filename ) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
            for (Sample s : samples) {
                bw.write(Double.toString(s.time));
                bw.write(messages[4]);
                bw.write(Double.toString(s.value));
                bw.newLine();
            }
            bw.close();
            return;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Derives each sample's velocity from the previous one: v2 = sqrt((x2^2*t2 - x1^2*t1) / (t2 - t1)), times in seconds.
    public void recalculate() {
        try {
            for (Sample s : samples) {
                // Resetting every velocity first means an early return leaves later samples at the
                // sentinel, which getValueAt shows as messages[9].
                s.velocity = -9999.0;
            }
            computed = false;
            if (samples.size() < 1) {
                statusMessage = messages[10];
                return;
            }
            Sample lastS = samples.get(0);
            // The first sample has no predecessor, so its velocity simply copies its value.
            lastS.velocity = lastS.value;
            for (int i = 1; i < samples.size(); i++) {
                Sample s = samples.get(i);
                // Equal or decreasing times would make delT zero or negative, so the pass stops
                // with computed still false.
                if (s.time <= lastS.time) {
                    statusMessage = messages[2];
                    return;
                }
                // Times are scaled by 0.001 before use; with (1000, 10) then (2000, 20), t1=1,
                // t2=2, delV2=400*2-100*1=700, delT=1, velocity = sqrt(700), about 26.46.
                double t1 = 0.001 * lastS.time;
                double t2 = 0.001 * s.time;
                double x1 = lastS.value;
                double x2 = s.value;
                double V2_2 = x2 * x2;
                double V2_1 = x1 * x1;
                double delT = t2 - t1;
                double delV2 = V2_2 * t2 - V2_1 * t1;
                // A non-positive numerator would give no real square root, so the pass stops here
                // rather than storing NaN.
                if (delV2 <= 0.0) {
                    statusMessage = messages[6];
                    return;
                }
                double v = Math.sqrt(delV2 / delT);
                s.velocity = v;
                lastS = s;
            }
            computed = true;
            return;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            statusMessage = e.getMessage();
        }
    }

    /**
     * t is in the same units as Sample.time; outside the sample range the end value is returned,
     * inside it the bracketing pair is joined by a straight line, e.g. (1000,10) and (2000,20) at
     * t=1500 give slope 0.01, intercept 0, result 15.
     */
    public double interpolateValue( double t ) {
        try {
            int s = samples.size();
            // -9999.0 signals no data, the same value returned after an exception.
            if ( s < 1 ) return -9999.0;
            if ( samples.get(0).time >= t ) { return samples.get(0).value; }
            if ( samples.get(s-1).time <= t ) { return samples.get(s-1).value; }
            for ( int i=1; i<s; i++ ) {
                Sample s1 = samples.get(i-1);
                Sample s2 = samples.get(i);
                if ( t >= s1.time && t <= s2.time ) {
                    double slope = (s2.value - s1.value) / (s2.time - s1.time);
                    double intercept = s1.value - (slope * s1.time);
                    return (slope * t) + intercept;
                }
            }
            return samples.get(s-1).value;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return -9999.0;
        }
    }

    /**
     * A step lookup, not a true interpolation: inside the range it returns the velocity of the
     * later sample of the bracketing pair, and at an interior sample time the velocity of that
     * sample itself.
     */
    public double interpolateSlope( double t ) {
        try {
            int s = samples.size();
            if ( s < 1 ) return -9999.0;
            if ( samples.get(0).time >= t ) { return samples.get(0).velocity; }
            if ( samples.get(s-1).time <= t ) { return samples.get(s-1).velocity; }
            for ( int i=1; i<s; i++ ) {
                Sample s1 = samples.get(i-1);
                Sample s2 = samples.get(i);
                if ( t >= s1.time && t <= s2.time ) {
                    return s2.velocity;
                }
            }
            return samples.get(s-1).velocity;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return -9999.0;
        }
    }

    /**
     * All four arrays share one length, the count passed to initGrid; weights is filled only by
     * computeWeights.
     */
    public float step;
    public float[] times;
    public float[] values;
    public float[] slopes;
    public float[] weights;

    public void initGrid( float startTime_seconds, float stepsize_seconds, int count ) {
        try {
            recalculate();
            // Requested steps below 0.5 are raised to 0.5, so 0.1 yields grid points 0.5 apart.
            step = Math.max( stepsize_seconds, 0.5f );
            boolean reCreateArrays = true;
            // Arrays are reused when the count matches, so weights keep values from the previous
            // computeWeights until it runs again.
            if ( times != null ) { reCreateArrays = ( times.length != count ); }
            if (reCreateArrays) {
                times = new float[count];
                values = new float[count];
                slopes = new float[count];
                weights = new float[count];
            }
            for (int i = 0; i < count; i++) {
                // With start 0 and step 0.5 the grid times are 0, 0.5, 1.0, and so on.
                times[i] = startTime_seconds + (step * i);
                values[i] = (float)interpolateValue( times[i] );
                slopes[i] = (float)interpolateSlope( times[i] );
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Requires initGrid first; each weight is f*slope/(z*sqrt(t^2+f^2/z)) with t = 0.001*times[i]
     * and z the squared value, e.g. time 2000, value 10, slope 20, f 1 gives den 4.01 and weight
     * about 0.0999.
     */
    public void computeWeights( double fudge_millisec ) {
        try {
            for (int i = 0; i < times.length; i++) {
                weights[i] = 0.0f;
                double t = 0.001 * times[i];
                double z = values[i] * values[i];
                double f2 = fudge_millisec * fudge_millisec;
                double den = (t*t) + (f2 / z);
                // A denominator at or below 1e-10 leaves the weight at the zero set above.
                if ( den > 0.0000000001 ) {
                    weights[i] = (float)(fudge_millisec * slopes[i] / ( z * Math.sqrt(den) ));
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public boolean loadFromText( String text ) {
        return false;
    }

    /**
     * Edits are ignored, matching isCellEditable, so table contents change only through loading
     * and recalculating.
     */
    @Override
    public void setValueAt( Object value, int row, int column ) {}

    @Override
    public boolean isCellEditable( int row, int column ) {
        return false;
    }

    @Override
    public String getColumnName( int column ) {
        try {
            if ( column == 0 ) { return messages[0]; }
            if ( column == 1 ) { return messages[3]; }
            if ( column == 2 ) { return messages[12]; }
            // Any column index other than 0, 1 or 2 gets this fallback header.
            return messages[1];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return messages[13];
        }
    }

    @Override
    public int getRowCount() {
        return samples.size();
    }

    @Override
    public int getColumnCount() {
        // Time, value and velocity, in that order.
        return 3;
    }

    @Override
    public Object getValueAt( int row, int column ) {
        try {
            Sample s = samples.get(row);
            if ( column == 0 ) { return Double.toString(s.time); }
            // Adding 0.5 then truncating rounds non-negative values to nearest; negative ones
            // truncate toward zero, so -2.7 shows as -2.
            if ( column == 1 ) { return Integer.toString((int)(0.5 + s.value)); }
            if ( column == 2 ) {
                // Velocities at or below 1.0, including the -9999.0 sentinel, display as
                // messages[9].
                if ( s.velocity > 1.0 ) { return Integer.toString((int)(0.5 + s.velocity)); }
                return messages[9];
            }
            return messages[13];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return messages[13];
        }
    }

    //--------------------------------------------------------------------------

    private static final String[] messages;

    // Decodes the length-prefixed, XOR-masked message table.
    static {
        // Fourteen slots, indexed by the messages[n] lookups above for status text, column headers
        // and file markers.
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 4;
        int pos = -1;
        if (packedLength == 0) messages = decoded; else
        outer:
        while (true) {
            int key = 9;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 45;
                            break;
                        case 1:
                            mask = 67;
                            break;
                        case 2:
                            mask = 8;
                            break;
                        case 3:
                            mask = 102;
                            break;
                        case 4:
                            mask = 89;
                            break;
                        case 5:
                            mask = 114;
                            break;
                        default:
                            mask = 41;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(pos);
                    } else {
                        messages = decoded;
                        break outer;
                    }
                } else {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(pos);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = 17;
                    pos = -1;
                }
                key = 25;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }
}
