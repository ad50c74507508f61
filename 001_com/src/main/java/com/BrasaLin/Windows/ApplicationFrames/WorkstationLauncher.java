/*
 * Reads the arguments, installs the workstation data, sets the refraction application type and
 * checks the licence, all before the main frame is built on the Swing event thread.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.BrasaLin.Application.LicenseManager;
import com.SoldeBex.Application.AppFlags;
import com.SoldeBex.Application.Environment;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ChangeLog_Flatirons;

import javax.swing.SwingUtilities;

/**
 * Starts the refraction statics workstation: reads the arguments, installs the application data, runs the licence
 * check and, only when it passes, opens the main frame.
 */
public class WorkstationLauncher {

    public static void main(String[] args) throws Exception {
        if (!checkLicense(args))
            return;
        // The frame is built and shown on the event dispatch thread, and main returns once that is
        // done.
        SwingUtilities.invokeAndWait(() -> new MainFrame().setVisible(true));
    }

    /**
     * The start of each program of this installation (the workstation, the SEG-Y program, the synthetic-data
     * program): reads the arguments, installs the application data and runs the licence check; when the check
     * fails the program ends, so nothing opens behind it.
     */
    public static boolean checkLicense(String[] args) {
        Environment.readOptions(args);
        WorkstationData.install();
        AppType.setApplicationType(AppType.Refraction);
        // A null result counts as failure, the same as false, and failure ends the VM with status
        // 1.
        if (!Boolean.TRUE.equals(LicenseManager.getInstance().checkLicense(AppFlags.primaryName, ChangeLog_Flatirons.singleton()))) {
            System.exit(1);
            return false;
        }
        return true;
    }
}
