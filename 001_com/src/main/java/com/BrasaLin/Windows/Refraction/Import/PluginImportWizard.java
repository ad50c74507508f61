package com.BrasaLin.Windows.Refraction.Import;

import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * The import through a format plug-in (job 5), opened from the project menu: the plug-in import page
 * ({@link ImportWizardPanel}) reads its files through the current plug-in of {@link PluginManager}. Without a
 * plug-in the user is told so and nothing opens.
 */
public class PluginImportWizard {

    public static final String NO_PLUGIN = "No format plug-in is installed: the plug-in import needs one.";

    protected final SegyImportSettings settings = new SegyImportSettings();
    protected WizardDialog dialog;

    /** the current plug-in, null when none is installed */
    public static IPlugin currentPlugin() {
        try {
            return PluginManager.singleton().currentPlugin();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /** the wizard with the plug-in page, or null (after telling the user) when there is no plug-in */
    public WizardDialog createDialog() {
        if (currentPlugin() == null) {
            JOptionPane.showMessageDialog(null, NO_PLUGIN, "Plug-in import", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        ArrayList<WizardDialog.WizardStep> steps = new ArrayList<>();
        steps.add(new WizardDialog.WizardStep(new ImportWizardPanel(settings), "Files read by the plug-in", "plugin"));
        dialog = new WizardDialog(steps, "Import through a format plug-in", 900, 650, true);
        return dialog;
    }

    public void showDialog() {
        try {
            WizardDialog wizard = createDialog();
            if (wizard != null)
                wizard.showDialog();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public SegyImportSettings getSettings() {
        return settings;
    }
}
