/*
 * Base of the picking windows. It holds one Ensemble that subclasses fill in place, draws it
 * through PickedEnsemble on a MapPanel, and keeps each pick as a float in the trace header at the
 * entry EnsemblePicks.pickEntry gives for pickColumn(). The selector fills the ensemble, and
 * ensembleLoaded filters it and fits the view. Clicks or Auto pick then write header values, and
 * Save picks copies them to the trace table through each trace's traceTableRow. Until saved, picks
 * exist only in the ensemble headers.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Refraction.RefractionData;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BaseEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.InputEvent;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * A first-break picking window of the open project: an ensemble of its traces (which ones, the subclass's selector
 * on the left decides) drawn as wiggles, with its picks. A click in the plot puts the pick of the nearest trace at
 * the clicked time, a drag draws a line with its apparent velocity; "Auto pick" picks every trace (threshold picker
 * on the window of times); "Save picks" writes the picks to the pick column of the project's trace table.
 */
public abstract class PickingComponent extends JPanel implements ApplicationFrame, ActionListener {

    /**
     * The one ensemble instance shared with paintable, the subclasses and the map. It is final, so
     * everything fills or copies into it and never replaces it.
     */
    protected final Ensemble ensemble = new Ensemble();
    protected final PickedEnsemble paintable = new PickedEnsemble();
    protected final MapPanel plot = new MapPanel(true);
    protected final JButton autoButton = new JButton("Auto pick");
    protected final JButton saveButton = new JButton("Save picks");
    /**
     * A percentage. actionPerformed scales it by 0.01, so the default 50 reaches the picker as
     * 0.5.
     */
    protected final JTextField thresholdField = new JTextField("50", 4);
    protected final JTextField startField = new JTextField("0", 5);
    /**
     * Start and end of the auto-pick window in milliseconds, passed to the picker as typed.
     */
    protected final JTextField endField = new JTextField("2000", 5);
    protected final JLabel statusLabel = new JLabel();
    /** the trace last clicked */
    protected final TraceSelectorWidget traceSelector = new TraceSelectorWidget();
    /** shows the ensemble again when the trace range changes (held here: listeners are kept weakly) */
    protected final com.SoldeBex.Shared.GenericObjectListener.Listener rangeChanged =
            (source, data) -> ensembleLoaded();
    /** shows only the traces whose header value of a chosen column lies in a range */
    protected final com.BrasaLin.Windows.Ensemble.TraceRangeWidget traceRange =
            new com.BrasaLin.Windows.Ensemble.TraceRangeWidget("Trace range", 0, new com.SoldeBex.Data.ParameterTree(),
                    rangeChanged, "range_table", "range_column", null, null, "range_integer", "range_low",
                    "range_high", "range_on");

    /** the traces as drawn, and where a click lands */
    protected class PickedEnsemble extends EnsemblePaintable {

        /** index in the ensemble of the shown trace nearest to x, -1 without traces */
        public int traceAt(double x) {
            // The layout is refreshed before positions and shown are read.
            layout();
            int best = -1;
            double distance = Double.MAX_VALUE;
            // Nearest shown trace by horizontal distance in map units; ties keep the lower index.
            // Example: positions 10, 20, 30 and x = 24 give index 1.
            for (int i = 0; i < positions.length; i++)
                if (Math.abs(positions[i] - x) < distance) {
                    distance = Math.abs(positions[i] - x);
                    best = i;
                }
            if (best < 0)
                return -1;
            // shown holds only the traces drawn after filtering. The winner is mapped back to its
            // index in the full ensemble by identity, which is what setPick and traceSelector
            // need.
            for (int k = 0; k < ensemble.traceCount(); k++)
                if (ensemble.trace(k) == shown.get(best))
                    return k;
            return -1;
        }

        @Override
        public int getPassCount(int layer) {
            return 1;
        }

