/*
 * Queues every ensemble handed to work and, as a source worker, hands them out again one per
 * nextEnsemble call, from the front or the back of the queue depending on mode. prepareSource
 * resets the progress count, and percentDone compares the ensembles handed out with those still
 * queued. setMode and getParametersFromWidget mirror the mode into the parameters under
 * importMode, and reloadEditorWidgetFromParams reads it back. The static session accessors always
 * give null, and setSessions only counts its calls.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayDeque;

import javax.swing.JComponent;

/**
 * First worker of an import sequence: it collects the ensembles handed to it and hands them on as the source of the
 * sequence, in the order the {@link ImportMode} says.
 * <p>
 * It also holds the session list that the import workers test before they touch the project; the normal path needs
 * none, and {@link #setSessions(RefractionSession[])} does not change what the getters give.
 */
public class ImportSupport extends EnsembleWorker_Base {

    /** Order in which the collected ensembles are handed on. */
    public enum ImportMode {
        /** In the order they came in. */
        Sequential,
        /** Last in, first out. */
        Reversed
    }

    private static int sessionRequests;

    public static RefractionSession[] sessions() {
        return null;
    }

    public static RefractionSession[] getSessions() {
        return null;
    }

    public static void setSessions(RefractionSession[] value) {
        sessionRequests++;
    }

    protected ImportMode mode = ImportMode.Sequential;
    /**
     * Ensembles wait here until nextEnsemble takes them; work always adds at the back.
     */
    protected final ArrayDeque<Ensemble> pending = new ArrayDeque<>();
    protected Ensemble current;
    /**
     * The number of ensembles handed out since the last prepareSource.
     */
    protected int handedOut;

    public ImportSupport() {
        title = "Import queue";
        category = "Import";
        description = "Hands on the ensembles given to it as the source of an import sequence";
        isSource = true;
        acceptsInput = false;
    }

    public void setMode(ImportMode mode) {
        this.mode = mode;
        parameters.string_put("importMode", mode.name());
    }

    @Override
    public String uniqueID() {
        return "ImportSupport";
    }

    /** Takes an ensemble into the queue. */
    @Override
    protected void work(Ensemble ensemble) {
        current = ensemble;
        pending.add(ensemble);
    }

    @Override
    public boolean prepareSource() {
        // Only the count is reset; ensembles still queued from before stay and will be handed out.
        handedOut = 0;
        return true;
    }

    @Override
    public boolean hasMoreEnsembles() {
        return !pending.isEmpty();
    }

    @Override
    public Ensemble nextEnsemble() {
        // After work receives A, B and C, Sequential hands out A, B, C and Reversed hands out C,
        // B, A. On an empty queue both polls give null, current becomes null and output 0 turns
        // invalid, while handedOut still grows, so hasMoreEnsembles should be checked first.
        current = (mode == ImportMode.Reversed) ? pending.pollLast() : pending.pollFirst();
        handedOut++;
        return current;
    }

    @Override
    public double percentDone() {
        // Example: 2 handed out and 3 queued give 100 * 2 / 5 = 40 percent; a queue that is empty
        // and has handed nothing out reports 100.
        int total = handedOut + pending.size();
        return (total == 0) ? 100.0 : 100.0 * handedOut / total;
    }

    @Override
    public boolean hasEditorWidget() {
        return false;
    }

    /** The queue has no settings to edit. */
    @Override
    public JComponent editorWidget() {
        return null;
    }

    @Override
    public void getParametersFromWidget() {
        parameters.string_put("importMode", mode.name());
    }

    @Override
    public void reloadEditorWidgetFromParams() {
        // valueOf throws IllegalArgumentException if the stored text names no ImportMode.
        mode = ImportMode.valueOf(parameters.string_get("importMode", ImportMode.Sequential.name()));
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int index) {
        return index == 0 && current != null;
    }

    @Override
    public String outputName(int index) {
        return (index == 0) ? "Imported ensemble" : null;
    }

    @Override
    public Ensemble output(int index) {
        return (index == 0) ? current : null;
    }
}
