/*
 * Imports traces and headers from a list of SEG-Y files into the current project. execute first
 * checks the project's dictionary settings and the file list, then opens the header, file, shot,
 * receiver and huge trace tables and reads each file in chunks of 2000 traces into an Ensemble.
 * Each chunk is amplitude-normalised, stamped with fixed header values, passed to the shot and
 * receiver parsers and appended to the trace table; when writeCompressed is set, its traces are
 * also packed as 8-bit windows with a float gain and appended to a binary file. After the last
 * file, execute saves the tables, fills missing location values, writes the tables to the
 * database, stores counts and the header range, and may build a linear velocity model. The
 * counters, sequence number, header range and compression sizes are instance fields shared by
 * these steps, so the methods must run in the order execute calls them.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.CompressedSeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsNormalizer;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.LinearVelocityModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.PanelDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Import traces and headers from SEG-Y files into the project file
 */
public class SegyImportAction extends BaseAction {

    /**
     * true if traces are also written to the compressed seismic file
     */
    public boolean writeCompressed = false;
    /**
     * Table with source information
     */
    protected Table_Abstract shotTable;
    /**
     * Table with receiver information
     */
    protected Table_Abstract receiverTable;
    /**
     * Utility to help parse source parameters
     */
    protected TableParser shotParser;
    /**
     * Utility to help parse receiver parameters
     */
    protected TableParser receiverParser;
    /**
     * Trace table appender wrapper
     */
    protected TraceTable_Huge_Wrapper traceTableWrapper;
    /**
     * Trace table appender
     */
    protected TraceTable_Huge traceTable;
    /**
     * Name of the project file
     */
    protected String projectFile;
    /**
     * Names of files to import
     */
    protected ArrayList<String> segyFileNames;
    /**
     * Array of SEGY File objects
     */
    protected ArrayList<Segy> segyFiles = new ArrayList<>();
    /**
     * Table of file information
     */
    protected Table_Abstract headerTable;
    /**
     * Table of header file information
     */
    protected Table_Abstract fileTable;
    /**
     * Index of sequence number column in header table
     */
    protected int sequenceColumnIndex = -1;
    /**
     * Index of path column in header file table
     */
    protected int pathColumnIndex = -1;
    /**
     * Index of directory column in header file table
     */
    protected int directoryColumnIndex = -1;
    /**
     * Index of name column in file table
     */
    protected int fileNameColumnIndex = -1;
    /**
     * Index of directory column in file table
     */
    protected int fileDirectoryColumnIndex = -1;
    /**
     * Counter to keep track of file number
     */
    protected int sequenceNumber;
    /**
     * Dictionary of SEGY trace header fields
     */
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    /**
     * Conversion from inline/crossline to easting/northing
     */
    protected Grid3D_Conversion gridConversion;
    /**
     * Total traces for all files
     */
    protected long totalTraces = 0;
    /**
     * Running count of traces processed
     */
    protected long tracesProcessed = 0;
    /**
     * Number of traces appended to table
     */
    protected long tracesAppended = 0;
    /**
     * Maximum header value found
     */
    protected int maxHeaderValue = Integer.MIN_VALUE;
    /**
     * Minimum header value found
     */
    protected int minHeaderValue = Integer.MAX_VALUE;
    /**
     * Scratch array of input samples
     */
    protected float[] scratchSamples;
    /**
     * Scratch array of interpolated, resampled data
     */
    protected float[] interpolatedSamples;
    /**
     * Number of samples on each input trace
     */
    protected int inputSampleCount;
    /**
     * Input sample interval
     */
    protected float inputSampleInterval;
    /**
     * samples on each trace stored in file
     */
    protected int fileSamplesPerTrace;
    /**
     * Sample interval for trace in file
     */
    protected float fileSampleInterval;
    /**
     * Length of each trace
     */
    protected float traceLength;
    /**
     * Initial size of input scratch buffer
     */
    protected int bufferSize2;
    /**
     * Number of samples to pad to
     */
    protected int paddedSampleCount;
    /**
     * Number of samples in each compression window
     */
    protected int windowSize = 10;
    /**
     * Number of windows in each trace
     */
    protected int windowCount;
    /**
     * Number of bytes in each window
     */
    protected int bytesPerWindow;
    /**
     * Number of bytes in each trace
     */
    protected int bytesPerTrace;
    /**
     * Base trace number, added to trace numbers of compressed imports
     */
    protected long baseTraceCount;
    /**
     * Amplitude pre-processor applied to each ensemble read
     */
    protected RmsNormalizer amplitudeWorker = new RmsNormalizer();
    /**
     * Interpolator to resample compressed traces to the compressed file's sample interval
     */
    protected CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
    /**
     * Table of 89 strings filled once by the static initializer below; every column name, header
     * name, parameter key, message and format in this class is taken from it by index.
     */
    private static final String[] encodedStrings;

