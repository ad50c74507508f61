/*
 * Builds a new FWI model from the project's current VNS model. run picks the first unused fwi_n
 * name in the session directory and sets the model's depth axis from the VNS offsets. For every
 * station of the shot table, then of the receiver table, it samples the VNS model at the station's
 * x and y and adds a node with that velocity function and the solver's delay for the station.
 * Finally it saves the model and makes it the session's FWI model. ready is true only after all of
 * these steps.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import java.io.File;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.Tomography.TomographySolver;
import com.BrasaLin.Refraction.Tomography.VNS.RefractionModel;

/**
 * Makes a starting model for the FWI set-up: the project's near-surface velocity model (the VNS model made from its
 * GLI models) is sampled at every shot and receiver station into a new model folder of the FWI directory; each
 * station's reading is its delay of the eikonal tomography (0 where it has none). {@link #run()} leaves the new model
 * as the session's FWI model and sets {@link #ready}.
 */
public class TomographyDialog {

    /** what kind of model is made: a 3D model with functions at every station */
    public enum ModelKind { FWI3D }

    /** how the velocity functions are taken from the near-surface model: linear between its cells */
    public enum Method { Linear }

    public static final String NAME_PREFIX = "fwi_";

    protected final ModelKind kind;
    protected final Method method;
    /** true when the last {@link #run()} made a model */
    public boolean ready;
    /** the name of the model the last run made */
    public String modelName = "";

    public TomographyDialog(ModelKind kind, Method method) {
        this.kind = kind;
        this.method = method;
    }

    /** makes the model (see the class comment); false when the project has no near-surface model */
    public boolean run() {
        ready = false;
        try {
            RefractionSession session = RefractionSession.getInstance();
            RefractionModel source = session.currentModel();
            if (source == null)
                return false;
            String directory = session.getDirectory();
            int n = 1;
            // Takes the smallest free n from 1: if fwi_1 and fwi_2 exist, the name is fwi_3. The
            // name is appended to the directory string directly.
            while (new File(directory + NAME_PREFIX + n).exists())
                n++;
            modelName = NAME_PREFIX + n;
            float[] offsets = source.getOffsets();
            // The step comes from the first two offsets only; with a single offset it is 1.0.
            double step = offsets.length > 1 ? offsets[1] - offsets[0] : 1.0;
            FwiModel model = new FwiModel(modelName);
            // With no offsets, the depth axis starts at 0 with no depths.
            model.setDepths(offsets.length > 0 ? offsets[0] : 0.0, step, offsets.length);
            TomographySolver solver = session.getSolver();
            add(model, source, session.shotTable(), true, solver);
            add(model, source, session.receiverTable(), false, solver);
            model.save();
            session.setFwi(model);
            ready = true;
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected void add(FwiModel model, RefractionModel source, Table_Abstract table, boolean shots,
            TomographySolver solver) throws Exception {
        // A missing table, or one without the station, x or y column, adds no nodes and raises no
        // error.
        if (table == null)
            return;
        String[] c = RefractionSession.STATION_COLUMNS;
        int st = table.column_indexOfColumn(c[0]), x = table.column_indexOfColumn(c[1]),
                y = table.column_indexOfColumn(c[2]);
        if (st < 0 || x < 0 || y < 0)
            return;
        for (int row = 0; row < table.row_count(); row++) {
            int station = table.getInt(row, st);
            // computeAt overwrites the model's shared velocity function, and it is read on the
            // next statement, so these two calls must stay together for each station.
            source.computeAt(table.getDouble(row, x), table.getDouble(row, y), method == Method.Linear, true, true,
                    false);
            // Looks in the shot or receiver delays according to the shots flag; a station without
            // an entry gets a delay of 0.
            TomographySolver.Entry delay = (shots ? solver.shotDelays : solver.receiverDelays).get(station);
            model.addNode(shots, station, table.getDouble(row, x), table.getDouble(row, y), source.velocity,
                    delay == null ? 0.0 : delay.delay);
        }
    }
}
