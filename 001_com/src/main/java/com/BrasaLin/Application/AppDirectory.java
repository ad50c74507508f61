/*
 * Finds the program's install folder from the code location of this class, falling back to the
 * working folder if that location cannot be read.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;

/** The folder the program is installed in: where its jars (and native libraries beside them) are. */
public final class AppDirectory {

    private AppDirectory() {
    }

    /**
     * The folder holding the program's jar, or the class folder when run from classes; the working folder when
     * the code location can't be read. Ends with a file separator so that file names can be appended.
     */
    public static String getPath() {
        File dir = new File(System.getProperty("user.dir"));
        try {
            // toURI decodes escaped characters such as spaces in the path. When the program runs
            // from a jar, the location is the jar file itself, so its parent folder is taken.
            File location = new File(AppDirectory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            dir = location.isFile() ? location.getParentFile() : location;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        String path = dir.getAbsolutePath();
        // The separator is added only when missing, so a root path keeps a single one.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
