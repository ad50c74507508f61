/*
 * Holds the records of one ECHOS geometry queue in a mutable list. Both factory methods return a
 * new, empty queue, so records appear only when something adds them to the list returned by
 * getRecords.
 */
package com.BrasaLin.Echos;

import java.util.ArrayList;
import java.util.List;

/**
 * An ECHOS geometry queue: where the shot (primary) or receiver (secondary) geometry of a line is written to or
 * checked against, with the records it holds. The records are only known once ECHOS has listed them; a queue
 * made here without ECHOS holds none.
 */
public class EchoQueue {

    private final List<EchoRecord> records = new ArrayList<>();

    /** The queue of the shot geometry. */
    public static EchoQueue getPrimaryQueue() {
        return new EchoQueue();
    }

    /** The queue of the receiver geometry. */
    public static EchoQueue getSecondaryQueue() {
        return new EchoQueue();
    }

    /** The records of the queue, in ECHOS order (a live list that the reader of the queue fills). */
    public List<EchoRecord> getRecords() {
        // This is the internal list itself rather than a copy, so adding to it changes the queue
        // that ApplicationRegistry reads.
        return records;
    }
}
