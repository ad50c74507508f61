/*
 * Reads station numbers and x, y, z coordinates from a delimited text file into an in-memory list.
 * Each load replaces the whole list, and getStations hands out a copy in file order.
 */
package com.BrasaLin.Geometry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * The station geometry of a profile project: station number and x, y, z of each station, read from a text file
 * with one station a line (values separated by blanks, tabs, commas or semicolons; lines that don't start with
 * four numbers, such as headings and comments, are skipped).
 */
public class Geometry {

    /** one station */
    public static class Station {
        public final int number;
        public final double x, y, z;

        public Station(int number, double x, double y, double z) {
            this.number = number;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    protected final ArrayList<Station> stations = new ArrayList<Station>();

    /** replaces the stations by those of the file */
    public void load(String path) throws Exception {
        ArrayList<Station> read = new ArrayList<Station>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first keeps leading blanks from giving an empty first part. The pattern
                // treats any run of blanks, commas and semicolons as one separator, and columns
                // after the fourth are ignored.
                String[] parts = line.trim().split("[\\s,;]+");
                if (parts.length < 4)
                    continue;
                try {
                    // The station number is parsed as a double and rounded, so "12.0" and "11.6"
                    // both become 12. If any of the first four parts fails to parse, the whole
                    // line is skipped.
                    read.add(new Station((int) Math.round(Double.parseDouble(parts[0])), Double.parseDouble(parts[1]),
                            Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
                } catch (NumberFormatException notAStation) {
                    // a heading or comment line
                }
            }
        }
        // The list is swapped only after the whole file was read, so a read error leaves the
        // stations of the previous load in place.
        stations.clear();
        stations.addAll(read);
    }

    /** the stations of the last load, in file order */
    public ArrayList<Station> getStations() {
        // A copy, so callers can't add or remove stations; Station fields are final.
        return new ArrayList<Station>(stations);
    }
}
