/*
 * Holds a gather and a velocity parameter set, and each computeStack rebuilds two ensembles from
 * them: a copy of the gather trimmed to the absolute-offset range for the left plot, and one
 * stacked trace per parameter velocity for the right plot. Setters only store values, so a new
 * gather, range or parameter change shows only after the next computeStack. At the end of each
 * computation both views get the ensembles and the constructor's listener receives the stack
 * ensemble. refreshAxes and refreshPlots then fit and redraw the views.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Stack.StackParameters;
import com.BrasaLin.Stack.TraceStack;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraphView;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JSplitPane;

/**
 * The plots of the stack panel: on the left the gather (its traces within the distance range), on the right its
 * refraction velocity stack: one trace per velocity of the {@link StackParameters}, the mean of the gather's traces
 * in the offset range moved up along t = t0 + 1000 |x| / v ({@link TraceStack#stack}). An arrival of velocity v
 * stacks best on the trace of that velocity, at its intercept time. The listener given to the constructor hears
 * each new stack.
 */
public class ModelGrid extends JSplitPane {

    /** header entry of the stacked traces: table and column of the stacking velocity (m/s) */
    public static final String STACK_TABLE = "STACK";
    public static final String VELOCITY_COLUMN = "VELOCITY";

    /**
     * Only the constructor's listener is added here. computeStack broadcasts to it with this grid
     * as sender and the stack ensemble as data.
     */
    protected final GenericObjectListener listeners = new GenericObjectListener();
    /**
     * getStackParameters returns this instance itself, so callers edit it in place. computeStack
     * reads its velocity count, velocities and offset range on every call.
     */
    protected final StackParameters parameters = new StackParameters();
    protected final EnsembleGraphView gatherView = new EnsembleGraphView(1);
    protected final EnsembleGraphView stackView = new EnsembleGraphView(1);
    /**
     * Reused across calls and cleared at the start of each computeStack, so stacks never mix
     * traces of two gathers.
     */
    protected final TraceStack traceStack = new TraceStack();

    protected Ensemble ensemble;
    /**
     * Both ensembles are final and reused: they are cleared and refilled each time, and the same
     * instances are passed to the views and returned by getStackEnsemble.
     */
    protected final Ensemble shownGather = new Ensemble();
    protected final Ensemble stackEnsemble = new Ensemble();
    protected String selectedName;
    /**
     * Defaults cover absolute offsets from 0 to 25000, in the unit of the gather's offset header.
     */
    protected double minDistance = 0.0, maxDistance = 25000.0;

    public ModelGrid(GenericObjectListener.Listener listener) {
        super(JSplitPane.HORIZONTAL_SPLIT);
        listeners.addListener(listener);
        setLeftComponent(gatherView);
        setRightComponent(stackView);
        setResizeWeight(0.5);
    }

    /** the name of the stack whose locations the gathers come from */
    public void setSelectedName(String name) {
        selectedName = name;
        setToolTipText(name);
    }

    public String getSelectedName() {
        return selectedName;
    }

    /** display options of both plots come from the widget */
    public void setEnsembleSettings(EnsembleSettingsWidget widget) {
        gatherView.setSettingsWidget(widget);
        stackView.setSettingsWidget(widget);
    }

    public StackParameters getStackParameters() {
        return parameters;
    }

    /** the traces shown of the gather: offsets (absolute) from min to max */
    public void setDistanceRange(double min, double max) {
        // Orders the bounds, so swapped arguments still give a range: (500, 100) becomes 100..500.
        minDistance = Math.min(min, max);
        maxDistance = Math.max(min, max);
    }

    /** the gather to stack (null clears the plots) */
    public void setEnsemble(Ensemble ensemble) {
        this.ensemble = ensemble;
    }

    /** the stacked traces of the last {@link #computeStack()}, one a velocity */
    public Ensemble getStackEnsemble() {
        return stackEnsemble;
    }

