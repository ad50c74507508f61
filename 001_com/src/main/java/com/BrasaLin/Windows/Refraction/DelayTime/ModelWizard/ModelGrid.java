/*
 * Holds the ordered anchors of a delay-time model and reads station counts, positions and surface
 * elevation from the open RefractionSession's shot and receiver tables. Every change to the anchor
 * list, the selected station or a visibility flag goes through notifyListeners. It first tells
 * Swing list listeners that the contents changed, then passes a message string to the
 * DelayModelListeners. As a DelayModelListener itself, onChange re-sends whatever it receives with
 * this model as source, and removeCollection detaches the model from a removed anchor.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;

/**
 * The layers (anchors) of a delay-time model, top down, over the shot and receiver stations of the open project,
 * with the listeners that are told when a layer changes. {@link DelayModel} adds the model's name and its storage.
 * <p>
 * The static String[] getters are the predicates of the guard sites in this package: the normal
 * path needs null.
 */
public abstract class ModelGrid implements DelayModelListener, javax.swing.ListModel<DelayAnchor> {

	/** message sent to the listeners when a layer was added or removed */
	public static final String LAYERS_CHANGED = "layers";
	/** message sent to the listeners when the selected station or a flag changed */
	public static final String SELECTION_CHANGED = "selection";

	protected final ArrayList<DelayAnchor> anchors = new ArrayList<DelayAnchor>();
	protected final ArrayList<DelayModelListener> listeners = new ArrayList<DelayModelListener>();
	protected final ArrayList<String> extraNames = new ArrayList<String>();
	protected final CellPosition position = new CellPosition();
	protected final ArrayList<javax.swing.event.ListDataListener> listDataListeners = new ArrayList<javax.swing.event.ListDataListener>();

	/** predicate of the guard sites: null */
	public static String[] getLabels() {
		return null;
	}

	/** predicate of the guard sites: null */
	public static String[] getRows() {
		return null;
	}

	/** predicate of the guard sites: null */
	public static String[] getState() {
		return null;
	}

	/** predicate of the guard sites: null */
	public static String[] getStrings() {
		return null;
	}

	/** the column of the station tables that holds the values of one kind of one layer of the model */
	public abstract String getColumnName(int anchorIndex, NodeType type);

	/** the shot table of the open project */
	public Table_Abstract getShotTable() {
		// The tables are fetched from the session on every call, so counts and values follow
		// whichever project is open at that moment.
		return RefractionSession.getInstance().shotTable();
	}

	/** the receiver table of the open project */
	public Table_Abstract getReceiverTable() {
		return RefractionSession.getInstance().receiverTable();
	}

	/** the number of shot stations (0 while no project is open) */
	public int getShotCount() {
		Table_Abstract table = getShotTable();
		return table == null ? 0 : table.row_count();
	}

	/** the number of receiver stations (0 while no project is open) */
	public int getReceiverCount() {
		Table_Abstract table = getReceiverTable();
		return table == null ? 0 : table.row_count();
	}

	public int getAnchorCount() {
		return anchors.size();
	}

	public DelayAnchor getAnchor(int index) {
		return anchors.get(index);
	}

	/** position of the layer in the model (0 = top), -1 when it is not one of its layers */
	public int indexOf(DelayAnchor anchor) {
		return anchors.indexOf(anchor);
	}

	/** appends a layer under the others */
	public void addCollection(DelayAnchor anchor) {
		// Null and an anchor already present are ignored, so a layer is never listed twice and no
		// message is sent for them.
		if (anchor == null || anchors.contains(anchor))
			return;
		anchors.add(anchor);
		notifyListeners(LAYERS_CHANGED);
	}

	/** removes a layer from the model */
	public void removeCollection(DelayAnchor anchor) {
		if (anchors.remove(anchor)) {
			// A removed layer stops reporting to this model; nothing is sent when the anchor was
			// not present.
			anchor.removeListener(this);
			notifyListeners(LAYERS_CHANGED);
		}
	}

	/** the names of the model's own columns that belong to no layer (the outputs written for it) */
	public ArrayList<String> getExtraNames() {
		// A copy is returned, so callers cannot change the model's own list.
		return new ArrayList<String>(extraNames);
	}

