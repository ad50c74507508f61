/*
 * Writes one SEG-Y file per shot of the open refraction session, reading shot stations and
 * coordinates from the session's shot table. For each row it loads that shot's ensemble from the
 * session. It skips shots that lie outside the polygon when filtering is on, and shots whose load
 * returns 0. It writes the ensemble using the sample count and interval of the first trace.
 * Progress counts shot table rows, and any exception ends the run as failed.
 */
package com.BrasaLin.Action.Export;

import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.io.File;

/**
 * Exports the shot gathers of the open project as SEG-Y files into a folder, one file per shot
 * ({@code shot_<station>.sgy}); with {@link #useFilter} only the shots inside the polygon {@link #filter}.
 */
public class EnsembleExportAction extends BaseAction {

    /** the folder the files go to */
    public String targetPath;
    public boolean useFilter = false;
    public PolygonPaintable filter = null;

    /** files written in the last run */
    public int filesWritten;

    public EnsembleExportAction() {
        modified = false;
        actionName = "Export shot gathers";
        complete = false;
        bufferSize = 512;
    }

    /** the file a shot goes to */
    public static File fileOf(String folder, int shot) {
        return new File(folder, "shot_" + shot + ".sgy");
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            Table_Abstract shots = session.shotTable();
            int stationColumn = shots.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
            int xColumn = shots.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
            int yColumn = shots.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
            // Only the station column is required; the x and y columns are needed only for
            // filtering.
            if (targetPath == null || stationColumn < 0) {
                failureReason = "No target folder or no shot stations";
                failed = true;
                return false;
            }
            // Creates the target folder together with any missing parent folders.
            new File(targetPath).mkdirs();
            // Filtering falls back to all shots when the polygon is missing or invalid or the
            // table lacks x or y. E.g. useFilter is true but there is no y column: every shot is
            // exported.
            boolean filtered = useFilter && filter != null && filter.isValid() && xColumn >= 0 && yColumn >= 0;
            Ensemble ensemble = new Ensemble();
            filesWritten = 0;
            int count = shots.row_count();
            for (int row = 0; row < count; row++) {
                if (progressMonitor != null)
                    progressMonitor.setPercentDone(100.0 * row / Math.max(1, count));
                if (filtered && !filter.containsPoint(shots.getDouble(row, xColumn), shots.getDouble(row, yColumn)))
                    continue;
                int shot = shots.getInt(row, stationColumn);
                // A shot for which ensemble_Shot returns 0 gets no file.
                if (session.ensemble_Shot(ensemble, shot, true) == 0)
                    continue;
                // A new exporter is made for each shot, each bound to its own file name.
                Segy_Exporter exporter = new Segy_Exporter();
                exporter.fileName = fileOf(targetPath, shot).getPath();
                // The sample count and interval are taken from the first trace and used for the
                // whole file.
                exporter.sampleCount = ensemble.trace(0).data().length();
                exporter.sampleInterval = ensemble.trace(0).data().getSampleInterval();
                exporter.prepareFile();
                exporter.appendEnsemble(ensemble);
                filesWritten++;
            }
            // Counts only files written; filtered shots and shots with a zero load are not
            // included.
            finishMessage = filesWritten + " shot gathers written to " + targetPath;
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            failureReason = e.getMessage();
            failed = true;
            return false;
        }
    }
}