    /**
     * Stacks the gather for every velocity of the parameters and shows the gather (within the distance range)
     * and the stacked traces. Without a gather both plots are emptied.
     */
    public void computeStack() {
        try {
            // Clearing before the null check means a null or empty gather leaves both plots empty
            // instead of showing the last result.
            shownGather.clearTraces(true);
            stackEnsemble.clearTraces(true);
            traceStack.clear();
            if (ensemble != null && ensemble.traceCount() > 0) {
                traceStack.add(ensemble, true);
                // A negative index means the gather has no offset header. The trimming loop is
                // then skipped and every trace is shown.
                int offsetEntry = ensemble.dictionary().getEntryIndex_ReturnInvalid(Tools_Ensemble.traceTableName,
                        Tools_Ensemble.offsetName);
                ensemble.copyToOtherEnsemble(shownGather);
                if (offsetEntry >= 0)
                    for (int k = shownGather.traceCount() - 1; k >= 0; k--) {
                        // The absolute value keeps traces on both sides of the source: an offset
                        // of -300 passes the range 100..500.
                        double x = Math.abs(shownGather.trace(k).header().getDouble(offsetEntry));
                        if (x < minDistance || x > maxDistance)
                            shownGather.removeTrace(k);
                    }
                // Each stacked trace stores its velocity in this column, so a consumer of the
                // stack ensemble can tell which velocity a trace belongs to.
                int velocityEntry = stackEnsemble.dictionary().addEntry(STACK_TABLE, VELOCITY_COLUMN, DataType.Double);
                // When the trace stack holds no traces, no stacked traces are made, but the empty
                // stack is still shown and broadcast.
                if (traceStack.size() > 0)
                    for (int i = 0; i < parameters.getTraceCount(); i++) {
                        double v = parameters.velocity(i);
                        // The stacking offset range comes from the parameters and not from the
                        // display distance range, which only trims the left plot.
                        float[] values = traceStack.stack(v, parameters.getMinOffset(), parameters.getMaxOffset());
                        EnsembleTrace trace = stackEnsemble.addTrace();
                        trace.data().insertArray(values, values.length);
                        // Sample interval and start time come from the trace stack, so the stacked
                        // traces are drawn on the stack's time axis.
                        trace.data().setSampleInterval(traceStack.getSampleInterval());
                        trace.data().setFirstSampleCoord(traceStack.getStartTime());
                        trace.header().putDouble(velocityEntry, v);
                    }
            }
            gatherView.setEnsemble(0, shownGather);
            stackView.setEnsemble(0, stackEnsemble);
            listeners.broadcast(this, stackEnsemble);
        } catch (Exception e) {
            // On an exception the ensembles may be partly filled, and this call neither updates
            // the views nor notifies the listener.
            ExceptionMonitor.add(e);
        }
    }

    /** fits both plots to their traces */
    public void refreshAxes() {
        gatherView.autoScale();
        stackView.autoScale();
    }

    /** draws both plots again */
    public void refreshPlots() {
        gatherView.refresh();
        stackView.refresh();
    }

    /** shows or hides the gather beside the stack */
    public void setShowTraces(boolean show) {
        // revalidate makes the split pane lay out again, so the stack plot takes the space of the
        // hidden gather.
        gatherView.setVisible(show);
        revalidate();
    }

    /** shows or hides the axes of both plots */
    public void setShowAxes(boolean show) {
        // Applied through the whole component tree, so MapPanels nested inside the views are
        // reached too.
        showAxes(this, show);
        repaint();
    }

    protected static void showAxes(Container container, boolean show) {
        // Recurses into containers that are not MapPanels. A MapPanel's own children are not
        // searched.
        for (Component c : container.getComponents()) {
            if (c instanceof MapPanel)
                ((MapPanel) c).setAxesVisible(show, show);
            else if (c instanceof Container)
                showAxes((Container) c, show);
        }
    }
}
