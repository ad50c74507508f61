/*
 * Keeps the workers of a processing chain in order, tracks which one is selected, and tells
 * listeners after every change. Every public change (add, remove, move, toggle, select) edits
 * workers or selectedIndex and then calls emit. emit resets changeFlags, fills them for the
 * message type, marks the sequence dirty for list and worker changes, and broadcasts the sequence
 * itself. Workers added here are registered so that their own broadcasts come back through
 * handleGenericObjectListener as WorkerModified. work runs the switched-on workers in list order,
 * each one taking the output of the one before.
 */
package com.SoldeBex.Ensemble.Worker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Refraction.IRefractionStaticsProject;
import com.SoldeBex.Shared.GenericObjectListener;

import java.util.ArrayList;

/**
 * An ordered list of workers that process an ensemble one after the other, with one selected worker (the one whose
 * editor is shown). Editors and views listen to it: after each change the sequence broadcasts itself, and
 * {@link #changeFlags} says what changed.
 */
public class EnsembleWorker_Sequence implements GenericObjectListener.Listener {

    /** Interactive sequences process the ensemble a view shows; processing sequences run in batch from a source. */
    public enum SequenceType { Interactive, Processing }

    /** What a broadcast of the sequence announces. */
    public enum MessageType {
        /** Workers were added, removed, moved, loaded or switched on or off. */
        SequenceModified,
        /** Another worker was selected. */
        SelectionChanged,
        /** A worker of the sequence changed its parameters. */
        WorkerModified
    }

    /** What the last broadcast of the sequence announces. */
    public static class ChangeFlags {
        /** The list of workers changed. */
        public boolean listChanged;
        /** The selection changed. */
        public boolean selectionChanged;
        /** The result of the sequence changed: views run it again. */
        public boolean changed;
        /** The change came from a worker (its parameters); that worker is {@link #b}. */
        public boolean f;
        /** The worker whose change is announced, or null. */
        public Object b;

        /**
         * Called at the start of every emit, so the flags only ever describe the latest broadcast
         * and never accumulate.
         */
        void reset() {
            listChanged = false;
            selectionChanged = false;
            changed = false;
            f = false;
            b = null;
        }
    }

    /** Kind of the sequence. */
    public SequenceType status;
    /**
     * Listeners see this object by reference and it is rewritten on every emit, so a listener that
     * needs the values later must copy them during the broadcast.
     */
    public final ChangeFlags changeFlags = new ChangeFlags();
    /** True while a file is being read into the sequence; nothing is announced meanwhile. */
    public boolean loading;

    /**
     * List order is the order in which work runs the workers.
     */
    protected final ArrayList<EnsembleWorker_Base> workers = new ArrayList<>();
    /**
     * Index of the selected worker, -1 when none; getSelectedWorker treats any out-of-range value
     * as no selection.
     */
    protected int selectedIndex = -1;
    /**
     * Set by emit for list and worker changes but not for selection changes; it is cleared only
     * through setDirty.
     */
    protected boolean dirty;
    /** A locked sequence refuses changes to its list of workers. */
    protected boolean unlocked = true;
    /**
     * Kept so that workers added later receive the same project in add.
     */
    protected IRefractionStaticsProject staticsProject;
    /** What the workers of this sequence share when it runs interactively. */
    protected final EnsembleWorker_SharedData sharedData = new EnsembleWorker_SharedData();
    protected final GenericObjectListener listeners = new GenericObjectListener();

    public EnsembleWorker_Sequence(SequenceType type) {
        status = type;
    }

    public SequenceType getType() {
        return status;
    }

    // ---------------------------------------------------------------------------------------------------------------
    //  The list

    public int size() {
        return workers.size();
    }

    public EnsembleWorker_Base worker(int index) {
        return workers.get(index);
    }

    /** Appends a worker and selects it. */
    public void add(EnsembleWorker_Base worker) {
        // A null worker or a locked list leaves everything unchanged, and nothing is announced.
        if (worker == null || !unlocked) return;
        workers.add(worker);
        // Registering the sequence as a listener is what turns the worker's own broadcasts into
        // WorkerModified messages here.
        worker.addListener(this);
        worker.setParentSequence(this);
        worker.sharedData = sharedData;
        if (staticsProject != null) worker.setRefractionStaticsProject(staticsProject);
        // The new worker becomes the selection; for example, the fourth worker added gets index 3.
        selectedIndex = workers.size() - 1;
        emit(MessageType.SequenceModified, worker);
    }

    /** Removes the selected worker. */
    public void remove() {
        // Nothing happens when the list is locked or when nothing valid is selected.
        if (!unlocked || selectedIndex < 0 || selectedIndex >= workers.size()) return;
        // A worker whose canBeDeleted is false stays in place, and no change is announced.
        if (!workers.get(selectedIndex).canBeDeleted) return;
        EnsembleWorker_Base removed = workers.remove(selectedIndex);
        removed.setParentSequence(null);
        // Moves the selection onto the worker that moved into the gap, or onto the new last one.
        // With three workers and index 2 removed, the selection becomes 1; removing the only
        // worker leaves -1.
        if (selectedIndex >= workers.size()) selectedIndex = workers.size() - 1;
        emit(MessageType.SequenceModified, removed);
    }

    public void clear() {
        // Runs whether or not the list is locked, and it does not look at canBeDeleted.
        for (EnsembleWorker_Base worker : workers)
            worker.setParentSequence(null);
        workers.clear();
        selectedIndex = -1;
        emit(MessageType.SequenceModified, null);
    }

