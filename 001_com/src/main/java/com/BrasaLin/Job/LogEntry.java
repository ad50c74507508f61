/*
 * Keeps a bounded, process-wide history of progress messages: each new entry appends itself under
 * a lock, and callers read snapshots rather than the live list.
 */
package com.BrasaLin.Job;

import java.util.ArrayList;
import java.util.Date;

/**
 * One progress message of a job. Each entry made joins the shared list of recent messages (the newest last, at
 * most {@link #CAPACITY} kept), which is what a job's progress messages leave behind besides the record's last
 * message.
 */
public class LogEntry {

    /** how many entries the shared list keeps */
    public static final int CAPACITY = 1000;

    private static final ArrayList<LogEntry> recent = new ArrayList<LogEntry>();

    public final String message;
    public final long time;

    public LogEntry(String message, long time) {
        this.message = message;
        this.time = time;
        synchronized (recent) {
            recent.add(this);
            // Drops from the front, so the oldest go first: the 1001st entry removes the first
            // one.
            while (recent.size() > CAPACITY)
                recent.remove(0);
        }
    }

    /** a copy of the recent entries, oldest first */
    public static ArrayList<LogEntry> recent() {
        synchronized (recent) {
            // A copy, so callers can iterate without holding the lock.
            return new ArrayList<LogEntry>(recent);
        }
    }

    @Override
    public String toString() {
        return new Date(time) + "  " + message;
    }
}
