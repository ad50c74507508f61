/*
 * Builds, once per program, a catalogue of worker instances by category from a fixed table of
 * class names. Each worker is created by reflection, and any that fails to load is dropped.
 * getCategories and getWorkers then filter the catalogue for the sequence editor's menu.
 * getCategories records whether hidden workers count and which sequence type is being built, and
 * getWorkers applies that recorded choice, so calling them in that order gives a consistent menu.
 * createWorker is also how sequence files make fresh worker instances by class name.
 */
package com.BrasaLin.Ensemble.Worker;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every ensemble worker of the program, by category: the worker menu of the sequence editor offers them from here,
 * and sequence files create their workers through {@link #createWorker(String)}.
 * <p>
 * A worker class that cannot be loaded in this build is left out of the menu.
 */
public class WorkerRegistry {

    /**
     * Every table entry is appended to this prefix, so Amplitude.AgcWorker resolves to the class
     * com.BrasaLin.Ensemble.Worker.Amplitude.AgcWorker.
     */
    private static final String PACKAGE = "com.BrasaLin.Ensemble.Worker.";

    /** Category name, then the worker classes (relative to {@link #PACKAGE}) in menu order. */
    private static final String[][] TABLE = {
        { "Amplitude", "Amplitude.AgcWorker", "Amplitude.AutomaticGainWorker", "Amplitude.AmplitudeGainWorker",
          "Amplitude.AmplitudeScaleWorker", "Amplitude.AmplitudePowerWorker", "Amplitude.AmplitudeSqrtWorker",
          "Amplitude.AmplitudeRenormalizeWorker", "Amplitude.LogAmplifier", "Amplitude.MeanAbsClipper",
          "Amplitude.RmsNormalizer" },
        { "Attribute", "Attribute.SpectralBandWorker" },
        { "Delay Time", "DelayTime.DelayTimeWorker" },
        { "Export", "Export.SegyExportWorker" },
        { "Filter", "Filter.BandpassFilterWorker", "Filter.CascadedFilter", "Filter.TraceFilterWorker",
          "Filter.FrequencySpikeFilter", "Filter.FftNoiseFilterWorker", "Filter.PeakDetectWorker" },
        { "Geometry", "Geometry.GeometryWorker", "Geometry.GeometryOptimizer" },
        { "Import", "Import.SegyImportWorker", "Import.SegyEnsembleReader", "Import.SegyImporter",
          "Import.GridImportWorker", "Import.ImportSupport" },
        { "Model Time Shifts", "ModelTimeShifts.TimeShiftWorker", "ModelTimeShifts.TimeShiftOptionsWorker",
          "ModelTimeShifts.EikonalShiftWorker" },
        { "Moveout", "Moveout.LinearMoveoutWorker", "Moveout.NormalMoveoutWorker", "Moveout.StackMoveoutWorker",
          "Moveout.TrendMoveoutWorker", "Moveout.MoveoutTrendWorker" },
        { "Output", "Output.HeaderFileOutput", "Output.HeaderMergeOutput" },
        { "Picker", "Picker.PickingWorker", "Picker.PickerWorker", "Picker.PickerWorker2", "Picker.PointPickerWorker",
          "Picker.PlotPickerWorker", "Picker.RefractionEventPickerWorker", "Picker.ColumnPicker",
          "Picker.RangePicker", "Picker.SmoothingWorker", "Picker.AbsDiffStatsWorker" },
        { "QC", "QC.QcWorker", "QC.NoiseQCWorker", "QC.DcBiasRemovalWorker", "QC.FrequencySpikeWorker" },
        { "Selectors", "Selectors.HeaderRangeFilterWorker", "Selectors.DictionaryEntryFilterWorker",
          "Selectors.AzimuthFilterWorker", "Selectors.TraceDecimator", "Selectors.TraceHeaderFilter" },
        { "Stacks", "Stacks.StackWorker", "Stacks.StackWorker2", "Stacks.TraceStackWorker" },
        { "Synthetic", "Synthetic.SyntheticWorker", "Synthetic.SyntheticTraceWorker",
          "Synthetic.SyntheticTraceWorker2", "Synthetic.SyntheticGatherWorker", "Synthetic.SyntheticEnsembleWorker",
          "Synthetic.SyntheticEnsembleWorker2", "Synthetic.SyntheticRefractionWorker" },
        { "Time Shift", "TimeShift.ConstantTimeShiftWorker", "TimeShift.HeaderTimeShiftWorker",
          "TimeShift.TimeShiftWorker", "TimeShift.TimeShiftWorker2" },
    };

    /**
     * Created lazily by getInstance; because the getter is synchronized, only one registry is
     * built even when threads race.
     */
    private static WorkerRegistry instance;

    /** Category, then one instance of each of its workers that this build can load. */
    private final LinkedHashMap<String, ArrayList<EnsembleWorker_Base>> workers = new LinkedHashMap<>();

    /** What the last {@link #getCategories} asked for; {@link #getWorkers} offers the same workers. */
    private boolean offerHidden = true;
    /**
     * getCategories writes both fields and getWorkers reads them. They start as hidden workers
     * offered and an interactive sequence, so a getWorkers call before any getCategories call
     * filters with those values.
     */
    private EnsembleWorker_Sequence.SequenceType offerType = EnsembleWorker_Sequence.SequenceType.Interactive;

    public static synchronized WorkerRegistry getInstance() {
        // The catalogue, with one instance per loadable worker, is built on first use rather than
        // when the class loads.
        if (instance == null) instance = new WorkerRegistry();
        return instance;
    }

    protected WorkerRegistry() {
        // The LinkedHashMap keeps the table's category order as the menu order. A category whose
        // classes all fail to load still gets an entry, with an empty list.
        for (String[] row : TABLE) {
            ArrayList<EnsembleWorker_Base> list = new ArrayList<>();
            // Index 0 of each row is the category name, so the class names start at 1.
            for (int i = 1; i < row.length; i++) {
                EnsembleWorker_Base worker = createWorker(PACKAGE + row[i]);
                if (worker != null) list.add(worker);
            }
            workers.put(row[0], list);
        }
    }

    /** Class names of every registered worker, loadable or not. */
    public static ArrayList<String> registeredClassNames() {
        // Built from the table alone, so it lists every name even when createWorker would return
        // null for it.
        ArrayList<String> names = new ArrayList<>();
        for (String[] row : TABLE)
            for (int i = 1; i < row.length; i++) names.add(PACKAGE + row[i]);
        return names;
    }

    /**
     * Creates a worker by its class name (as a sequence file stores it).
     *
     * @return the new worker, or null when the class is not a worker of this build
     */
    public EnsembleWorker_Base createWorker(String className) {
        try {
            // Class.forName also runs the class's static initialisers; an error thrown there
            // surfaces as ExceptionInInitializerError.
            Class<?> type = Class.forName(className);
            // A class that exists but is not an EnsembleWorker_Base gives null without being
            // instantiated.
            if (!EnsembleWorker_Base.class.isAssignableFrom(type)) return null;
            // A no-argument constructor is required. If there is none, NoSuchMethodException is
            // thrown; if it cannot be accessed from here, IllegalAccessException is thrown; if it
            // throws, InvocationTargetException is thrown. All of these land in the generic catch
            // below.
            return (EnsembleWorker_Base) type.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
            // A class that is absent or cannot be initialised is dropped without a report.
            return null;
        } catch (Exception e) {
            // Any other failure is reported before null is returned.
            ExceptionMonitor.add(e);
            return null;
        }
    }

    private boolean offered(EnsembleWorker_Base worker) {
        // Invisible workers are never offered, whatever choice is recorded.
        if (!worker.visible) return false;
        if (worker.hidden && !offerHidden) return false;
        // Workers flagged interactive are withheld only from Processing sequences; every other
        // type offers them.
        return !(worker.interactive && offerType == EnsembleWorker_Sequence.SequenceType.Processing);
    }

    /**
     * Categories that have workers to offer: hidden workers only when includeHidden, and workers that need a shown
     * ensemble only for interactive sequences.
     */
    public ArrayList<String> getCategories(boolean includeHidden, EnsembleWorker_Sequence.SequenceType type) {
        offerHidden = includeHidden;
        // A null type is treated as Interactive, so interactive workers stay offered.
        offerType = (type != null) ? type : EnsembleWorker_Sequence.SequenceType.Interactive;
        ArrayList<String> categories = new ArrayList<>();
        // A category is listed as soon as one of its workers passes offered, and the inner loop
        // stops there; categories with no offered worker are left out.
        for (Map.Entry<String, ArrayList<EnsembleWorker_Base>> entry : workers.entrySet())
            for (EnsembleWorker_Base worker : entry.getValue())
                if (offered(worker)) {
                    categories.add(entry.getKey());
                    break;
                }
        return categories;
    }

    /** The workers of a category offered under the choice of the last {@link #getCategories} call. */
    public ArrayList<EnsembleWorker_Base> getWorkers(String category) {
        ArrayList<EnsembleWorker_Base> result = new ArrayList<>();
        ArrayList<EnsembleWorker_Base> list = workers.get(category);
        // An unknown category gives an empty list rather than null.
        if (list == null) return result;
        // The returned workers are the registry's own instances, so a change to one of them
        // changes what the menu holds; createWorker gives fresh ones.
        for (EnsembleWorker_Base worker : list)
            if (offered(worker)) result.add(worker);
        return result;
    }
}
