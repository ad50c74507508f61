/*
 * Builds a picking window whose traces come from a PickingWidget. selector() creates the widget
 * and subscribes to it. Each notification from that widget copies the widget's ensemble into the
 * inherited one, then ensembleLoaded() redraws it.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import javax.swing.JComponent;

/**
 * Picking by offset windows: the traces of the project divided into offset windows ({@link PickingWidget}); the
 * window chosen in its list is loaded and picked.
 */
public class ComponentAPanel extends PickingComponent implements GenericObjectListener.Listener {

    protected PickingWidget windows;

    public ComponentAPanel() {
        super();
    }

    @Override
    protected JComponent selector() {
        // Kept in a field because handleGenericObjectListener tells this widget's notifications
        // apart by comparing the sender with it.
        windows = new PickingWidget(true, false);
        windows.getListener().addListener(this);
        return windows;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object data) {
        try {
            if (source == windows) {
                // the widget loaded the traces of the chosen window into its ensemble
                windows.getEnsemble().copyToOtherEnsemble(ensemble);
                ensembleLoaded();
            }
        } catch (Exception e) {
            // Failures are only recorded, so the inherited ensemble can be left partly copied and
            // not redrawn.
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getTitle() {
        return "Picking by offset window";
    }
}
