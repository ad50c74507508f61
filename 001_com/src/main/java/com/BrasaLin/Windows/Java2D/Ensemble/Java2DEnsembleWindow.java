/*
 * Lets the user pick a shot from the shot table, loads that shot's traces into one reused Ensemble
 * and shows it in a single-plot EnsembleGraphView. The previous and next buttons only move the
 * combo selection, and the combo's action event loads the shot. A TraceTableReloaded message
 * refills the combo with the combo listener detached, then shows the selected shot once.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Viewer of the project's shot gathers (the stack menu's ensemble item): a combo of the shots of the shot table,
 * buttons to step through them, and the selected shot's traces from the trace data in an
 * {@link EnsembleGraphView} whose display options come from an {@link EnsembleSettingsWidget}. The shot list is
 * read again when the project's trace data are reloaded.
 */
public class Java2DEnsembleWindow extends JPanel implements ApplicationFrame, ActionListener, Messenger.Listener {

    protected final JComboBox<Integer> shotCombo = new JComboBox<Integer>();
    protected final JButton previousButton = new JButton("<");
    protected final JButton nextButton = new JButton(">");
    protected final JLabel countLabel = new JLabel();
    protected final EnsembleGraphView view = new EnsembleGraphView(1);
    protected final EnsembleSettingsWidget settings = new EnsembleSettingsWidget(null);
    /**
     * One gather object is cleared and refilled for each shot, so the view and getEnsemble always
     * hold this same instance.
     */
    protected final Ensemble ensemble = new Ensemble();

    public Java2DEnsembleWindow() {
        super(new BorderLayout());
        try {
            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
            top.add(new JLabel("Shot"));
            top.add(previousButton);
            top.add(shotCombo);
            top.add(nextButton);
            top.add(countLabel);
            add(top, BorderLayout.NORTH);
            add(view, BorderLayout.CENTER);
            add(settings, BorderLayout.EAST);
            view.setSettingsWidget(settings);
            previousButton.addActionListener(this);
            nextButton.addActionListener(this);
            // The combo is filled before its listener is added, because adding the first item
            // selects it and fires an action event that would load a shot too early.
            fillShots();
            shotCombo.addActionListener(this);
            Messenger.singleton().addListener(this);
            // The first shot is loaded explicitly, since filling the combo raised no event.
            showSelectedShot();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** fills the combo with the station numbers of the shot table (empty without an open project) */
    protected void fillShots() throws Exception {
        shotCombo.removeAllItems();
        Table_Abstract shots = RefractionSession.getInstance().shotTable();
        if (shots == null)
            return;
        // The shot's station number is read from the first of the station columns.
        int column = shots.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
        for (int row = 0; row < shots.row_count(); row++)
            shotCombo.addItem(shots.getInt(row, column));
    }

    /** loads the traces of the selected shot (none while the project has no trace data) and shows them */
    public void showSelectedShot() {
        try {
            Integer shot = (Integer) shotCombo.getSelectedItem();
            // The old traces are cleared first, so a missing shot or missing trace data shows an
            // empty gather instead of the previous shot.
            ensemble.clearTraces(true);
            com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper data = RefractionSession.getInstance().getTraceData();
            if (shot != null && data != null && data.traceTable() != null)
                RefractionSession.getInstance().ensemble_Shot(ensemble, shot, true);
            countLabel.setText(ensemble.traceCount() + " traces");
            // Passing the same object again makes the view derive its shown copy afresh from the
            // new traces.
            view.setEnsemble(0, ensemble);
            view.autoScale();
            view.refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the gather shown */
    public Ensemble getEnsemble() {
        return ensemble;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // When the combo is empty, the index is -1: previous does nothing, and next fails its
            // bound check because 0 < 0 is false.
            int index = shotCombo.getSelectedIndex();
            // Changing the selected index fires the combo's action event, which reaches the last
            // branch and loads the shot.
            if (event.getSource() == previousButton && index > 0)
                shotCombo.setSelectedIndex(index - 1);
            else if (event.getSource() == nextButton && index + 1 < shotCombo.getItemCount())
                shotCombo.setSelectedIndex(index + 1);
            else if (event.getSource() == shotCombo)
                showSelectedShot();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
        try {
            if (message != Messenger.Message.TraceTableReloaded)
                return;
            // The listener is detached while refilling so that removing and adding items does not
            // trigger repeated loads.
            shotCombo.removeActionListener(this);
            fillShots();
            shotCombo.addActionListener(this);
            showSelectedShot();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getTitle() {
        return "Shot gathers";
    }

    @Override
    public String getSubtitle() {
        return "Traces of the project's shots";
    }

    @Override
    public String getDescription() {
        return "Shows the traces of each shot of the project, one shot at a time.";
    }

    @Override
    public boolean isClosable() {
        return true;
    }
}
