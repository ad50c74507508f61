/*
 * Gives the picking map one way into the open statics project by passing each call on to the
 * single RefractionSession. The only state it keeps itself is an editable ProjectPolygon and the
 * project path it was made for. polygon() makes that polygon again whenever the session's project
 * path changes, so edits never carry over to another project. save() pushes the edits into the
 * session's polygon object and then writes that object to the project's polygon file.
 */
package com.BrasaLin.Refraction;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.VelocityModel;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.ProjectPolygon;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Math.Grid3D_Conversion;

/**
 * The statics project as the picking map sees it: the open project of the
 * {@link RefractionSession} with its database, station tables, traces, bins and its editable polygon.
 */
public class RefractionProject {

    /**
     * Made eagerly. Everything except the polygon cache is read from
     * RefractionSession.getInstance() on each call, so this object follows the session when
     * projects change.
     */
    private static final RefractionProject INSTANCE = new RefractionProject();

    /**
     * The edit copy of the session's polygon, and the project path it was made for; the two must
     * be set together in polygon().
     */
    protected ProjectPolygon polygon;
    protected String polygonProject;

    public static RefractionProject getInstance() {
        return INSTANCE;
    }

    protected RefractionSession session() {
        return RefractionSession.getInstance();
    }

    public DatabaseConnection database() {
        return session().getDatabase();
    }

    public Table_Abstract shotTable() {
        return session().shotTable();
    }

    public Table_Abstract receiverTable() {
        return session().receiverTable();
    }

    public ITraceTable_Wrapper traceData() {
        return session().getTraceData();
    }

    /** the editable polygon of the open project (its points those of the project polygon when first asked for) */
    public synchronized ProjectPolygon polygon() {
        String path = session().projectPath();
        // Objects.equals also matches two null paths. Opening project B after A therefore gives a
        // fresh copy, and closing a project (path null) makes one more copy, built from the
        // session's empty polygon.
        if (polygon == null || !java.util.Objects.equals(path, polygonProject)) {
            polygon = new ProjectPolygon(session().getPolygonPaintable());
            polygonProject = path;
        }
        return polygon;
    }

    /** makes the edited polygon the project polygon and writes it to the project's polygon file */
    public void save() {
        // polygon() comes first so the copy belongs to the current project; apply() then runs
        // before the write, so the file gets the edited points. Without an open project, the edits
        // are still applied but nothing is written.
        ProjectPolygon edited = polygon();
        edited.apply();
        String path = session().projectPath();
        PolygonPaintable target = session().getPolygonPaintable();
        if (path != null && target != null)
            target.save(path + RefractionSession.POLYGON_FILE);
    }

    public SparseCmpGatherManager sparseCmpGathers() {
        return session().getSparseCmpGatherManager();
    }

    /** a 2D line with CMP bins along it */
    public boolean hasBin2D() {
        // is3D() is checked first, so an areal project never makes the session build its 2D bin
        // model from the traces here.
        return !session().is3D() && session().getVelocityModel().binCount() > 0;
    }

    public VelocityModel bin2D() {
        return session().getVelocityModel();
    }

    /** an areal survey with its bin grid */
    public boolean hasBin3D() {
        return session().is3D();
    }

    public Grid3D_Conversion bin3D() {
        return session().getGrid3D();
    }

    /** completes the headers of an ensemble of project traces (source-receiver offsets, signed unless absolute) */
    public void loadEnsemble(Ensemble ensemble, boolean offsets, boolean absolute) throws Exception {
        session().prepareEnsemble(ensemble, offsets, absolute);
    }

    /** runs the session's processing on an ensemble of project traces */
    public void updateEnsemble(Ensemble ensemble) throws Exception {
        session().processEnsemble(ensemble);
    }

    /** the VNS tomography of the open project's stations (through its VNS velocity model); null without one */
    public com.BrasaLin.Refraction.Tomography.VNS.TomographyModel getModel() throws Exception {
        com.BrasaLin.Refraction.Tomography.VNS.RefractionModel model = session().currentModel();
        if (model == null)
            return null;
        // The station tables are passed with the column order of STATION_COLUMNS (station, x, y,
        // elevation), which fromModel reads the stations by.
        return com.BrasaLin.Refraction.Tomography.VNS.TomographyModel.fromModel(model, shotTable(), receiverTable(),
                RefractionSession.STATION_COLUMNS);
    }

    /** station number → row of the shot table */
    public com.SoldeBex.Map.HashMap_Integer getShotIndex() throws Exception {
        return session().getShotIndexMap();
    }

    /** station number → row of the receiver table */
    public com.SoldeBex.Map.HashMap_Integer getReceiverIndex() throws Exception {
        return session().getReceiverIndexMap();
    }
}
