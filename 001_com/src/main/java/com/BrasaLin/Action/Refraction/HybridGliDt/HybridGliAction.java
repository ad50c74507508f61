/*
 * Runs the statics of one hybrid GLI model. It resolves the model name and checks that the model
 * folder holds a saved GLI model set. It then loads that set into a new GliShiftCalculator and
 * lets the calculator fill the station statics. Every failure, whether a missing model or an
 * exception, sets failed and a failureReason and returns false, so callers see a single failure
 * path.
 */
package com.BrasaLin.Action.Refraction.HybridGliDt;

import java.io.File;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.GLI.GliModelSet;
import com.BrasaLin.Refraction.GLI.GliShiftCalculator;

/**
 * Computes the statics of the selected hybrid GLI / delay-time model (the hybrid applier's preferred model, or the
 * parameter {@link #KEY_MODEL}): its GLI models are gridded into layer surfaces and every station of the shot and
 * receiver tables gets its static in the column {@link GliShiftCalculator#STATIC_COLUMN}.
 */
public class HybridGliAction extends BaseAction {

    public static final String KEY_MODEL = "model";

    /** number of stations that got a static in the last run */
    public int stationCount;

    public HybridGliAction() {
        super();
        actionName = "Hybrid GLI statics";
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            // The parameter wins over the applier's preferred selection. That fallback may itself
            // be null, which the check below rejects.
            String name = parameters.string_get(KEY_MODEL, session.getHybridShiftApplier().getPreferredSelection());
            // The name is appended to the data directory without a separator, so the directory
            // string must end with one for this folder to be right.
            File folder = new File(session.getDataDirectory() + name);
            // A null name still builds a folder object here, because string concatenation gives
            // the text null. The null and empty checks reject it before anything is read.
            if (name == null || name.isEmpty() || !new File(folder, GliModelSet.FILE_NAME).isFile()) {
                failed = true;
                failureReason = "no hybrid model with GLI models selected";
                return false;
            }
            GliModelSet set = new GliModelSet();
            set.load(folder.getPath());
            GliShiftCalculator calculator = new GliShiftCalculator();
            calculator.setName(name);
            calculator.setModels(set);
            // computeStatics returns the number of stations it wrote; it is kept in stationCount
            // for the finish message and for callers.
            stationCount = calculator.computeStatics();
            if (progressMonitor != null)
                progressMonitor.setPercentDone(100.0);
            // Menu items are refreshed only after a successful run, because the exception path
            // skips this call.
            session.enableMenuItems();
            finishMessage = stationCount + " station statics from hybrid model " + name;
            complete = true;
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            failed = true;
            failureReason = String.valueOf(e.getMessage());
            return false;
        }
    }
}
