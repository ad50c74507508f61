/*
 * Creates a hybrid GLI model folder and seeds it with the session's current GLI model set. It then
 * makes the new model the hybrid applier's preferred selection, so the statics action picks it by
 * default. The name is trimmed before every use. The checks run in order: name and project, then
 * an existing folder, then folder creation; nothing is written until all three pass.
 */
package com.BrasaLin.Action.Refraction.HybridGliDt;

import java.io.File;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.GLI.GliModelSet;
import com.BrasaLin.Windows.Refraction.HybridGliDt.HybridGliMenu;

/**
 * Creates a new hybrid GLI / delay-time model: a folder of that name in the project's hybrid model directory
 * ({@link RefractionSession#getDataDirectory()}) that starts with a copy of the project's GLI models (the layered
 * part of the hybrid statics). The name is the parameter {@link #KEY_NAME}, the key under which the hybrid GLI menu
 * hands it on; an existing folder is not touched.
 */
public class NewModelAction extends BaseAction {

    /**
     * Sharing the menu's key means the value the menu stores under it is the one read here.
     */
    public static final String KEY_NAME = HybridGliMenu.nameKey();

    public NewModelAction() {
        super();
        actionName = "New hybrid GLI model";
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            // An absent parameter becomes an empty string, which the trimmed check below rejects
            // just like a name made only of spaces.
            String name = parameters.string_get(KEY_NAME, "");
            if (name == null || name.trim().isEmpty() || session.projectPath() == null) {
                failed = true;
                failureReason = "no model name or no open project";
                return false;
            }
            File folder = new File(session.getDataDirectory() + name.trim());
            // Refusing an existing folder keeps an earlier model's files from being overwritten by
            // the save below.
            if (folder.exists()) {
                failed = true;
                failureReason = "a model of that name exists: " + folder;
                return false;
            }
            // mkdirs also creates missing parent folders; false means the folder could not be
            // made.
            if (!folder.mkdirs()) {
                failed = true;
                failureReason = "cannot create " + folder;
                return false;
            }
            GliModelSet models = session.getGliModels();
            models.save(folder.getPath());
            // The selection is set only after the save succeeded; an exception in save leaves the
            // new folder on disk but the selection unchanged.
            session.getHybridShiftApplier().setPreferredSelection(name.trim());
            complete = true;
            finishMessage = "Hybrid GLI model " + name.trim() + " created";
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            failed = true;
            failureReason = String.valueOf(e.getMessage());
            return false;
        }
    }
}
