/*
 * Defines the shared base of the ensemble processing steps: the flags and parameters a step
 * carries, its run state, and the default behaviour for steps that read or generate ensembles. A
 * caller runs a step through performWork, which resets the run state, calls the subclass's work
 * and then reads the result back through output. A controlling step can instead drive a whole
 * sequence in work_OverrideSequence, pulling ensembles from the first step and feeding each
 * through the rest in order. Parameters go between the editor widget, the ParameterTree and the
 * XML element.
 */
package com.SoldeBex.Ensemble.Worker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Refraction.IRefractionStaticsProject;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * One processing step of an ensemble sequence (a "worker"): it takes an ensemble, works on it and offers the result
 * at its outputs. A worker carries its own parameters (a {@link ParameterTree} that the sequence file stores), an
 * editor widget for them, and tells its listeners (the sequence) when the user changed something.
 * <p>
 * Source workers (readers, synthetic generators) produce the ensembles of a sequence instead of taking one:
 * {@link #isEnsembleSource()}, {@link #prepareSource()}, {@link #hasMoreEnsembles()}, {@link #nextEnsemble()}.
 */
public abstract class EnsembleWorker_Base {

    /** Parameter key of the number of passes a sequence-controlling worker makes over its sequence. */
    public static final String ITERATION_COUNT_KEY = "iterationCount";

    // ---------------------------------------------------------------------------------------------------------------
    //  What the worker is (set by the subclass constructor)

    /** Title shown in the sequence list and in the worker menu. */
    public String title;
    /** Category under which the worker is offered. */
    public String category;
    /** One-line description of what the worker does. */
    public String description;
    /** Kind of the worker; the batch runner looks for sequence-controlling workers by it. */
    public String typeName = getClass().getSimpleName();

    /** The worker's settings; saved in and read from the sequence file. */
    public ParameterTree parameters = new ParameterTree();

    /** Whether the worker takes part when its sequence runs (toggled in the sequence editor). */
    public boolean enabled = true;
    /** Whether the worker offers an editor for its parameters. */
    public boolean editable;
    /** Hidden workers are offered only in interactive sequences. */
    public boolean hidden;
    /** Whether the worker is offered to the user at all. */
    public boolean visible = true;
    /** Interactive workers need a displayed ensemble (picks, plots); a batch sequence does not offer them. */
    public boolean interactive;
    /** Whether the worker takes an input ensemble; false for the workers that produce ensembles. */
    public boolean acceptsInput = true;
    /** Whether the worker produces the ensembles of a sequence (a reader or generator). */
    public boolean isSource;
    /** Whether the worker hands on an ensemble of its own at its output. */
    public boolean producesOutput = true;
    /** Whether the worker changes the ensemble it is given. */
    public boolean modifiesInput = true;
    /** Whether the worker ends a sequence (it stores its result instead of passing it on). */
    public boolean isTerminal;
    /** Whether the worker's result may be kept and reused while its input does not change. */
    public boolean cacheable = true;
    /** Whether the worker works on several ensembles at once. */
    public boolean multiInput;
    /** Whether the worker may run its traces in parallel. */
    public boolean multiThreaded;
    /** Whether the worker's result can be shown as a graph. */
    public boolean graphable;
    /** Whether the user may delete the worker from its sequence. */
    public boolean canBeDeleted = true;
    /** Whether the worker understands the header dictionary of its input. */
    public boolean dictionarySupported;
    /** Whether the worker uses a constant time step parameter instead of the sample interval. */
    public boolean useConstantDeltaParameter;

    /** Whether the worker writes a pick column, and its name. */
    public boolean hasOutputPick;
    /**
     * Stays null until a subclass sets it; getColumnName hands this value on unchanged.
     */
    public String outputPickName;

    // ---------------------------------------------------------------------------------------------------------------
    //  State of the last run

    /** False after a run that failed; the worker sets it in {@link #work(Ensemble)}. */
    public boolean workSucceeded = true;
    /** What the worker has to say about its last run (the reason when it failed). */
    public String statusMessage = "";
    /** True while the worker works. */
    public boolean busy;
    /** False when the worker stopped on a failure. */
    public boolean running = true;
    /** How far the current run is, in percent. */
    public double progress;

    /** Data shared by all workers of one batch run. */
    public EnsembleWorker_SharedData sharedData;

    /** The sequence the worker belongs to while a controlling worker runs it. */
    protected EnsembleWorker_Sequence sequence;
    /** The project the worker reads its tables from. */
    protected IRefractionStaticsProject staticsProject;

    /** Listeners that hear of the worker's changes (its sequence). */
    protected GenericObjectListener listeners = new GenericObjectListener();

    // ---------------------------------------------------------------------------------------------------------------
    //  What each worker supplies

    /** Stable identifier of the worker kind (stored in the sequence file). */
    public abstract String uniqueID();

    /** Copies the values of the editor widget into {@link #parameters}. */
    public abstract void getParametersFromWidget();

    /** Sets the editor widget from {@link #parameters}. */
    public abstract void reloadEditorWidgetFromParams();

    /**
     * Whether an editor exists; editorWidget builds or returns the component that
     * getParametersFromWidget and reloadEditorWidgetFromParams work against.
     */
    public abstract boolean hasEditorWidget();

    /**
     * The component used to edit parameters; it may throw while it is being built.
     */
    public abstract JComponent editorWidget() throws Exception;

    /** Works on the ensemble; on failure sets {@link #workSucceeded} false and {@link #statusMessage}. */
    protected abstract void work(Ensemble ensemble) throws Exception;

    /**
     * Number of result slots; index arguments to the output methods below are meant to fall in 0
     * to outputCount() - 1.
     */
    public abstract int outputCount();

    /**
     * Whether the result in the given slot may be used after the last run.
     */
    public abstract boolean outputValid(int index) throws Exception;

    /**
     * Label of the given result slot.
     */
    public abstract String outputName(int index) throws Exception;

    /**
     * The result in the given slot; slot 0 is what the sequence runner and nextEnsemble pass on to
     * the next step.
     */
    public abstract Ensemble output(int index) throws Exception;

    // ---------------------------------------------------------------------------------------------------------------
    //  Running

    /**
     * Runs the worker on an ensemble, keeping its run state; the result is at {@link #output(int)}.
     *
     * @throws Exception with the worker's message when the work failed
     */
    public void performWork(Ensemble ensemble) throws Exception {
        // All four values are reset before each run, so a message or failure left from a previous
        // run never shows on a new one.
        busy = true;
        progress = 0;
        workSucceeded = true;
        statusMessage = "";
        try {
            work(ensemble);
        } catch (Exception e) {
            // The exception is handed to ExceptionMonitor and turned into state here instead of
            // escaping, so the finally block always sees the outcome.
            ExceptionMonitor.add(e);
            workSucceeded = false;
            statusMessage = e.getMessage();
        } finally {
            busy = false;
            // running follows the outcome of this run, so one failure clears it and the next
            // successful run sets it again.
            running = workSucceeded;
            // After a failure, progress stays at whatever work left it.
            if (workSucceeded) progress = 100;
        }
        // The throw comes after the state is settled, so the caller sees a plain Exception that
        // carries only the message, not the original type or stack trace.
        if (!workSucceeded)
            throw new Exception(statusMessage);
    }

    /**
     * A sequence-controlling worker runs its whole sequence itself: it takes the ensembles of the sequence's source
     * (its first worker) and passes each through the workers that follow, {@link #getIterationCount()} times.
     */
    public void work_OverrideSequence(IProgressMonitor monitor) throws Exception {
        // With no sequence, or an empty one, there is no source to pull from, so the run stops
        // before anything is touched.
        if (sequence == null || sequence.size() < 1)
            throw new Exception(statusMessage);
        // Slot 0 of the sequence is always treated as the source; the inner loop therefore starts
        // at index 1.
        EnsembleWorker_Base source = sequence.worker(0);
        int passes = getIterationCount();
        for (int pass = 0; pass < passes; pass++) {
            // Only later passes reset the source, so the first pass relies on the source having
            // been prepared before this call.
            if (pass > 0) source.resetInputWorker();
            // If the first step is a plain processing step, hasMoreEnsembles returns false by
            // default and no ensemble is processed.
            while (source.hasMoreEnsembles()) {
                Ensemble ensemble = source.nextEnsemble();
                // The chain stops early when a step's output is null; a disabled step is skipped
                // and the ensemble goes on to the next step unchanged.
                for (int index = 1; index < sequence.size() && ensemble != null; index++) {
                    EnsembleWorker_Base worker = sequence.worker(index);
                    if (!worker.enabled) continue;
                    // A failure here propagates out of the whole method and ends every remaining
                    // pass.
                    worker.performWork(ensemble);
                    ensemble = worker.output(0);
                }
                if (monitor != null) {
                    // Overall percent treats each pass as an equal share: with 2 passes, on pass 1
                    // at 50 percent, the value is (100 + 50) / 2 = 75.
                    monitor.setPercentDone((pass * 100.0 + source.percentDone()) / passes);
                    monitor.setMessage_Level2(source.statusMessage);
                }
            }
        }
    }

    /** Number of passes a sequence-controlling worker makes (parameter {@link #ITERATION_COUNT_KEY}, at least 1). */
    public int getIterationCount() {
        // A stored value of 0 or less still gives one pass, for example -3 becomes 1; 1 is also
        // the default passed to int_get.
        return Math.max(1, parameters.int_get(ITERATION_COUNT_KEY, 1));
    }

    /** Whether the worker runs inside the batch runner (a shared run) rather than in an interactive view. */
    public boolean getIsRunningInGeoSpark() {
        // Both conditions are needed: a step with no shared data, or with shared data that is
        // inactive, counts as interactive.
        return sharedData != null && sharedData.active;
    }

    // ---------------------------------------------------------------------------------------------------------------
    //  Sources

    /** Whether the worker produces the ensembles of its sequence. */
    public boolean isEnsembleSource() {
        // A step that takes no input counts as a source even when isSource was never set.
        return isSource || !acceptsInput;
    }

    /** Makes a source ready to hand out its first ensemble; false when it cannot. */
    public boolean prepareSource() throws Exception {
        // By default this only reports whether the step is a source; source subclasses override it
        // to open their data.
        return isEnsembleSource();
    }

    /** Starts a source again from its first ensemble. */
    public void resetInputWorker() throws Exception {
        // Progress and message are cleared before prepareSource, so percentDone starts again from
        // 0 on the new pass.
        progress = 0;
        statusMessage = "";
        // The boolean result of prepareSource is discarded here.
        prepareSource();
    }

    /** Whether a source has ensembles left; a processing worker produces none by itself. */
    public boolean hasMoreEnsembles() throws Exception {
        // The default for processing steps; sources override it to report whether any ensembles
        // remain.
        return false;
    }

    /** The next ensemble of a source; a processing worker hands out its current result. */
    public Ensemble nextEnsemble() throws Exception {
        // For a step that is not a source, the next ensemble is simply its first result slot.
        return output(0);
    }

    /** How far a source is through its ensembles, in percent. */
    public double percentDone() {
        // The default reuses the run progress; sources may report their position in their input
        // instead.
        return progress;
    }

    /** Name of the pick column the worker writes, if it writes one. */
    public String getColumnName() {
        // Returns null when the step writes no pick column.
        return outputPickName;
    }

    /** Whether the worker needs columns of the project's trace table (it writes a pick column). */
    public boolean requiresTraceTableColumns() {
        // Tied to hasOutputPick alone; outputPickName is not checked.
        return hasOutputPick;
    }

    // ---------------------------------------------------------------------------------------------------------------
    //  Parameters and project

    public ParameterTree parameterTree() {
        // Returns the live tree rather than a copy, so changes made through it act on the step
        // directly.
        return parameters;
    }

    public void setParentSequence(EnsembleWorker_Sequence parent) {
        // The sequence is needed by work_OverrideSequence, which fails when it is null.
        sequence = parent;
    }

    public void setRefractionStaticsProject(IRefractionStaticsProject project) {
        // Stored for subclasses; nothing in this base class reads it.
        staticsProject = project;
    }

    /** Takes the project and the current values of the editor before a batch run. */
    public void readParameters(IRefractionStaticsProject project) {
        // The project is set before the widget values are read, so a subclass's
        // getParametersFromWidget can already use it.
        setRefractionStaticsProject(project);
        getParametersFromWidget();
    }

    /** Reads the parameters that {@link #saveParametersInXmlNode(Element)} wrote and shows them in the editor. */
    public void readParametersFromXmlNode(Element node) throws Exception {
        // Parameters are read first and the editor is reloaded afterwards, so the widget shows
        // what the file holds.
        parameters.readFromNode(node);
        reloadEditorWidgetFromParams();
    }

    /** Writes the current parameters (taken from the editor first) into the worker's element. */
    public void saveParametersInXmlNode(Element node) throws Exception {
        // Reading the widget first makes sure edits not yet copied into parameters are still
        // saved.
        getParametersFromWidget();
        parameters.writeToNode(node, false, false);
    }

    // ---------------------------------------------------------------------------------------------------------------
    //  Listeners and text

    public void addListener(GenericObjectListener.Listener listener) {
        // Listeners are kept by the shared GenericObjectListener, which broadcast also uses.
        listeners.addListener(listener);
    }

    /** Tells the listeners (the sequence) that the worker changed; data says what. */
    public void broadcast(Object sender, Object data) {
        // Sender and data are passed through unchanged; their meaning is up to the listeners.
        listeners.broadcast(sender, data);
    }

    /** The text that offers the worker: its title, followed by its description when it has one. */
    public String concat() {
        // Without a title the type name stands in: with typeName "Gain", title null and
        // description "scales traces", the text is "Gain - scales traces".
        String text = (title != null) ? title : typeName;
        // An empty or null description adds nothing, so the text is just the title or type name.
        if (description != null && description.length() > 0)
            text = text + " - " + description;
        return text;
    }
}
