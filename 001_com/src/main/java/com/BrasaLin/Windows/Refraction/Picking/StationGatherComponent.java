/*
 * Adds a station list, a PickingPanel map and a DelayTimePickWidget to the picking window, and
 * routes every way of choosing traces into the shared ensemble. List selections and Messenger shot
 * or receiver messages end in selectStation, which calls the subclass's loadGather and then
 * ensembleLoaded. Map selections of rows, shot pairs, bins or whole ensembles also end in
 * ensembleLoaded. Here ensembleLoaded also runs the delay-time analysis and passes the ensemble to
 * the widget. Placing a flag writes the station's new coordinates to the station table and, when
 * present, to the database table.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.BrasaLin.Refraction.DelayTime.DelayTimeAnalyzer;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimePickWidget;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A picking window on the gathers of the project's stations: the list on the left holds the stations of the shot
 * (or receiver) table; the gather of the chosen station is loaded and picked. A shot or receiver selected elsewhere
 * (a {@link Messenger} selection of the window's pick plane) is chosen in the list. Under the map, the
 * {@link DelayTimePickWidget} shows the delay-time geometry analysis of the loaded gather.
 */
public abstract class StationGatherComponent extends PickingComponent
        implements ListSelectionListener, PickingPanel.PickListener, Messenger.Listener, GenericObjectListener.Listener {

    /**
     * These fields have no initializers because selector() assigns them during the superclass
     * constructor; an initializer would reset them afterwards.
     */
    protected DefaultListModel<Integer> stations;
    protected JList<Integer> stationList;
    protected JButton reloadButton;
    protected PickingPanel map;
    protected DelayTimePickWidget delayTimeWidget;

    /** the plane of the map: the stations of {@link #stationTable()} */
    protected abstract com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum pickPlane();

    /** the shot or the receiver table */
    protected abstract Table_Abstract stationTable();

    /** fills the ensemble with the gather of the station */
    protected abstract void loadGather(int station) throws Exception;

    @Override
    protected JComponent selector() {
        stations = new DefaultListModel<>();
        stationList = new JList<>(stations);
        stationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stationList.addListSelectionListener(this);
        reloadButton = new JButton("Reload stations");
        reloadButton.addActionListener(e -> reloadStations());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(reloadButton, BorderLayout.NORTH);
        panel.add(new JScrollPane(stationList), BorderLayout.CENTER);
        // The list is filled before the map exists, with its selection listener already attached.
        // Adding elements selects nothing, so no gather loads yet.
        reloadStations();
        map = new PickingPanel(this);
        map.setPickPlane(pickPlane());
        // Registers for every Messenger message; handleMessenger keeps only the selections of this
        // window's plane.
        Messenger.singleton().addListener(this);
        delayTimeWidget = new DelayTimePickWidget();
        delayTimeWidget.setPickPlane(pickPlane());
        // The widget's notifications come back through handleGenericObjectListener and reload the
        // selected gather.
        delayTimeWidget.getBroadcaster().addListener(this);
        JPanel gather = new JPanel(new BorderLayout());
        gather.add(map, BorderLayout.CENTER);
        gather.add(delayTimeWidget, BorderLayout.SOUTH);
        return new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, panel, gather);
    }

    /** reads the stations of the table again */
    public void reloadStations() {
        try {
            stations.clear();
            Table_Abstract table = stationTable();
            // A missing table or station column leaves the list empty. Otherwise stations are
            // listed in row order, duplicates included.
            if (table == null || !table.column_exists(RefractionSession.STATION_COLUMNS[0]))
                return;
            int column = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
            for (int row = 0; row < table.row_count(); row++)
                stations.addElement(table.getInt(row, column));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** loads and shows the gather of the station */
    public void selectStation(int station) {
        try {
            // The subclass fills the shared ensemble in place. ensembleLoaded then draws it and
            // runs the delay-time analysis before the map receives it.
            loadGather(station);
            ensembleLoaded();
            // map and delayTimeWidget stay null until selector() has built them, so these null
            // checks cover calls made earlier.
            if (map != null) {
                map.setEnsemble(ensemble);
                map.setMarkPosition(station, -9999);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** shows the gather, and in the delay-time widget its delay-time geometry analysis (nothing written) */
    @Override
    public void ensembleLoaded() {
        super.ensembleLoaded();
        try {
            // Runs after the base drawing and uses the same pick column the window draws and
            // saves.
            DelayTimeAnalyzer.getInstance().calculateDelayTime(false, ensemble, pickColumn());
            if (delayTimeWidget != null)
                delayTimeWidget.setEnsemble(ensemble);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the delay-time widget removed outliers from the picks (or changed its plane): the gather is loaded again */
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        // Acts only on the widget's own notifications and only while a station is chosen. The
        // gather is then loaded again from the subclass's source, not just redrawn.
        if (sender == delayTimeWidget && stationList.getSelectedValue() != null)
            selectStation(stationList.getSelectedValue());
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Intermediate events during a drag through the list are skipped, so only the final
        // station is loaded.
        if (event.getValueIsAdjusting() || stationList.getSelectedValue() == null)
            return;
        selectStation(stationList.getSelectedValue());
    }

    /** a shot (receiver) selected elsewhere: a shot (receiver) window chooses its row of the station table */
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
        // data is a table row index, as PickSelectionDialog.select sends it. It is turned into a
        // station number and then into a list index.
        boolean shot = message == Messenger.Message.ShotSelected, receiver = message == Messenger.Message.ReceiverSelected;
        if (!(data instanceof Integer) || !(shot && pickPlane() == PickPlaneEnum.Shot
                || receiver && pickPlane() == PickPlaneEnum.Receiver))
            return;
        try {
            // indexOf finds the first list entry with that station. A row without a station, or an
            // unlisted station, gives -1 and changes nothing. Setting the index fires
            // valueChanged, which loads the gather.
            int index = stations.indexOf(stationOfRow(stationTable(), (Integer) data));
            if (index >= 0) {
                stationList.setSelectedIndex(index);
                stationList.ensureIndexIsVisible(index);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** the station of a row of a station table, -9999 when there is none */
    protected static int stationOfRow(Table_Abstract table, int row) throws Exception {
        if (table == null || row < 0 || row >= table.row_count()
                || !table.column_exists(RefractionSession.STATION_COLUMNS[0]))
            return -9999;
        // The station column index is looked up on each call, so this works with any table that
        // has the station column.
        return table.getInt(row, table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]));
    }

    /** loads the gather of the station in the given row of a station table */
    protected void selectRow(Table_Abstract table, int row) {
        try {
            int station = stationOfRow(table, row);
            // Rows that yield the -9999 sentinel are ignored.
            if (station != -9999)
                selectStation(station);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /** shows an ensemble made elsewhere (the traces of a bin, a CMP gather) for picking */
    protected void showEnsemble(int traces) {
        // Unlike selectStation, this leaves the list selection and the map mark as they were.
        statusLabel.setText(traces + " traces");
        ensembleLoaded();
        if (map != null)
            map.setEnsemble(ensemble);
    }

    // the map's selections ------------------------------------------------------------------------------------

    @Override
    public void shotSelected(int row) {
        selectRow(RefractionSession.getInstance().shotTable(), row);
    }

    @Override
    public void receiverSelected(int row) {
        selectRow(RefractionSession.getInstance().receiverTable(), row);
    }

    @Override
    public void shotPairSelected(int row, int secondRow) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            // Both rows must give stations before the ensemble is touched.
            int first = stationOfRow(session.shotTable(), row), second = stationOfRow(session.shotTable(), secondRow);
            if (first == -9999 || second == -9999)
                return;
            // The first shot is loaded with true and the second with false into the same ensemble.
            // The status shows the count that the second call returns.
            session.ensemble_Shot(ensemble, first, true);
            showEnsemble(session.ensemble_Shot(ensemble, second, false));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void bin2DSelected(int bin) {
        try {
            showEnsemble(RefractionSession.getInstance().ensemble_Bin2D(ensemble, bin, 0, true));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void bin3DSelected(int line, int station) {
        try {
            showEnsemble(RefractionSession.getInstance().ensemble_Bin3D(ensemble, line, station, 0, true));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void ensembleSelected(com.SoldeBex.Ensemble.Ensemble selected) {
        if (selected == null)
            return;
        // The window keeps its own ensemble instance, and the selection's traces are copied into
        // it.
        selected.copyToOtherEnsemble(ensemble);
        showEnsemble(ensemble.traceCount());
    }

    @Override
    public void shotFlagMoved(double x, double y) {
        // Moving a flag only updates the status text; nothing is written until the flag is placed.
        statusLabel.setText(String.format("shot at %.1f, %.1f", x, y));
    }

    @Override
    public void receiverFlagMoved(double x, double y) {
        statusLabel.setText(String.format("receiver at %.1f, %.1f", x, y));
    }

    @Override
    public void shotFlagPlaced(double x, double y) {
        moveStation(RefractionSession.getInstance().shotTable(), x, y);
    }

    @Override
    public void receiverFlagPlaced(double x, double y) {
        moveStation(RefractionSession.getInstance().receiverTable(), x, y);
    }

    /** moves the station chosen in the list to the position where its flag was placed, in the table and database */
    protected void moveStation(Table_Abstract table, double x, double y) {
        try {
            Integer station = stationList.getSelectedValue();
            // Needs a chosen station and both coordinate columns.
            if (station == null || table == null || !table.column_exists(RefractionSession.STATION_COLUMNS[1])
                    || !table.column_exists(RefractionSession.STATION_COLUMNS[2]))
                return;
            int stationColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[0]);
            int xColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[1]);
            int yColumn = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[2]);
            // Every row with the chosen station number is moved, so duplicated stations move
            // together.
            for (int row = 0; row < table.row_count(); row++)
                if (table.getInt(row, stationColumn) == station) {
                    table.putDouble(row, xColumn, x);
                    table.putDouble(row, yColumn, y);
                }
            com.BrasaLin.JDBC.DatabaseConnection database = RefractionSession.getInstance().getDatabase();
            // Written to the database only when the table has a name and the database has a table
            // of that name. Otherwise only the in-memory table changes. Each coordinate column is
            // updated by its own call.
            if (database != null && table.name() != null && database.hasTable(table.name())) {
                database.updateTable(table, RefractionSession.STATION_COLUMNS[1]);
                database.updateTable(table, RefractionSession.STATION_COLUMNS[2]);
            }
            statusLabel.setText("station " + station + " moved");
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