        @Override
        public void paint(DrawContext context, int layer) {
            super.paint(context, layer);
            try {
                // Without traces or a pick entry nothing is marked, but the wiggles drawn by
                // super.paint remain.
                int entry = pickEntryIndex();
                if (entry < 0)
                    return;
                Graphics2D g = context.graphics;
                g.setColor(Color.red);
                g.setStroke(new BasicStroke(2f));
                for (int i = 0; i < shown.size(); i++) {
                    float pick = shown.get(i).header().getFloat(entry);
                    // Traces without a valid pick value get no mark.
                    if (!EnsemblePicks.isPick(pick))
                        continue;
                    int x = context.transform.toPixelX(positions[i]);
                    int y = context.transform.toPixelY(pick);
                    // Each pick is a 10-pixel horizontal tick centred on the trace at the pick
                    // time.
                    g.drawLine(x - 5, y, x + 5, y);
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
    }

    /** puts the pick of the trace under a click */
    protected class PickHandler extends BaseEventHandler {
        @Override
        public void handleEvent(InputEvent event) {
            // Only clicks set picks. Other events are left to DragVelocityTracker, which is
            // registered after this handler.
            if (event.type != EventType.MouseClicked)
                return;
            // The click's logical x chooses the trace, and its logical y is stored directly as the
            // pick time.
            int trace = paintable.traceAt(event.logicalX);
            if (trace >= 0) {
                traceSelector.setTrace(ensemble.trace(trace));
                setPick(trace, (float) event.logicalY);
                // setPick redraws the canvas as well, so this flag only reports that the handler
                // changed something.
                needsRepaint = true;
            }
        }

        @Override
        public void draw(DrawContext context) {
        }

        @Override
        public void reset() {
        }
    }

    protected PickingComponent() {
        super(new BorderLayout());
        try {
            JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
            tools.add(new JLabel("Threshold (%)"));
            tools.add(thresholdField);
            tools.add(new JLabel("Window (ms)"));
            tools.add(startField);
            tools.add(endField);
            tools.add(autoButton);
            tools.add(saveButton);
            tools.add(statusLabel);
            autoButton.addActionListener(this);
            saveButton.addActionListener(this);
            paintable.setEnsemble(ensemble);
            plot.getCanvas().getViewTransform().setMode(com.BrasaLin.Windows.Java2D.ViewTransform.Mode.Inverted);
            plot.getCanvas().addLayer(paintable, 0);
            plot.getCanvas().addHandler(new PickHandler());
            plot.getCanvas().addHandler(new com.BrasaLin.Windows.Java2D.UserEventHandler.DragVelocityTracker());
            JPanel right = new JPanel(new BorderLayout());
            right.add(tools, BorderLayout.NORTH);
            right.add(plot, BorderLayout.CENTER);
            LinearLayoutWidget side = LinearLayoutWidget.vert(0, null);
            side.addComponent(traceSelector, 10);
            side.addComponent(traceRange, 0);
            right.add(side, BorderLayout.EAST);
            // selector() runs inside this constructor, before subclass field initializers.
            // Subclass fields it assigns must have no initializer of their own, or Java would
            // reset them once this constructor returns.
            add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, selector(), right), BorderLayout.CENTER);
        } catch (Exception e) {
            // An exception here can leave the window with only part of its controls.
            ExceptionMonitor.add(e);
        }
    }

    /** the widget that chooses the traces (it calls {@link #ensembleLoaded()} after filling the ensemble) */
    protected abstract javax.swing.JComponent selector();

    /** the trace-table column the picks are read from and saved to */
    public String pickColumn() {
        return RefractionSession.getDelayTimeSettings().getPickColumn();
    }

    public Ensemble getEnsemble() {
        return ensemble;
    }

    protected int pickEntryIndex() throws Exception {
        // With no traces -1 is returned without asking EnsemblePicks, so an empty window never
        // needs a pick entry.
        return ensemble.traceCount() == 0 ? -1 : EnsemblePicks.pickEntry(ensemble, pickColumn());
    }

