package com.SoldeBex.Data;

/**
 * An iterator over items that are produced on demand (for example the ensembles of a processing sequence) and that
 * can start again from the first item. Producing an item may fail, so the methods throw.
 *
 * @param <T> the type of the items
 */
public interface ResetableIterator<T> {

    /** true while another item can be produced */
    boolean hasNext() throws Exception;

    /** produces the next item */
    T next() throws Exception;

    /** starts again from the first item */
    void reset() throws Exception;
}
