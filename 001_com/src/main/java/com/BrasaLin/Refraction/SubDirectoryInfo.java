/*
 * An immutable pair made of a project subdirectory name and a create flag, both set once by the
 * constructor. The static setFlags has an empty body and ignores its argument.
 */
package com.BrasaLin.Refraction;

/**
 * A subdirectory of a refraction project (a working copy of the project tables, see
 * {@link RefractionSession#selectSubdirectory(String)}): its name and whether it is to be created when it does
 * not exist yet.
 */
public class SubDirectoryInfo {

    public final String name;
    public final boolean create;

    public SubDirectoryInfo(String name, boolean create) {
        this.name = name;
        this.create = create;
    }

    /** Reached only from a branch that the configuration guard of the actions keeps dead. */
    public static void setFlags(int[] value) {
    }
}
