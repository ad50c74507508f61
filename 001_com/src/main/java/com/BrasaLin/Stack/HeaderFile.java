/*
 * Holds a three-number level table (first, last, count) that is kept in a text file. The
 * constructor reads the table when the file exists. Otherwise it builds the table from the
 * session's sample count through setLevels, the only method that writes the file. isValid applies
 * the same rule that setLevels enforces, because values read from disk never pass that check.
 */
package com.BrasaLin.Stack;

import com.BrasaLin.Refraction.RefractionSession;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * The level table of a seismic line's stacked section: the section is sampled at {@link #getLevelCount()} levels
 * spread evenly from {@link #getFirstLevel()} to {@link #getLastLevel()} (sample positions of the traces). Kept as
 * one text line "first last count" in its file; a new file takes the project's trace sampling (one level a
 * sample of the longest trace, at least two levels).
 */
public class HeaderFile {

    protected final String path;
    protected double firstLevel;
    protected double lastLevel;
    protected int levelCount;

    public HeaderFile(String path) throws Exception {
        this.path = path;
        File file = new File(path);
        if (file.isFile()) {
            // Trimming and splitting on any whitespace lets the three numbers sit on one line or
            // on several; tokens after the third are ignored.
            String[] parts = Files.readString(file.toPath()).trim().split("\\s+");
            if (parts.length < 3)
                throw new Exception("bad level table " + path);
            firstLevel = Double.parseDouble(parts[0]);
            lastLevel = Double.parseDouble(parts[1]);
            levelCount = Integer.parseInt(parts[2]);
        } else {
            // Example: a sample count of 1000 gives levels 0 to 999 in 1000 steps; a count of 0 or
            // 1 is raised to 2, giving levels 0 and 1.
            int samples = Math.max(2, RefractionSession.getInstance().getSampleCount());
            setLevels(0.0, samples - 1, samples);
        }
    }

    /** sets the levels and writes them to the file */
    public void setLevels(double first, double last, int count) throws Exception {
        // Testing !(last > first) also rejects a NaN bound.
        if (count < 2 || !(last > first))
            throw new Exception("a level table needs two levels or more, rising");
        firstLevel = first;
        lastLevel = last;
        levelCount = count;
        // The file is rewritten whole on every call after the fields are set, so a failed write
        // leaves the fields already changed.
        try (PrintWriter out = new PrintWriter(path)) {
            out.println(first + " " + last + " " + count);
        }
    }

    public int getLevelCount() {
        return levelCount;
    }

    public double getFirstLevel() {
        return firstLevel;
    }

    public double getLastLevel() {
        return lastLevel;
    }


    /** whether the table describes a section: two levels or more, rising (a file written elsewhere may not) */
    public boolean isValid() {
        return levelCount >= 2 && lastLevel > firstLevel;
    }
}
