/*
 * Immutable holder of one record name, which ApplicationRegistry compares against the trimmed
 * names of a line's tag column.
 */
package com.BrasaLin.Echos;

/** One geometry record (a shot or a receiver station) of an ECHOS geometry queue, known by its name. */
public class EchoRecord {

    private final String name;

    public EchoRecord(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
