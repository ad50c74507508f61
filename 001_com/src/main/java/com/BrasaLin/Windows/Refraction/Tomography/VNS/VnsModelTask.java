/*
 * Collects the settled points of the session's profile model and grids them into a velocity model
 * over the VNS stations, using the session's cell size and depth step. The result is installed as
 * the session's current model. Callers call run() and then read succeeded and getResult(). When
 * run fails, result keeps whatever model an earlier run left there.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import java.util.ArrayList;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractivePoint;
import com.BrasaLin.Refraction.Tomography.VNS.RefractionModel;

/**
 * Builds the VNS velocity model from the velocity profiles picked in the interactive tomography window (each a
 * layered profile at a map location), gridded over the stations like the GLI models are, and makes it the
 * session's VNS model ({@link RefractionSession#setCurrentModel}).
 */
public class VnsModelTask {

    /** where the profiles come from: the interactive window's picks */
    public enum Mode { InteractivePicks }

    protected final Mode mode;
    public boolean succeeded;
    protected RefractionModel result;

    public VnsModelTask(Mode mode) {
        this.mode = mode;
    }

    public RefractionModel getResult() {
        return result;
    }

    public void run() {
        // Reset first, so a null model or an exception reports failure even after an earlier
        // successful run.
        succeeded = false;
        try {
            RefractionSession session = RefractionSession.getInstance();
            ArrayList<GliModel> profiles = new ArrayList<>();
            for (InteractivePoint point : session.getProfileModel().getPoints())
                if (point.isSettled())
                    profiles.add(point);
            RefractionModel model = RefractionModel.fromGli(profiles, session.vnsStations(),
                    RefractionSession.VNS_CELL_SIZE, RefractionSession.VNS_DEPTH_STEP);
            // A null model means nothing could be built: the session keeps its current model and
            // succeeded stays false.
            if (model == null)
                return;
            session.setCurrentModel(model);
            result = model;
            succeeded = true;
        } catch (Exception e) {
            // Exceptions are recorded, not rethrown, so callers only see succeeded left false.
            ExceptionMonitor.add(e);
        }
    }
}
