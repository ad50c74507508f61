/*
 * Runs the ECHOS import as a three-page wizard over one shared EchoImportSettings. showDialog
 * prepares ECHOS first and builds and shows the dialog only when that works. The caller then reads
 * the pages' choices back through getSettings.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

/**
 * The import from ECHOS: first the ECHOS environment is set up for the user ({@link EchosLoader#initialize()},
 * which checks the ECHOS variable, asks for the ECHOS login and loads the ECHOS library, and shows an error when
 * one of these fails); then the pages choose the survey and line ({@link ImportKeyPage}) and the trace files of
 * that survey ({@link ImportSelectionPage}) and how their traces are laid out ({@link EchoImportPanel}). The
 * chosen files are left in the settings as their XML descriptions.
 */
public class EchoImportWizard {

    /**
     * One settings object is handed to every page, so what ImportKeyPage picks is what the later
     * pages see. It is final, so it outlives repeated createDialog calls.
     */
    protected final EchoImportSettings settings = new EchoImportSettings();
    protected WizardDialog dialog;

    public EchoImportSettings getSettings() {
        return settings;
    }

    /** The dialog with the wizard's pages, in the order the user goes through them. */
    public WizardDialog createDialog() {
        ArrayList<WizardDialog.WizardStep> steps = new ArrayList<>();
        steps.add(new WizardDialog.WizardStep(new ImportKeyPage(settings), "ECHOS survey and line", "key"));
        steps.add(new WizardDialog.WizardStep(new ImportSelectionPage(settings), "Trace files", "selection"));
        steps.add(new WizardDialog.WizardStep(new EchoImportPanel(settings), "Trace layout", "layout"));
        dialog = new WizardDialog(steps, "Import from ECHOS", 800, 600, true);
        return dialog;
    }

    /**
     * Sets up ECHOS and, when that worked, shows the wizard.
     * @return whether ECHOS could be used and the user finished the wizard
     */
    public boolean showDialog() {
        try {
            // When the ECHOS setup fails, the wizard is never built and false is returned at once.
            if (!EchosLoader.initialize())
                return false;
            createDialog().showDialog();
            // dialog was set by createDialog on the line above, so it is not null here.
            return dialog.finished;
        }
        catch (Exception e) {
            // Any exception, from the setup or from the pages, goes to ExceptionMonitor and counts
            // as an unfinished wizard.
            ExceptionMonitor.add(e);
            return false;
        }
    }
}
