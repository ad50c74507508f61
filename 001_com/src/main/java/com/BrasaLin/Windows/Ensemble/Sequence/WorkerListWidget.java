/*
 * Wraps a sequence list panel with a vertical scroll bar and keeps the two in step both ways. Each
 * repaint of the panel sets the bar from the panel's heights and offset, and moving the bar writes
 * its value back into the panel's scroll offset and repaints. A flag set while the bar is being
 * updated stops that update from being taken as a user move, so the two never feed each other in a
 * loop.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * The list of a sequence's workers in the sequence editor: the painted rows of a {@link SequenceListPanel} with a
 * scroll bar that follows the panel's own scrolling.
 */
public class WorkerListWidget extends JPanel implements SequenceListPanel.RepaintListener, AdjustmentListener {

    protected final SequenceListPanel listPanel;
    protected final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
    /**
     * True only inside onRepaint, while the bar's values are being set from the panel.
     */
    private boolean updating;

    public WorkerListWidget(EnsembleWorker_Sequence sequence) {
        super(new BorderLayout());
        listPanel = new SequenceListPanel(sequence);
        listPanel.addRepaintListener(this);
        scrollBar.addAdjustmentListener(this);
        add(listPanel, BorderLayout.CENTER);
        add(scrollBar, BorderLayout.EAST);
        setPreferredSize(new Dimension(250, 160));
    }

    public SequenceListPanel getListPanel() {
        return listPanel;
    }

    /** Paints the rows again (after the sequence or its workers changed). */
    public void refresh() {
        listPanel.repaint();
    }

    /** The panel painted its rows: the scroll bar takes over their extent and the scroll position. */
    @Override
    public void onRepaint(SequenceListPanel panel) {
        try {
            updating = true;
            // Example: view 100, content 400 and offset 50 give value 50, extent 100, range 0 to
            // 400, bar enabled; content 80 gives range 0 to 100, bar disabled; a view height of 0
            // still gives extent 1.
            int extent = Math.max(1, panel.viewHeight);
            int maximum = Math.max(extent, panel.contentHeight);
            scrollBar.setValues(Math.max(0, panel.scrollOffset), extent, 0, maximum);
            scrollBar.setEnabled(panel.contentHeight > panel.viewHeight);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        } finally {
            // Cleared in finally so a failure while setting the bar can't leave later user
            // scrolling ignored.
            updating = false;
        }
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent event) {
        // Skips the event the bar fires from setValues inside onRepaint; without this, the repaint
        // would set the offset and start another repaint.
        if (updating) return;
        listPanel.scrollOffset = event.getValue();
        listPanel.repaint();
    }
}