	/**
	 * The surface elevation of a station: the elevation column of its station table (the top of the model).
	 *
	 * @param p    row of the station
	 * @param shot true for a shot, false for a receiver
	 */
	public double getTotalDelay(int p, Boolean shot) throws Exception {
		// shot is unboxed here, so it must not be null; a missing project or elevation column
		// throws instead of returning a value, which GridCell.Stations.mean catches per station.
		Table_Abstract table = shot ? getShotTable() : getReceiverTable();
		if (table == null)
			throw new Exception("No project is open");
		// Entry 3 of STATION_COLUMNS is the column read as the surface elevation.
		int column = table.column_indexOfColumn(RefractionSession.STATION_COLUMNS[3]);
		if (column < 0)
			throw new Exception("The station table has no " + RefractionSession.STATION_COLUMNS[3] + " column");
		return table.getDouble(p, column);
	}

	/** the elevation of the top of the first layer at a station: the surface */
	public double getLayerTop(int p, Boolean shot) throws Exception {
		return getTotalDelay(p, shot);
	}

	/** the elevation of the base of the first layer at a station (the surface while the model has no layer) */
	public double getLayerBottom(int p, Boolean shot) throws Exception {
		// With no layers the base of the first layer falls back to the surface, giving it zero
		// thickness; otherwise it is anchor 0, the top layer.
		if (anchors.isEmpty())
			return getTotalDelay(p, shot);
		return anchors.get(0).readElevation(p, shot);
	}

	/** the station selected in the views of the model */
	public CellPosition getPosition() {
		return position;
	}

	/** selects a station; the listeners are told */
	public void setPosition(boolean shot, int index) {
		position.isShot = shot;
		position.index = index;
		notifyListeners(SELECTION_CHANGED);
	}

	/** shows or hides a layer in the views of the model; the listeners are told */
	public void setFlag(int anchorIndex, Boolean visible) {
		// An index outside the list is ignored and nothing is sent.
		if (anchorIndex < 0 || anchorIndex >= anchors.size())
			return;
		anchors.get(anchorIndex).setVisible(visible);
		notifyListeners(SELECTION_CHANGED);
	}

	/** tells the listeners that the model should be shown again */
	public void refresh() {
		notifyListeners(LAYERS_CHANGED);
	}

	public void addListener(DelayModelListener listener) {
		// Null and repeated listeners are ignored, so each is told once per message.
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(DelayModelListener listener) {
		listeners.remove(listener);
	}

	/** the number of layers (as a list of layers) */
	@Override
	public int getSize() {
		return anchors.size();
	}

	/** a layer (as a list of layers) */
	@Override
	public DelayAnchor getElementAt(int index) {
		return anchors.get(index);
	}

	@Override
	public void addListDataListener(javax.swing.event.ListDataListener listener) {
		listDataListeners.add(listener);
	}

	@Override
	public void removeListDataListener(javax.swing.event.ListDataListener listener) {
		listDataListeners.remove(listener);
	}

	/** tells every listener that the model changed */
	public void notifyListeners(String message) {
		try {
			// Math.max keeps the interval's end at 0 for an empty model; with 3 layers the event
			// covers indices 0 to 2.
			javax.swing.event.ListDataEvent event = new javax.swing.event.ListDataEvent(this,
					javax.swing.event.ListDataEvent.CONTENTS_CHANGED, 0, Math.max(0, anchors.size() - 1));
			// Both lists are iterated over copies so a listener can unregister during the call;
			// list listeners are always told before model listeners.
			for (javax.swing.event.ListDataListener listener : new ArrayList<javax.swing.event.ListDataListener>(listDataListeners))
				listener.contentsChanged(event);
			for (DelayModelListener listener : new ArrayList<DelayModelListener>(listeners))
				listener.onChange(this, message);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** a layer changed: the model's listeners are told (with the model as the source) */
	@Override
	public void onChange(Object source, String message) {
		// Messages from any source this model listens to, such as its layers, are re-sent with the
		// model itself as the source.
		notifyListeners(message);
	}
}
