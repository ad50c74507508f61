package com.BrasaLin.Windows.Refraction.Picking;

import com.BrasaLin.Refraction.RefractionSession;
import com.SoldeBex.Data.Table_Abstract;

/** Picking on shot gathers: the gather of the shot chosen in the list. */
public class ComponentBPanel extends StationGatherComponent {

    @Override
    protected com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum pickPlane() {
        return com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum.Shot;
    }

    @Override
    protected Table_Abstract stationTable() {
        return RefractionSession.getInstance().shotTable();
    }

    @Override
    protected void loadGather(int station) throws Exception {
        RefractionSession.getInstance().ensemble_Shot(ensemble, station, true);
    }

    @Override
    public String getTitle() {
        return "Picking on shot gathers";
    }
}
