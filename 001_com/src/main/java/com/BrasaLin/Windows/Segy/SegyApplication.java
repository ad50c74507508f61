/*
 * Runs the licence check from WorkstationLauncher on the command-line arguments and, if it passes,
 * builds a ScreenCaptureDialog on the Swing event thread. Closing the window disposes it, and the
 * close listener then ends the VM with status 0. A failure while building the window ends it with
 * status 1.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The SEG-Y program (P2): behind the licence check, the SEG-Y window {@link ScreenCaptureDialog} on its own; the
 * program ends when the window closes. The workstation starts it in a second Java VM (AppMenus).
 */
public class SegyApplication {

    private SegyApplication() {
    }

    public static void main(String[] args) {
        // A failed check returns without opening any window.
        if (!com.BrasaLin.Windows.ApplicationFrames.WorkstationLauncher.checkLicense(args))
            return;
        try {
            // invokeAndWait holds main until the window is built, so errors while creating it
            // reach the catch below.
            SwingUtilities.invokeAndWait(() -> {
                ScreenCaptureDialog window = new ScreenCaptureDialog(false);
                // DISPOSE_ON_CLOSE lets windowClosed fire, and the listener turns that into
                // System.exit(0).
                window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                window.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        System.exit(0);
                    }
                });
            });
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            e.printStackTrace();
            System.exit(1);
        }
    }
}
