package com.SoldeBex.Shared;

/**
 * A product's change log: the licence check and the project files take the product version from it.
 */
public interface IChangeLog {

    /** The version of the newest release, e.g. "1.2.0". */
    String currentVersion();
}