    /** Moves the selected worker one place towards the start. */
    public void moveEarlier() {
        // The first worker (index 0) cannot move earlier, and the selection follows the moved
        // worker.
        if (!unlocked || selectedIndex < 1 || selectedIndex >= workers.size()) return;
        swap(selectedIndex, selectedIndex - 1);
        selectedIndex--;
        emit(MessageType.SequenceModified, workers.get(selectedIndex));
    }

    /** Moves the selected worker one place towards the end. */
    public void moveLater() {
        // The last worker cannot move later, which is why the bound is size - 1.
        if (!unlocked || selectedIndex < 0 || selectedIndex >= workers.size() - 1) return;
        swap(selectedIndex, selectedIndex + 1);
        selectedIndex++;
        emit(MessageType.SequenceModified, workers.get(selectedIndex));
    }

    private void swap(int a, int b) {
        EnsembleWorker_Base first = workers.get(a);
        workers.set(a, workers.get(b));
        workers.set(b, first);
    }

    /** Switches the selected worker on or off. */
    public void toggleSelected() {
        EnsembleWorker_Base worker = getSelectedWorker();
        if (worker == null) return;
        // The worker stays in the list; work skips it while enabled is false.
        worker.enabled = !worker.enabled;
        emit(MessageType.SequenceModified, worker);
    }

    /** Locks or unlocks the list of workers against changes. */
    public void toggle_unlocked() {
        unlocked = !unlocked;
        // Announced as a selection change, so the sequence is not marked dirty.
        emit(MessageType.SelectionChanged, null);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        // Out-of-range indexes are clamped rather than rejected: with three workers, 7 becomes 2
        // and -5 becomes 0, and an empty list gives -1. A selection change is announced even when
        // the index did not change.
        if (index < 0 || index >= workers.size()) index = workers.isEmpty() ? -1 : Math.max(0, Math.min(index, workers.size() - 1));
        selectedIndex = index;
        emit(MessageType.SelectionChanged, getSelectedWorker());
    }

    public EnsembleWorker_Base getSelectedWorker() {
        // Guards against a stale index as well as against -1.
        if (selectedIndex < 0 || selectedIndex >= workers.size()) return null;
        return workers.get(selectedIndex);
    }

    // ---------------------------------------------------------------------------------------------------------------
    //  State

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean value) {
        dirty = value;
    }

    /** Copies every worker's editor values into its parameters. */
    public void getParametersFromWidgets() {
        // Each worker reads its own editor, in list order.
        for (EnsembleWorker_Base worker : workers)
            worker.getParametersFromWidget();
    }

    public void setRefractionStaticsProject(IRefractionStaticsProject project) {
        staticsProject = project;
        // Applied to the workers already held; workers added later get it in add.
        for (EnsembleWorker_Base worker : workers)
            worker.setRefractionStaticsProject(project);
    }

    // ---------------------------------------------------------------------------------------------------------------
    //  Running

    /**
     * Passes the ensemble through the switched-on workers in order, each taking the output of the one before.
     *
     * @return the output of the last worker (the ensemble itself when no worker is on)
     * @throws Exception with the message of the first worker that fails; the workers after it do not run
     */
    public Ensemble work(Ensemble ensemble) throws Exception {
        Ensemble current = ensemble;
        // Iterates over a copy, so a worker that changes the list while it runs does not disturb
        // this loop.
        for (EnsembleWorker_Base worker : new ArrayList<>(workers)) {
            if (!worker.enabled) continue;
            // An exception from a worker leaves this method at once: the workers after it do not
            // run and nothing is returned.
            worker.performWork(current);
            // Only a valid first output replaces the current ensemble; a worker without one passes
            // its own input on, unchanged, to the next worker.
            if (worker.outputCount() > 0 && worker.outputValid(0))
                current = worker.output(0);
        }
        return current;
    }

    // ---------------------------------------------------------------------------------------------------------------
    //  Listeners

    public void addListener(GenericObjectListener.Listener listener) {
        listeners.addListener(listener);
    }

    public void removeAllListeners() {
        listeners.removeAllListeners();
    }

    /** Announces a change to the listeners; nothing is announced while a file is being read. */
    public void emit(MessageType type, Object data) {
        // While loading, neither the flags nor dirty are touched, and listeners hear nothing.
        if (loading) return;
        changeFlags.reset();
        switch (type) {
            case SequenceModified:
                changeFlags.listChanged = true;
                changeFlags.changed = true;
                // List changes mark the sequence as needing a save; selection changes do not.
                dirty = true;
                break;
            case SelectionChanged:
                changeFlags.selectionChanged = true;
                break;
            case WorkerModified:
                changeFlags.changed = true;
                changeFlags.f = true;
                // b carries the worker that changed, taken from data, so listeners can tell which
                // worker it was.
                changeFlags.b = data;
                dirty = true;
                break;
        }
        // Listeners receive the sequence itself as sender; data is the worker concerned, or null.
        listeners.broadcast(this, data);
    }

    /** A worker of the sequence changed its parameters. */
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        // Broadcasts from objects that are not workers of this list, for example from a worker no
        // longer in it, are ignored.
        if (sender instanceof EnsembleWorker_Base && workers.contains(sender))
            emit(MessageType.WorkerModified, sender);
    }
}