    /** to be called after the ensemble was filled: shows it */
    public void ensembleLoaded() {
        try {
            pickEntryIndex();
            // The range filter runs before the paintable takes the ensemble and the drawing bounds
            // are computed.
            traceRange.applyFilter(ensemble);
            paintable.setEnsemble(ensemble);
            Range_Double x = new Range_Double(), y = new Range_Double();
            paintable.prepare(null);
            paintable.expandBounds(x, y, 0);
            // The view is fitted only when there are traces, so an empty gather keeps the previous
            // view instead of fitting empty ranges.
            if (ensemble.traceCount() > 0)
                plot.getCanvas().getViewTransform().fit(x, y);
            plot.getCanvas().redraw();
            statusLabel.setText(ensemble.traceCount() + " traces");
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the pick of one trace of the ensemble (a manual pick) */
    public void setPick(int trace, float time) {
        try {
            int entry = pickEntryIndex();
            // A missing pick entry or an out-of-range trace index is ignored without a message.
            if (entry < 0 || trace < 0 || trace >= ensemble.traceCount())
                return;
            ensemble.trace(trace).header().putFloat(entry, time);
            plot.getCanvas().redraw();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** picks every trace of the ensemble with the threshold picker in the window; the number of traces picked */
    public int autoPick(float threshold, float start, float end) {
        int picked = 0;
        try {
            int entry = pickEntryIndex();
            if (entry < 0)
                return 0;
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                // Traces without data get NO_PICK, which overwrites any earlier pick and is not
                // counted.
                float pick = trace.hasData()
                        ? EnsemblePicks.pickTrace(trace.data(), RefractionData.Onset, threshold, start, end)
                        : EnsemblePicks.NO_PICK;
                // Every trace's header is written, so a trace the picker cannot pick loses its
                // previous value too.
                trace.header().putFloat(entry, pick);
                if (EnsemblePicks.isPick(pick))
                    picked++;
            }
            plot.getCanvas().redraw();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return picked;
    }

    /** writes the picks of the ensemble to the trace table (the rows its traces came from); the number written */
    public int savePicks() {
        int written = 0;
        try {
            int entry = pickEntryIndex();
            if (entry < 0)
                return 0;
            ITraceTable table = RefractionSession.getInstance().getTraceData().traceTable();
            // Picks are written into the Float column index returned for pickColumn().
            int column = table.column_append(pickColumn(), DataType.Float);
            for (int k = 0; k < ensemble.traceCount(); k++) {
                EnsembleTrace trace = ensemble.trace(k);
                // Traces that carry no valid row of this table are skipped and are not counted.
                if (trace.traceTableRow < 0 || trace.traceTableRow >= table.rowCount())
                    continue;
                table.putFloat(trace.traceTableRow, column, trace.header().getFloat(entry));
                written++;
            }
            // The section is saved once after all rows. Only then is the moveout trend cleared and
            // PicksChanged broadcast, so listeners see saved picks.
            table.saveCurrentSection();
            RefractionSession.getInstance().clearMoveoutTrend();
            Messenger.broadcast(Messenger.Message.PicksChanged, this, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return written;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == autoButton) {
                // A field that does not parse throws before autoPick runs. The exception's message
                // then replaces the status text.
                float threshold = 0.01f * Float.parseFloat(thresholdField.getText().trim());
                float start = Float.parseFloat(startField.getText().trim());
                float end = Float.parseFloat(endField.getText().trim());
                statusLabel.setText(autoPick(threshold, start, end) + " traces picked");
            }
            if (event.getSource() == saveButton)
                statusLabel.setText(savePicks() + " picks saved");
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            statusLabel.setText(e.getMessage());
        }
    }

    @Override
    public String getSubtitle() {
        return "First-break picking";
    }

    @Override
    public String getDescription() {
        return "Picks first breaks on the traces of the project and saves them to its trace table";
    }

    @Override
    public boolean isClosable() {
        return true;
    }
}
