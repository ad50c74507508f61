/*
 * Shot-gather picking window. The first tab is the inherited station list, map and delay-time
 * panel from super.selector(). The second tab wraps an ImageExportWidget, whose collaborating
 * widgets are all created and assigned here before its listeners are registered. Gathers come from
 * the session's shot table and are loaded with ensemble_Shot, using the station number chosen in
 * the list.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.Table_Abstract;

/**
 * Picking on shot gathers: the gather of the shot chosen in the list; a second tab exports an image of every shot
 * gather ({@link ImageExportWidget}, with the pick plane and grouping it checks).
 */
public class ComponentBPanel extends StationGatherComponent {

    @Override
    protected com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum pickPlane() {
        return com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum.Shot;
    }

    @Override
    protected javax.swing.JComponent selector() {
        // Built first so the station list, map and delay-time panel become the first tab.
        javax.swing.JComponent stations = super.selector();
        ImageExportWidget export = new ImageExportWidget();
        export.xRange = new com.BrasaLin.Windows.Java2D.RangeInputWidget(null, null);
        export.yRange = new com.BrasaLin.Windows.Java2D.RangeInputWidget(null, null);
        export.worker = RefractionSession.getInstance().getSequenceWorker();
        export.settings = new PickingSettingsWidget(null);
        export.ensembleSettings = new com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget(null);
        export.traceTable = new TraceTableWidget();
        export.criteria = new PickCriteriaWidget(null);
        export.grouping = new GroupingWidget();
        export.pickPanel = new PickPanel();
        export.planeCombo = new PickPlaneComboBox(export);
        // Registration and the status update run only after every field of export above has been
        // assigned.
        export.registerListeners();
        export.updateStatus();
        com.SoldeBex.Windows.Shared.LinearLayoutWidget column =
                com.SoldeBex.Windows.Shared.LinearLayoutWidget.vert(3, null);
        // The combo and grouping sit above the export widget in one vertical column, which becomes
        // the second tab.
        column.addComponent(export.planeCombo, 0);
        column.addComponent(export.grouping, 0);
        column.addComponent(export, 10);
        javax.swing.JTabbedPane tabs = new javax.swing.JTabbedPane();
        tabs.addTab("Shots", stations);
        tabs.addTab("Image export", column);
        return tabs;
    }

    @Override
    protected Table_Abstract stationTable() {
        return RefractionSession.getInstance().shotTable();
    }

    @Override
    protected void loadGather(int station) throws Exception {
        // station is a station number taken from the list, not a row of the shot table.
        RefractionSession.getInstance().ensemble_Shot(ensemble, station, true);
    }

    @Override
    public String getTitle() {
        return "Picking on shot gathers";
    }
}
