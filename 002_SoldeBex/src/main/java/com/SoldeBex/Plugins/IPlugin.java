package com.SoldeBex.Plugins;

import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;

/**
 * A data-format plug-in, loaded from a jar in the plug-ins folder by {@link PluginManager}: it reads the trace
 * datasets of an outside format into ensembles for the import wizard and the project builder.
 */
public interface IPlugin {

    /** Adds the plug-in's own first-break-pick trace header values to an ensemble the project builder merges. */
    void addFBPTraceHeaderValues(Ensemble ensemble) throws Exception;

    /** The plug-in's configuration service, or null when it has none. */
    IPluginConfigService getConfigService();

    /** Stores the configuration service that the licence check runs for this plug-in. */
    void setConfigService(IPluginConfigService service);

    /** Cheap test whether a file is a dataset this plug-in can read. */
    boolean quickCheckFile(String path) throws Exception;

    /** Opens a dataset for reading. */
    void openDataset(String path) throws Exception;

    /** Closes a dataset opened with {@link #openDataset(String)}. */
    void closeDataset(String path) throws Exception;

    /** Fills the header dictionary from the open dataset; false when the dataset's headers cannot be read. */
    boolean populateDictionary(boolean invert) throws Exception;

    /** The header dictionary of the open dataset. */
    EnsembleHeaderDictionary getDictionary() throws Exception;

    /** Reads the next ensemble of the open dataset into {@code ensemble}; returns the number of bytes read. */
    long readEnsemble(Ensemble ensemble) throws Exception;

    /** Table of the dataset's trace headers (name, type, key) seen so far. */
    Table_Memory getHeaderTable() throws Exception;

    /** Forgets the header values tracked while reading. */
    void resetTrackers() throws Exception;

    /** Index of the shot-line header, or -1 when the format has none. */
    int getIndexShotLine() throws Exception;

    /** Index of the receiver-line header, or -1 when the format has none. */
    int getIndexReceiverLine() throws Exception;

    /** Adds a header the user chose to import: its type, header name and key in the dataset. */
    void addAdditionalHeader(String type, String headerName, String key) throws Exception;
}