    static {
        // Pieces are decoded in turn into consecutive slots of decoded, so the index a string has
        // in encodedStrings is its position in the piece sequence.
        String[] decoded = new String[89];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int pieceLength = '\u0014';
        int key = 28;
        int position = -1;
        boolean lastChunk = false;
        // pieces after the first are prefixed by their length; each is xor-masked with the chunk key
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + pieceLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles through seven constants by character position within a piece and
                // is combined with the current chunk's key before the xor.
                switch (index % 7) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 62;
                        break;
                    case 4:
                        mask = 101;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += pieceLength;
            // When characters remain, the character at position holds the next piece's length; the
            // position++ at the top of the loop then steps past it to the piece's first character.
            if (position < dataLength) {
                pieceLength = data.charAt(position);
                continue;
            }
            // Once the first chunk is used up, the loop switches to the second chunk with its own
            // key and first piece length; lastChunk ends the loop after that second chunk.
            if (lastChunk) {
                break;
            }
            lastChunk = true;
            data = "";
            dataLength = data.length();
            pieceLength = '\f';
            key = 114;
            position = -1;
        }
        encodedStrings = decoded;
    }

    /**
     * Sets the BaseAction state for a fresh, enabled action, with its name taken from the string
     * table and a buffer size of 512.
     */
    public SegyImportAction() {
        modified = true;
        actionName = encodedStrings[38];
        complete = false;
        bufferSize = 512;
        enabled = true;
        cancelled = false;
    }
    /**
     * Run the import action
     *
     * @param monitor progress display
     * @return true if action completed
     */
    @Override
    public boolean execute(IProgressMonitor monitor) {
        // Returns false as soon as validation, table opening or a cancelled import fails; any
        // exception is passed to ExceptionMonitor and also gives false.
        try {
            // confirm project information
            if (!validateProjectParameters()) {
                return false;
            }
            // confirm segy file information
            if (!validateSegyFiles()) {
                return false;
            }

            try {
                // The session parameter overrides the field's default, so writeCompressed is
                // decided here for the whole run; it defaults to false when the key is missing.
                writeCompressed = RefractionSession.getInstance().getParameters().bool_get(encodedStrings[44], false);
                if (writeCompressed) {
                    // Compressed trace numbers continue after the rows already in the session
                    // trace table; importSegy later adds each file's trace count to this base.
                    baseTraceCount = RefractionSession.getInstance().getTraceData().traceTable().rowCount();
                }
            } catch (Exception ace) {
                throw ace;
            }

            // pointers to project and table information
            RefractionSession session = RefractionSession.getInstance();
            // projectFile is stored for the action, but the table paths used by the other methods
            // come from projectPath().
            projectFile = session.PARAMETER_FILE;
            // open output tables
            if (!openTables()) {
                return false;
            }
            // populate tables from segy inputs
            for (Segy segyFile : segyFiles) {
                try {
                    // push file information into table
                    try {
                        // Once started is set, the remaining files are skipped, and the check
                        // after the loop turns the run into a failure.
                        if (!started) {
                            importSegy(segyFile, monitor);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                } catch (Exception ace) {
                    throw ace;
                }
            }

            // tell objects done appending
            traceTable.finishedAppending(null);
            RefractionSession.getInstance().clearOutputs();
            RefractionSession.getInstance().getTraceData().recreateIndexers();
            // After the trace table is closed, a cancelled run returns without saving the header
            // and file tables, the database or the parameters.
            if (started) {
                failureReason = encodedStrings[30];
                failed = true;
                return false;
            }
            // save tables
            headerTable.saveToPath(RefractionSession.getInstance().projectPath());
            fileTable.saveToPath(RefractionSession.getInstance().projectPath());

            // replace missing values
            fillMissingValues(shotTable);
            fillMissingValues(receiverTable);

            // save to database
            saveTablesToDatabase();
            // The session is marked unmodified only after the tables and import summary are
            // stored, and is then saved.
            saveParameters();
            RefractionSession.getInstance().setModified(false);
            session.saveSession();
            // initialize the velocity model, if necessary
            if (session.usesVelocityModel()) {
                // Velocity and depth range for the new model come from the session fields, after
                // the session has set up its own velocity model.
                session.initVelocityModel();
                LinearVelocityModel velocityModel = new LinearVelocityModel();
                velocityModel.setVelocityX(session.velocityX);
                velocityModel.setVelocityY(session.velocityY);
                velocityModel.setDepthRange(session.depthMin, session.depthMax);
                session.setVelocityModel(velocityModel);
            }
            new PanelDialog(false, true);
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }

    }

    /**
     * Open tables for ouput
     *
     * @return true if tables opened/created
     */
    protected boolean openTables() {
        // On any exception the message becomes failureReason and the method returns false, which
        // execute treats as a failed run.
        try {
            // pointers to table information
            String path = RefractionSession.getInstance().projectPath() + "";
            String name, filePath;
            try {
                // open header table
                headerTable = Table_Memory.readTable(path, encodedStrings[4]);
                if (headerTable == null) {
                    throw new Exception(encodedStrings[29]);
                }
            } catch (Exception ace) {
                throw ace;
            }

            try {
                try {
                    // start the sequence number after the existing rows
                    sequenceNumber = 999 + headerTable.row_count();
                    // get header columns
                    sequenceColumnIndex = headerTable.column_indexOfColumn(encodedStrings[54]);
                    pathColumnIndex = headerTable.column_indexOfColumn(encodedStrings[74]);
                    directoryColumnIndex = headerTable.column_indexOfColumn(encodedStrings[50]);
                    // All three header columns are needed, because importSegy writes the sequence
                    // number, name and parent directory into them for each non-compressed file.
                    if (sequenceColumnIndex < 0 || pathColumnIndex < 0 || directoryColumnIndex < 0) {
                        throw new Exception(encodedStrings[46]);
                    }
                } catch (Exception ace) {
                    throw ace;
                }

                // open file table
                try {
                    // read header file table
                    filePath = RefractionSession.getInstance().projectPath() + "" + encodedStrings[87];
                    try {
                        // The file table must already exist on disk; this method does not create
                        // it.
                        if (!Tools_FileSystem.exists_file(filePath)) {
                            throw new Exception(encodedStrings[5]);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                    fileTable = Table_Memory.readTable(path, encodedStrings[59]);
                    // save column indices
                    fileNameColumnIndex = fileTable.column_indexOfColumn(encodedStrings[47]);
                    fileDirectoryColumnIndex = fileTable.column_indexOfColumn(encodedStrings[23]);
                } catch (Exception ace) {
                    throw ace;
                }

                // get tables
                shotTable = RefractionSession.getInstance().shotTable();
                receiverTable = RefractionSession.getInstance().receiverTable();
                // create table parsers
                shotParser = new TableParser(shotTable, false);
                receiverParser = new TableParser(receiverTable, false);

                try {
                    // read the parameter tree to get header range
                    ParameterTree parameterTree = new ParameterTree();
                    name = RefractionSession.getInstance().projectPath() + encodedStrings[60];
                    parameterTree.read(name);
                    maxHeaderValue = parameterTree.int_get(encodedStrings[69], maxHeaderValue);
                    minHeaderValue = parameterTree.int_get(encodedStrings[15], minHeaderValue);
                } catch (Exception ace) {
                    throw ace;
                }

                gridConversion = RefractionSession.getInstance().getGrid3D();

                // open trace table
                name = RefractionSession.getInstance().projectPath() + encodedStrings[28];
                // The appender is created and the table positioned at its end, so appended
                // ensembles follow the rows already stored.
                traceTable = new TraceTable_Huge(name, encodedStrings[11]);
                traceTable.createAppender();
                traceTable.seekToEnd();
            } catch (Exception ace) {
                throw ace;
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            failureReason = e.getMessage();
            failed = true;
            return false;
        }

    }

    /**
     * Check input segy files for validity
     *
     * @return true if files OK
     */
    protected boolean validateSegyFiles() {
        // Builds segyFiles from the parameter list, keeping only readable files not already listed
        // in the project's file table, and sums their trace counts.
        try {
            // confirm parameters
            if (!parameters.stringList_exists(encodedStrings[68])) {
                failureReason = encodedStrings[6];
                failed = true;
                return false;
            }
            // get list
            segyFileNames = parameters.stringList_get(encodedStrings[68]);
            // clear array
            segyFiles.clear();
            // make sure have valid file name(s)
            if (segyFileNames.size() < 1) {
                failureReason = encodedStrings[88];
                failed = true;
                return false;
            }
            // create file objects
            for (String name : segyFileNames) {
                try {
                    // check for trailing path separator
                    boolean found = false;
                    String shortName = name.substring(name.lastIndexOf("") + 1, name.length());
                    try {
                        if (shortName.length() < 1) {
                            String filePath = name.substring(0, name.length() - 1);
                            shortName = filePath.substring(name.lastIndexOf(""), filePath.length());
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                    // parse file name and make sure not already using
                    Table_Abstract table = Table_Memory.readTable(RefractionSession.getInstance().projectPath() + "", encodedStrings[19]);
                    int nameColumnIndex = table.column_indexOfColumn(encodedStrings[47]);
                    try {
                        for (int index = 0; index < table.row_count(); ++index) {
                            String value = table.getString(index, nameColumnIndex);
                            if (value.equalsIgnoreCase(shortName)) {
                                found = true;
                            }
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                    try {
                        // create segy object
                        Segy segy = new Segy();
                        segy.setFileName(name);
                        try {
                            // add to list if file OK and not already imported
                            if (segy.isFileOK() && !found) {
                                segy.setSegyDictionary(segyDictionary);
                                segyFiles.add(segy);
                                totalTraces += segy.traceCount();
                            }
                        } catch (Exception ace) {
                            throw ace;
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                } catch (Exception ace) {
                    throw ace;
                }
            }
            // check again and, possibly, cancel the action
            if (segyFiles.size() < 1) {
                failureReason = encodedStrings[35];
                failed = true;
                return false;
            }
            // Requiring at least one trace also keeps totalTraces above zero, which importSegy
            // relies on when it divides to get the percent done.
            if (totalTraces < 1) {
                failureReason = encodedStrings[80];
                failed = true;
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            failureReason = e.getMessage();
            failed = true;
            return false;
        }

    }

    /**
     * Check project parameters
     *
     * @return true if parameters valid
     */
    protected boolean validateProjectParameters() {
        // Checks that the dictionary settings are present and that the dictionary accepts the
        // named file and its pre-stack layout; each failure sets its own message.
        try {
            // confirm the parameter exists
            if (!parameters.string_exists(encodedStrings[48])) {
                failureReason = encodedStrings[73];
                failed = true;
                return false;
            }
            // confirm open file name
            String value = parameters.string_get(encodedStrings[82]);
            // The value is handed to the shared Segy_Dictionary, which every SEG-Y file later uses
            // to map its trace headers.
            segyDictionary.setOpenFileName(value);
            if (!segyDictionary.isFileNameValid()) {
                failureReason = encodedStrings[37];
                failed = true;
                return false;
            }
            if (!segyDictionary.isValidPreStack()) {
                failureReason = encodedStrings[77];
                failed = true;
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            failureReason = e.getMessage();
            failed = true;
            return false;
        }

    }

    /**
     * Import parameters from SEGY file
     *
     * @param segyFile SEGY file to import trace information from
     * @param monitor progress display
     */
    protected void importSegy(Segy segyFile, IProgressMonitor monitor) {
        // Adds one file to the tables chunk by chunk; exceptions are logged and the method returns
        // normally, so execute carries on with the next file.
        try {
            // stop if cancelled
            if (started) {
                return;
            }
            // get file 
            String trimmedFileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
            File file = new File(trimmedFileName);
            // next sequence number
            ++sequenceNumber;
            // update header table
            try {
                if (!writeCompressed) {
                    int row = headerTable.row_increment();
                    headerTable.putInt(row, sequenceColumnIndex, sequenceNumber);
                    headerTable.putString(row, pathColumnIndex, file.getName());
                    headerTable.putString(row, directoryColumnIndex, file.getParent());
                }
            } catch (Exception ace) {
                throw ace;
            }
            // Every imported file gets a file table row, whatever the value of writeCompressed.
            int row = fileTable.row_increment();
            fileTable.putString(row, fileNameColumnIndex, file.getName());
            fileTable.putString(row, fileDirectoryColumnIndex, file.getParent());
            // set the segy dictionary
            segyFile.setSegyDictionary(segyDictionary);
            // create the ensemble
            Ensemble ensemble = new Ensemble();
            // initialize trace count
            long traceCount = 0;
            int traceNumber = 0;
            // set size of reading chunks
            int chunkSize = 2000;
            // The same array of 2000 trace numbers is refilled for every chunk.
            long[] traceNumbers = new long[chunkSize];
            // read traces
            try {
                for (int offset = 0; offset < segyFile.traceCount(); offset += chunkSize) {
                    // stop if cancelled
                    if (started) {
                        break;
                    }
                    // load trace numbers
                    for (int index = 0; index < traceNumbers.length; ++index) {
                        traceNumbers[index] = index + offset;
                        if (traceNumbers[index] < segyFile.traceCount()) {
                            ++traceNumber;
                        }
                    }
                    // delete traces before re-reading
                    ensemble.clearTraces(false);
                    int traceCount2;
                    // read trace bytes into ensemble
                    segyFile.populateEnsemble(ensemble, traceNumbers, traceNumbers.length, true, writeCompressed);
                    // The normaliser's first output replaces the ensemble reference, so appending
                    // and counting use the normalised traces.
                    amplitudeWorker.performWork(ensemble);
                    ensemble = amplitudeWorker.output(0);
                    try {
                        traceCount2 = ensemble.traceCount();
                        // Empty chunks are not appended; appendEnsemble relies on at least one
                        // trace, because initializeCompression reads trace 0.
                        if (traceCount2 > 0) {
                            appendEnsemble(offset, ensemble);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }

                    // update counters
                    tracesProcessed += ensemble.traceCount();
                    traceCount += ensemble.traceCount();
                    // update display
                    String message = String.format(encodedStrings[75], tracesProcessed, shotTable.row_count(), receiverTable.row_count());
                    monitor.setMessage_Level1(message);
                    message = String.format(encodedStrings[56], shotParser.totalConflicts(), receiverParser.totalConflicts());
                    monitor.setMessage_Level2(message);
                    monitor.setPercentDone(100.0 * (double) tracesProcessed / (double) totalTraces);
                }
            } catch (Exception ace) {
                throw ace;
            }
            try {
                // increment base trace count
                if (writeCompressed) {
                    baseTraceCount += traceCount;
                }
            } catch (Exception ace) {
                throw ace;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Append an ensemble to the output table
     *
     * @param traceIndex index of first trace in ensemble
     * @param ensemble the ensemble with traces to append
     */
    protected void appendEnsemble(long traceIndex, Ensemble ensemble) {
        // Stamps headers, updates the location tables, appends to the trace table and, when
        // compressing, writes packed traces. Exceptions are logged, so a failed chunk does not
        // stop importSegy.
        try {
            // update header range and set fixed header values
            try {
                // The header range is updated before the fixed values below are written into the
                // traces' headers.
                updateHeaderRange(ensemble);
                Tools_Ensemble.setHeaderValue(ensemble, encodedStrings[11], encodedStrings[76], 0, 0, 0);
                // Compressed imports stamp one header field with the constant 1000; otherwise the
                // file's sequence number is stamped, linking each trace to its header table row.
                if (writeCompressed) {
                    Tools_Ensemble.setHeaderValue(ensemble, encodedStrings[11], encodedStrings[71], 0, 1000, 0);
                } else {
                    Tools_Ensemble.setHeaderValue(ensemble, encodedStrings[11], encodedStrings[54], 0, sequenceNumber, 0);
                }
            } catch (Exception ace) {
                throw ace;
            }

            try {
                if (writeCompressed) {
                    // traceIndex is the chunk's first trace within the file; for example, a base
                    // of 10000 and offset 2000 gives 12000 as the first compressed trace number.
                    long traceNumber = baseTraceCount + traceIndex;
                    Tools_Ensemble.setHeaderLong(ensemble, encodedStrings[11], encodedStrings[42], 0, traceNumber, 1);
                } else {
                    Tools_Ensemble.setHeaderLong(ensemble, encodedStrings[11], encodedStrings[22], 0, traceIndex, 1);
                }
            } catch (Exception ace) {
                throw ace;
            }
            Tools_Ensemble.setHeaderValue(ensemble, encodedStrings[11], encodedStrings[65], 0, 0, 0);

            try {
                // update location tables
                shotParser.handleEnsemble(ensemble);
                receiverParser.handleEnsemble(ensemble);
                // set default header value if the segy dictionary lacks the entry
                if (!segyDictionary.hasEntry(encodedStrings[11], encodedStrings[62])) {
                    Tools_Ensemble.setHeaderFloat(ensemble, encodedStrings[11], encodedStrings[27], -9999);
                }
            } catch (Exception ace) {
                throw ace;
            }
            try {
                // set default header value if the ensemble lacks the entry
                if (!ensemble.dictionary().containsEntry(encodedStrings[11], encodedStrings[27])) {
                    Tools_Ensemble.setHeaderFloat(ensemble, encodedStrings[11], encodedStrings[27], -9999);
                }
            } catch (Exception ace) {
                throw ace;
            }
            // set missing values
            Tools_Ensemble.setHeaderFloat(ensemble, encodedStrings[11], encodedStrings[3], -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, encodedStrings[11], encodedStrings[16], -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, encodedStrings[11], encodedStrings[57], -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, encodedStrings[11], encodedStrings[9], -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, encodedStrings[11], encodedStrings[83], -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, encodedStrings[11], encodedStrings[41], -9999);
            // Inline and crossline are computed with the project grid after all other header
            // values are set, just before the traces are appended.
            Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);
            // attach ensemble
            int linesAppended = traceTable.appendEnsemble(ensemble);
            try {
                // write compressed traces
                if (writeCompressed) {
                    // Compression settings are set up again for every ensemble, from its first
                    // trace and the compressed file, before any traces are packed.
                    initializeCompression(ensemble);
                    writeCompressedTraces(ensemble);
                }
            } catch (Exception ace) {
                throw ace;
            }
            // increment count
            tracesAppended += linesAppended;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Update range of header values
     *
     * @param ensemble ensemble whose trace headers are scanned
     */
    protected void updateHeaderRange(Ensemble ensemble) {
        // Widens the stored minimum and maximum with one integer header from every trace; it
        // returns without change when the dictionary lacks the checked entry.
        try {
            // stop if the dictionary lacks the entry
            if (!ensemble.dictionary().containsEntry(encodedStrings[55], encodedStrings[25])) {
                return;
            }
            // update header range
            int index = ensemble.dictionary().getEntryIndex(encodedStrings[11], encodedStrings[12]);
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); ++traceIndex) {
                int headerValue = ensemble.trace(traceIndex).header().getInt(index);
                try {
                    maxHeaderValue = Math.max(maxHeaderValue, headerValue);
                    minHeaderValue = Math.min(minHeaderValue, headerValue);
                } catch (Exception ace) {
                    throw ace;
                }

            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Save import summary to the header parameters file
     */
    protected void saveParameters() {
        try {
            // This local variable hides the inherited parameters field; the summary goes into the
            // session's parameter tree, not into the action's own parameters.
            ParameterTree parameters = RefractionSession.getInstance().getParameters();
            Date now = new Date();
            String dateString = now.toString();
            // The stored trace count grows by the lines appended in this run; for example, 50000
            // stored plus 12000 appended gives 62000.
            long traceCount = parameters.long_get(encodedStrings[78]);
            traceCount += tracesAppended;
            parameters.string_put(encodedStrings[24], dateString);
            // Shot and receiver counts are the full table sizes after the import, including rows
            // that were there before.
            parameters.int_put(encodedStrings[2], shotTable.row_count());
            parameters.int_put(encodedStrings[53], receiverTable.row_count());
            parameters.long_put(encodedStrings[10], traceCount);
            parameters.int_put(encodedStrings[40], maxHeaderValue);
            parameters.int_put(encodedStrings[64], minHeaderValue);
            String name = RefractionSession.getInstance().projectPath() + encodedStrings[26];
            parameters.save(name);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Save tables to database
     */
    protected void saveTablesToDatabase() {
        // Writes the shot, receiver, header and file tables in turn, setting the target name,
        // writing the rows and setting status 0 for each.
        try {
            DatabaseConnection dbc = RefractionSession.getInstance().getDatabase();

            long startTime = System.currentTimeMillis();
            dbc.setTableName(encodedStrings[61]);
            dbc.writeTable(shotTable);
            dbc.setTableStatus(shotTable, 0);

            dbc.setTableName(encodedStrings[1]);
            dbc.writeTable(receiverTable);
            dbc.setTableStatus(receiverTable, 0);

            dbc.setTableName(encodedStrings[68]);
            dbc.writeTable(headerTable);
            dbc.setTableStatus(headerTable, 0);
            
            dbc.setTableName(encodedStrings[19]);
            dbc.writeTable(fileTable);
            dbc.setTableStatus(fileTable, 0);
            
            long endTime = System.currentTimeMillis();
            // The total time for the four writes is printed to standard output in milliseconds.
            System.out.println(encodedStrings[79] + Long.toString(endTime - startTime));

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Replace missing parameter values with defaults
     *
     * @param table to replace values in
     */
    protected void fillMissingValues(Table_Abstract table) {
        // Values below -900000 count as missing: two required columns take their value from
        // fallback columns, and optional columns that exist get 1.0 or 0 instead.
        try {
            // get indices of the required columns and their fallback columns
            int firstColumn = table.column_indexOfColumn(encodedStrings[32]);
            int secondColumn = table.column_indexOfColumn(encodedStrings[84]);
            int firstFallbackColumn = table.column_indexOfColumn(encodedStrings[33]);
            int secondFallbackColumn = table.column_indexOfColumn(encodedStrings[21]);
            table.column_indexOfColumn(encodedStrings[17]);
            // Optional indices stay at -1 when the column is absent; every later use is guarded by
            // a column_exists check.
            int oneDefaultColumn = -1;
            int firstZeroColumn = -1;
            int firstIntColumn = -1;
            int secondIntColumn = -1;
            int secondZeroColumn = -1;
            int thirdZeroColumn = -1;
            int fourthZeroColumn = -1;
            int fifthZeroColumn = -1;
            int sixthZeroColumn = -1;
            int seventhZeroColumn = -1;
            if (table.column_exists(encodedStrings[49])) {
                oneDefaultColumn = table.column_indexOfColumn(encodedStrings[36]);
            }
            if (table.column_exists(encodedStrings[67])) {
                firstZeroColumn = table.column_indexOfColumn(encodedStrings[72]);
            }
            if (table.column_exists(encodedStrings[34])) {
                firstIntColumn = table.column_indexOfColumn(encodedStrings[45]);
            }
            if (table.column_exists(encodedStrings[86])) {
                secondIntColumn = table.column_indexOfColumn(encodedStrings[52]);
            }
            if (table.column_exists(encodedStrings[58])) {
                secondZeroColumn = table.column_indexOfColumn(encodedStrings[39]);
            }
            if (table.column_exists(encodedStrings[63])) {
                thirdZeroColumn = table.column_indexOfColumn(encodedStrings[20]);
            }
            if (table.column_exists(encodedStrings[85])) {
                fourthZeroColumn = table.column_indexOfColumn(encodedStrings[43]);
            }
            if (table.column_exists(encodedStrings[81])) {
                fifthZeroColumn = table.column_indexOfColumn(encodedStrings[7]);
            }
            if (table.column_exists(encodedStrings[8])) {
                sixthZeroColumn = table.column_indexOfColumn(encodedStrings[0]);
            }
            if (table.column_exists(encodedStrings[14])) {
                seventhZeroColumn = table.column_indexOfColumn(encodedStrings[51]);
            }
            // values below -900000 are missing
            for (int row = 0; row < table.row_count(); ++row) {
                // replace missing required values from their fallback columns
                double firstValue = table.getDouble(row, firstColumn);
                double secondValue = table.getDouble(row, secondColumn);
                try {
                    // A missing value is replaced by the same row's fallback column, even when
                    // that fallback is itself missing.
                    if (firstValue < -900000) {
                        double fallbackValue = table.getDouble(row, firstFallbackColumn);
                        table.putDouble(row, firstColumn, fallbackValue);
                    }
                } catch (Exception ace) {
                    throw ace;
                }
                if (secondValue < -900000) {
                    double fallbackValue = table.getDouble(row, secondFallbackColumn);
                    table.putDouble(row, secondColumn, fallbackValue);
                }
                // replace missing optional values with defaults
                if (table.column_exists(encodedStrings[36])) {
                    double value = table.getDouble(row, oneDefaultColumn);
                    try {
                        if (value < -900000) {
                            table.putDouble(row, oneDefaultColumn, 1.0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
                if (table.column_exists(encodedStrings[72])) {
                    double value = table.getDouble(row, firstZeroColumn);
                    try {
                        if (value < -900000) {
                            table.putDouble(row, firstZeroColumn, 0.0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
                // These two columns are read and written as ints, so the threshold is compared to
                // int values.
                if (table.column_exists(encodedStrings[45])) {
                    int value = table.getInt(row, firstIntColumn);
                    try {
                        if (value < -900000) {
                            table.putInt(row, firstIntColumn, 0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
                if (table.column_exists(encodedStrings[52])) {
                    int value = table.getInt(row, secondIntColumn);
                    try {
                        if (value < -900000) {
                            table.putInt(row, secondIntColumn, 0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
                if (table.column_exists(encodedStrings[39])) {
                    double value = table.getDouble(row, secondZeroColumn);
                    try {
                        if (value < -900000) {
                            table.putDouble(row, secondZeroColumn, 0.0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
                if (table.column_exists(encodedStrings[20])) {
                    double value = table.getDouble(row, thirdZeroColumn);
                    try {
                        if (value < -900000) {
                            table.putDouble(row, thirdZeroColumn, 0.0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
                if (table.column_exists(encodedStrings[43])) {
                    double value = table.getDouble(row, fourthZeroColumn);
                    try {
                        if (value < -900000) {
                            table.putDouble(row, fourthZeroColumn, 0.0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
                if (table.column_exists(encodedStrings[7])) {
                    double value = table.getDouble(row, fifthZeroColumn);
                    try {
                        if (value < -900000) {
                            table.putDouble(row, fifthZeroColumn, 0.0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
                if (table.column_exists(encodedStrings[0])) {
                    double value = table.getDouble(row, sixthZeroColumn);
                    try {
                        if (value < -900000) {
                            table.putDouble(row, sixthZeroColumn, 0.0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
                if (table.column_exists(encodedStrings[51])) {
                    double value = table.getDouble(row, seventhZeroColumn);
                    try {
                        if (value < -900000) {
                            table.putDouble(row, seventhZeroColumn, 0.0);
                        }
                    } catch (Exception ace) {
                        throw ace;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Write compressed traces to seismic binary file
     *
     * @param ensemble ensemble with the traces to compress
     */
    protected void writeCompressedTraces(Ensemble ensemble) {
        // Packs each trace as a 4-byte start time followed by windows of a 4-byte gain and
        // windowSize signed bytes, then appends the whole ensemble's bytes to the binary file.
        try {
            // Returns at once for an empty ensemble, so no file is opened and nothing is written.
            if (ensemble.traceCount() < 1) {
                return;
            }
            // allocate byte buffer, if necessary
            int bytes = bytesPerTrace * ensemble.traceCount();
            ByteBuffer buffer = ByteBuffer_Shared.buffer(1, bytes);
            byte[] bytesArray = buffer.array();
            // compress traces
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); ++traceIndex) {
                EnsembleTrace trace = ensemble.trace(traceIndex);
                // get samples from trace
                FloatArrayWrapper samples = trace.data();
                try {
                    // resize arrays if needed
                    if (scratchSamples.length < samples.length()) {
                        scratchSamples = new float[samples.length()];
                    }
                } catch (Exception ace) {
                    throw ace;
                }

                // copy samples from trace
                samples.copyToArray(scratchSamples);
                // interpolate samples
                interpolator.prepareInput(scratchSamples, 0, inputSampleInterval);
                interpolator.interpolate(interpolatedSamples, 0.0f, fileSampleInterval);
                // Each trace's bytes start at a fixed offset of traceIndex times bytesPerTrace, so
                // traces are laid out one after another in the buffer.
                int byteIndex = traceIndex * bytesPerTrace;
                // write start time
                float startTime = 0;
                buffer.putFloat(byteIndex, startTime);
                byteIndex += 4;
                // process windows
                for (int window = 0; window < windowCount; ++window) {
                    // get max range for window
                    float maxValue = 1.0E-20f;
                    for (int widowSample = 0; widowSample < windowSize; ++widowSample) {
                        float amplitude = interpolatedSamples[widowSample + window * windowSize];
                        maxValue = Math.max(maxValue, Math.abs(amplitude));
                    }
                    // compute gain for window
                    float gain = 125.0f / maxValue;
                    // write gain for window
                    buffer.putFloat(byteIndex, gain);
                    byteIndex += 4;
                    // scale amplitudes in window
                    for (int windowSample = 0; windowSample < windowSize; ++windowSample) {
                        float amplitude = interpolatedSamples[windowSample + window * windowSize];
                        try {
                            amplitude *= gain;
                            // write scaled amplitude to byte buffer
                            bytesArray[byteIndex++] = (byte) amplitude;
                        } catch (Exception ace) {
                            throw ace;
                        }
                    }
                }
            }
            // initialize output file
            RandomAccessFile raf = null;
            String filePath = RefractionSession.getInstance().projectPath();
            String name = RefractionSession.getInstance().getProjectName();
            filePath += encodedStrings[70] + name + encodedStrings[13];
            // open file
            raf = new RandomAccessFile(filePath, encodedStrings[66]);
            // seek to end of file
            long fileLength = raf.length();
            raf.seek(fileLength);
            // write compressed data
            raf.write(buffer.array(), 0, bytes);
            raf.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Initialize compressed trace table
     *
     * @param ensemble used to configure the file
     */
    public void initializeCompression(Ensemble ensemble) {

        // Reads the input sample layout from the first trace and the output layout from the
        // compressed seismic file, then works out the window sizes used by writeCompressedTraces.
        try {
            // get sample parameters from trace
            int sampleCount = ensemble.trace(0).data().length();
            float sampleInterval = ensemble.trace(0).data().getSampleInterval();

            try {
                // configure trace buffer and filters
                inputSampleCount = sampleCount;
                inputSampleInterval = sampleInterval;
                // The scratch array starts at bufferSize2 samples, and writeCompressedTraces
                // enlarges it for longer traces.
                scratchSamples = new float[bufferSize2];

                // Intervals below 0.1 are raised to 0.1 before they are passed to the
                // interpolator.
                if (inputSampleInterval < 0.1f) {
                    inputSampleInterval = 0.1f;
                }
            } catch (Exception ace) {
                throw ace;
            }

            // create a CompressedSeismicFile object
            CompressedSeismicFile file = new CompressedSeismicFile();
            // get full file name
            String filePath = RefractionSession.getInstance().projectPath();
            String name = RefractionSession.getInstance().getProjectName();
            filePath += encodedStrings[18] + name + encodedStrings[31];
            try {
                // initialize the file
                file.setFileName(filePath);
                // get sample parameters
                fileSamplesPerTrace = file.samplesPerTrace();
                fileSampleInterval = file.sampleInterval();
                // The output trace length is samples times interval; for example, 1000 samples at
                // 0.002 give 2.0. Negative lengths are clamped to zero.
                traceLength = fileSamplesPerTrace * fileSampleInterval;

                if (traceLength < 0.0f) {
                    traceLength = 0.0f;
                }
            } catch (Exception ace) {
                throw ace;
            }

            // compute windows
            paddedSampleCount = (int) (0.5 + traceLength / fileSampleInterval);
            windowCount = paddedSampleCount / windowSize;
            windowCount = Math.max(windowCount, 1);
            paddedSampleCount = windowCount * windowSize;
            interpolatedSamples = new float[paddedSampleCount];
            // Each window stores a 4-byte float gain and windowSize bytes, and each trace adds a
            // 4-byte start time; with 100 windows that is 1404 bytes.
            bytesPerWindow = 4 + windowSize;
            bytesPerTrace = 4 + bytesPerWindow * windowCount;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }
}
