/*
 * Prompts for an ECHOS user name in a modal Swing dialog and stores a trimmed, non-blank answer in
 * the shared application settings; UserSession is left untouched.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;

import javax.swing.JOptionPane;

/** Asks for the ECHOS user name and keeps it in the shared application settings. */
public final class EchosLogin {

    private EchosLogin() {
    }

    /**
     * Shows a modal input dialog for the ECHOS user name. A name that is entered (blanks trimmed) is stored with
     * {@link SharedApplicationData#setEchosUser(String)}; cancelling or entering nothing stores nothing.
     */
    public static void showLogin() {
        String name = JOptionPane.showInputDialog(null, "ECHOS user name:", "ECHOS login",
                JOptionPane.QUESTION_MESSAGE);
        // showInputDialog returns null when the dialog is cancelled or closed, so this must be
        // handled before trim is called.
        if (name == null)
            return;
        name = name.trim();
        // A whitespace-only entry trims to empty and leaves the stored user unchanged.
        if (name.length() > 0)
            SharedApplicationData.singleton().setEchosUser(name);
    }
}
