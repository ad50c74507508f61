/*
 * Shows one station's trace gather as wiggles. A change of the spinner calls refresh, which loads
 * the station's traces from the line, has the session prepare and correct them, and runs them
 * through the optional processing sequence. The result is kept in gather and, when a context
 * exists, in context.ensemble, so other views of the pane can use the same processed gather. Every
 * refresh resets the spinner's maximum from the line's station count and clamps the shown station
 * to it.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One gather of the semblance profile as the semblance sees it: the traces of a station of the line (chosen with
 * the spinner), prepared and corrected by the session and run through the pane's processing sequence, the way
 * ProfileSemblanceAction feeds them to the semblance. The processed gather is kept in the pane's context.
 */
public class ModelKind extends SemblanceView implements ChangeListener {

    protected final SemblanceSplitPane.Context context;
    protected final EnsembleWorker_Sequence worker;
    /**
     * Starts with the range 0..0; refresh widens the maximum to the last station once a line is
     * set.
     */
    protected final SpinnerNumberModel stationModel = new SpinnerNumberModel(0, 0, 0, 1);
    protected final EnsemblePaintable wiggles = new EnsemblePaintable();
    protected Ensemble gather;

    /**
     * @param context the pane's shared state (receives the processed gather)
     * @param owner   not used by the gather view (the pane passes none)
     * @param worker  the pane's processing sequence; null shows the gather unprocessed
     */
    public ModelKind(SemblanceSplitPane.Context context, Object owner, EnsembleWorker_Sequence worker) {
        this.context = context;
        this.worker = worker;
        JPanel top = new JPanel();
        top.add(new JLabel("Station"));
        top.add(new JSpinner(stationModel));
        add(top, BorderLayout.NORTH);
        stationModel.addChangeListener(this);
    }

    /**
     * Setting a different value fires stateChanged, which refreshes the view; setting the current
     * value fires no event and loads nothing.
     */
    public void setStation(int station) {
        stationModel.setValue(Integer.valueOf(station));
    }

    public int getStation() {
        return stationModel.getNumber().intValue();
    }

    /** the processed gather shown, null when none */
    public Ensemble getGather() {
        return gather;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // A loading failure is reported to ExceptionMonitor; gather is then left null by refresh
        // and the canvas keeps its previous content.
        try {
            refresh();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /** the station's traces, prepared, corrected and processed */
    public static Ensemble loadGather(SeismicLine line, int station, EnsembleWorker_Sequence worker) throws Exception {
        Ensemble ensemble = new Ensemble();
        line.loadTrace(station, ensemble);
        RefractionSession session = RefractionSession.getInstance();
        // Order matters: the traces are prepared, then corrected, and only then handed to the
        // processing sequence.
        session.prepareEnsemble(ensemble, true, true);
        session.applyCorrections(ensemble);
        // The worker is given ensemble.clone() rather than the loaded ensemble; with no worker,
        // the corrected ensemble is returned as it is.
        return worker == null ? ensemble : worker.work(ensemble.clone());
    }

    @Override
    protected void refresh() throws Exception {
        gather = null;
        int stations = line == null ? 0 : line.getStationCount();
        // Math.max keeps the maximum at 0 when there is no line, so the minimum 0 never exceeds
        // the maximum.
        stationModel.setMaximum(Integer.valueOf(Math.max(0, stations - 1)));
        if (stations == 0) {
            showGather("No line");
            return;
        }
        // Clamped because setMaximum does not change the spinner's value; for example, a value of
        // 40 on a 30-station line loads station 29.
        int station = Math.min(getStation(), stations - 1);
        gather = loadGather(line, station, worker);
        // context.ensemble is replaced on every successful load, so it always holds the gather
        // shown last.
        if (context != null)
            context.ensemble = gather;
        showGather("Station " + station + ": " + (gather == null ? 0 : gather.traceCount()) + " traces");
    }

    /**
     * Same canvas steps as SemblanceView.show, but with the wiggle layer in place of an image:
     * clear, add the layer, inverted mode, reset the view, status, redraw.
     */
    protected void showGather(String status) {
        PlotCanvas canvas = plotPanel.getCanvas();
        canvas.clearLayers();
        if (gather != null) {
            wiggles.setEnsemble(gather);
            canvas.addLayer(wiggles, 0);
        }
        canvas.getViewTransform().setMode(ViewTransform.Mode.Inverted);
        canvas.resetView();
        plotPanel.setStatus(status);
        canvas.redraw();
    }
}
