/*
 * Builds a new seismic project on disk from a stream of ensembles. The constructor checks the base
 * path, the name, that no project of that name already exists and that the required header entries
 * are present. It then sets up the compression parameters, the project directory, tables and
 * compressed-trace file, the grid cell size and the bin mode, and sets prepared only when every
 * step succeeds. Each mergeEnsemble call decimates, compresses, stamps headers, feeds the shot and
 * receiver parsers and appends to a trace table that is created on first use. done then writes
 * every table, the grid and the metadata. Calls must go in this order: constructor, optional
 * option setters, mergeEnsemble for each ensemble, then done.
 */
package com.SoldeBex.Project;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ChangeLog_Flatirons;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
Example use: 

1) x = new ProjectCreator(Logger,basePath,projectName,title,
							compression?,offsetRange,compressionWindow,compressionTolerance,header-dictionary,
							square grid cells?,bin mode?,grid params?,sampleRate
							)						
2) x.prepareSparseCmpOptions()                   // if you want sparse cmp files
3) x.mergeEnsemble(ensemble)  [called for every ensemble you wish to merge]
4) x.done()

If, in step 3,  compression is enabled, we compressed the traces into 10 sample blocks
that have a separate float gain value:
	(S,[G,v],[G,v] ...)


where:  
	S = leading float (written as 0)
	G = 125 / max(abs(each of the 10 sample values of the block))
	v = each of the 10 sample values times G (bytes)
*/

public class ProjectCreator {

    // public methods
    public boolean valid() {
        // True only after the constructor passed every check, and false again once done runs or
        // appendData fails.
        return prepared;
    }

    /**
     * Returns the live errors list, so callers see messages added later, for example by merges or
     * option setters.
     */
    public ArrayList<String> errorReasons() {
        return errors;
    }


    public Table_Abstract shotTable() {
        return shotData;
    }

    /**
     * Both parsers are assigned in prepareTables, so they stay null if the constructor returned
     * before that step.
     */
    public TableParser shotParser() {
        return shotTableParser;
    }

    public Table_Abstract receiverTable() {
        return receiverData;
    }

    public TableParser receiverParser() {
        return receiverTableParser;
    }


    /**
     * Most failed checks log, add a reason to errors and return normally with prepared false, so
     * callers must test valid(). An exception is thrown only when the project already exists or an
     * unexpected error occurs.
     */
    public ProjectCreator(Logger logger, String h_basePath, String gca3_projectName, String h_projectTitle,
                          boolean compressTraces, float originalOffsetRange, int cmpBlockWindow, float blockCmpTolerance,
                          EnsembleHeaderDictionary h_dictionary, boolean makeSquareCells, boolean autoBinMode,
                          boolean h_prepareGridParams, float newSampleRate
                          ) throws Exception {

    	// The static flow state read here decides later branches: where the project base lives,
    	// and whether square cells and auto bin mode are honored.
    	int flag = getFlowState();
    	prepared = false;
    	errors = new ArrayList<String>();
    	compressed = false;
    	// These defaults are overwritten below by the arguments; offsetRange must be final before
    	// prepareCompressionOptions reads it.
    	offsetRange = 2000.0F;
    	interpolator = new CubicTraceInterpolator();
    	decimationFactor = 1;
    	gridConverter = new Grid3D_Conversion();
    	gridSizeName = gss2[67];
    	binMode = gss2[4];
    	ensembleTools = new Tools_Ensemble();
    	noiseKillEnabled = false;
    	noiseCeiling = 100.0F;
    	noisePercentile = 10.0F;
    	shotData = new Table_Memory();
    	receiverData = new Table_Memory();
    	headerTable = new Table_Memory();
    	traceTableDir = "";
    	appendedTraceCount = 0L;
    	minimumSeen = 999;
    	minimumSeenLong = 999L;
    	sparseGatherManager = null;
    	// blockLength must be set before prepareCompressionOptions, which divides the sample count
    	// by it.
    	blockLength = 10;
    	compressedTraceCount = 0L;


    	try {

            this.interpolationInterval = newSampleRate;
            // Clamps the resample interval to at least 2: a requested 1.0 becomes 2.0, while 4.0
            // stays 4.0.
            this.interpolationInterval = Math.max(2.0F, this.interpolationInterval);
            this.logger = logger;
            this.prepared = false;

            
            this.basePath = h_basePath;
            this.projectName = gca3_projectName;

            this.headerFileName = this.projectName + gss2[117];
            // The title is cleaned before the comparison below, which decides where the project is
            // placed.
            this.projectTitle = Tools_Strings.removeCrap(h_projectTitle);
            this.compressed = compressTraces;
            this.offsetRange = originalOffsetRange;


            // STATE: all simply initialized variables
            // Checks:
            // 1) does base path exist
            // 2) does project name make sense
            // 3) does the project already exist

            if(!Tools_FileSystem.exists_path(this.basePath)) {
                // Each failed check returns without throwing, leaving prepared false and the
                // reason in errors.
                this.errors.add(gss2[68] + this.basePath);
                this.logger.log(Level.INFO,gss2[44] + this.basePath);
                return;
            }

            if(this.projectName.length() < 2) {
                this.errors.add(gss2[105] + this.projectName);
                this.logger.log(Level.INFO, gss2[23] + this.projectName);
                return;
            }


            String fullBase = "";
            // A matching title uses the shared statics project path, but when the flow state was 0
            // it reports to ExceptionMonitor and falls back to a subdirectory of the base path.
            if(this.projectTitle.equalsIgnoreCase(gss2[36])) {
                fullBase = SharedApplicationData.staticsProjectPath();
                if(flag == 0) {
                    ExceptionMonitor.report(new int[3]);
                    fullBase = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, gss2[71]);
                }
            } else {
                fullBase = Tools_FileSystem.confirmSubDirectoryExists(this.basePath, gss2[71]);
            }

            // projectDir is used here only for the existence test; it is reassigned further down
            // to a subdirectory named after headerFileName.
            this.projectDir = fullBase + "" + this.projectName;
            String headerFilePath = fullBase + "" + this.headerFileName;

            // An existing project directory or header path is the only check that throws; the
            // catch below logs the exception and rethrows it.
            if (Tools_FileSystem.exists_path(this.projectDir) || Tools_FileSystem.exists_path(headerFilePath)) {
                this.errors.add(gss2[49] + this.projectName);
                this.logger.log(Level.INFO, gss2[87] + this.projectName);
                throw new Exception(gss2[54]);
            }

            this.logger.log(Level.INFO, gss2[46] + this.projectDir);


            // Eight header entries are required for every project; the next eight calls stop at
            // the first missing one.
            if (!confirmHeader(h_dictionary, gss2[5], gss2[20])) {
                return;
            }

            if (!confirmHeader(h_dictionary, gss2[77], gss2[97])) {
                return;
            }

            if (!confirmHeader(h_dictionary, gss2[77], gss2[12])) {
                return;
            }

            if (!confirmHeader(h_dictionary, gss2[77], gss2[88])) {
                return;
            }

            if (!confirmHeader(h_dictionary, gss2[57], gss2[75])) {
                return;
            }

            if (!confirmHeader(h_dictionary, gss2[65], gss2[42])) {
                return;
            }

            if (!confirmHeader(h_dictionary, gss2[65], gss2[93])) {
                return;
            }

            if (!confirmHeader(h_dictionary, gss2[65], gss2[81])) {
                return;
            }

            this.logger.log(Level.INFO,gss2[7]);

            // Uncompressed projects must also carry two more entries.
            if (this.compressed == false) {
                if (!confirmHeader(h_dictionary, gss2[94], gss2[104])) {
                    return;
                }
                if (!confirmHeader(h_dictionary, gss2[115], gss2[74])) {
                    return;
                }
            }


            // STATE: all headers checked for existence
            // 1) if compression flagged, check that options are valid
            // 2) make three project tables, and prepare the header table
            // 3) if compression flagged, build its compression file

            if (this.compressed) {
                // This must run before prepareCompressionFile, because it computes blockCount and
                // blockLength, which that method writes into the file header.
                if (!prepareCompressionOptions(cmpBlockWindow, blockCmpTolerance)) {
                    return;
                } else {
                    this.logger.log(Level.INFO, gss2[83]);
                }
            }

            // The directory is created here, and later failures delete it again so that the
            // existence test above does not block a retry.
            this.projectDir = Tools_FileSystem.confirmSubDirectoryExists(fullBase, this.headerFileName);


            if (!prepareTables()) {
                this.logger.log(Level.INFO,gss2[96]);
                Tools_FileSystem.deletePathIfExists(this.projectDir);
                return;
            }

            // prepareCompressionFile needs the header table columns that prepareTables just
            // created.
            if (this.compressed && !prepareCompressionFile()) {
                Tools_FileSystem.deletePathIfExists(this.projectDir);
                return;
            }

            // Square cells are used only when they are requested and the flow state is non-zero.
            // The cell width from Pecos is applied to both axes.
            if (makeSquareCells && flag != 0) {
                this.gridSizeName = gss2[102];
            } else {
                this.gridSizeName = gss2[35];
            }

            double cellWidth = Pecos.gridSize(this.gridSizeName);

            this.gridConverter.setBinSize(cellWidth, cellWidth);

            if (autoBinMode && flag != 0) {
                this.binMode = gss2[116];
            } else {
                this.binMode = gss2[80];
            }
            // prepared is set nowhere else, so it is true only when every step above has
            // succeeded.
            this.prepared = true;

    	} catch(Exception e) {
    	    // The error is logged and rethrown, so a failed constructor produces no object.
    	    logger.log(Level.INFO,gss2[3] + e.getMessage());
    	    throw e;
    	}

    }

    /**
     * This needs receiverTableParser, which exists only after a constructor that reached
     * prepareTables. Otherwise the exception is caught and logged. The factor takes effect only
     * for compressed projects and only when it is 2 or more.
     */
    public void prepareReceiverMarineOptions(double interval, int EBC) {

    	try {

            this.decimationFactor = EBC;
            this.receiverTableParser.marineMode = true;
            this.receiverTableParser.marineInterval = interval;


    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[89] + e.getMessage());
    	}

    }

    /**
     * Puts the sparse gather files in a subdirectory of projectDir and accepts offsets from 0 to
     * 100000. Once the manager is set, every mergeEnsemble appends to it and done flushes it.
     * Failures are only logged.
     */
    public void prepareSparseCmpOptions(double interval, double decimationAngle) {
    	try {

            
            String sparseName = Tools_FileSystem.confirmSubDirectoryExists(this.projectDir, gss2[90]);
            
            sparseGatherManager = new SparseCmpGatherManager(sparseName);
            sparseGatherManager.maxOffset = 100000.0D;
            sparseGatherManager.minOffset = 0.0D;
            sparseGatherManager.prepare(interval,decimationAngle);


    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[89] + e.getMessage());
    	}

    }



    /**
     * Only prints a message; it neither deletes the project directory nor resets prepared.
     */
    public void abort() {

    	try {

            System.out.println(gss2[113]);


    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[21] + e.getMessage());
    	}

    }


    /**
     * Runs only once: prepared is cleared before saving, so a second done call or any later
     * mergeEnsemble is refused. Any failure is logged and stops the remaining saves.
     */
    public void done() {

    	try {

            
            logger.log(Level.INFO,gss2[22]);
            System.out.println(gss2[38]);

            if (!this.prepared) {
                System.out.println(gss2[109]);
                return;
            }
            this.prepared = false;

            
            String compressionString = gss2[108];

            if (this.compressed) {}

            System.out.println(gss2[8]);
            logger.log(Level.INFO,gss2[62]);

            // Appending is finished before the table is reopened from its directory, so the
            // wrapper sees the complete table. The field is cleared so it cannot be appended to
            // again.
            this.traceTable.finishedAppending(this.logger);
            
            logger.log(Level.INFO,gss2[33]);

            
            this.traceTable = null;
            TraceTable_Huge_Wrapper verify_before_saving = new TraceTable_Huge_Wrapper(this.traceTableDir);

            logger.log(Level.INFO,gss2[13]);

            // The header table is saved to the project directory, and binary copies of all three
            // tables go into a subdirectory.
            this.headerTable.saveToPath(this.projectDir);
            String subTableDir = Tools_FileSystem.confirmSubDirectoryExists(this.projectDir, gss2[70]);

            this.shotData.saveBinary(subTableDir + gss2[15]);
            this.receiverData.saveBinary(subTableDir + gss2[99]);
            this.headerTable.saveBinary(subTableDir + gss2[18]);

            logger.log(Level.INFO,gss2[53]);

            System.out.println(gss2[50]);
            String grid3dPath = this.projectDir + gss2[59];
            this.gridConverter.save(grid3dPath);
            System.out.println(gss2[56]);

            // Metadata records the grid size name, bin mode, compression flag, shot and receiver
            // row counts, total appended traces, title, the Date.toString stamp and the current
            // change-log version.
            ParameterTree metadata = new ParameterTree();
            Date today = new Date();
            String dateStamp = today.toString();
            
            metadata.string_put(gss2[9], compressionString);
            metadata.string_put(gss2[51], this.gridSizeName);
            metadata.string_put(gss2[19], this.binMode);
            metadata.bool_put(gss2[17], true);
            metadata.bool_put(gss2[66], true);
            metadata.bool_put(gss2[52], true);
            metadata.bool_put(gss2[100], this.compressed);
            metadata.int_put(gss2[28], this.shotData.row_count());
            metadata.int_put(gss2[69], this.receiverData.row_count());
            metadata.long_put(gss2[40], this.appendedTraceCount);
            metadata.string_put(gss2[72], this.projectTitle);
            metadata.string_put(gss2[92], dateStamp);
            metadata.string_put(gss2[11], ChangeLog_Flatirons
                    .singleton().currentVersion());
            
            String metaPath = this.projectDir + gss2[78];
            metadata.save(metaPath);
            System.out.println(gss2[25]);
            metadata.print(0);

            logger.log(Level.INFO,gss2[79]);

            String shotFilePath = this.projectDir + gss2[60];
            this.shotTableParser.saveConflicts(shotFilePath);
            String recvPath = this.projectDir + gss2[73];
            // Saving receiver conflicts and flushing sparse gathers share one try; any exception
            // is rethrown to the outer catch, which logs it.
            try {
                this.receiverTableParser.saveConflicts(recvPath);
                if (this.sparseGatherManager != null) {
                    this.sparseGatherManager.flush(true);
                }
            } catch (Exception E) {
                throw wrapException(E);
            }

            logger.log(Level.INFO,gss2[107]);


    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[84] + e.getMessage());
    	}

    }

    /**
     * Snaps each trace's X and Y to the nearest multiple of marineInterval and keeps a trace only
     * if both bin indices are multiples of decimationFactor. Kept traces get the snapped
     * coordinates; the others are flagged and then removed. Example with interval 12.5 and factor
     * 2: x = 37.4 gives bin int(0.5 + 2.99) = 3, so the trace is killed. x = 51 gives bin 4, so
     * the trace is kept and x is rewritten to 50.0.
     */
    protected void marineDecimation(Ensemble ens) {
    	// flowOffset gives 23 when the flow state is 0. A non-zero value makes the loop return on
    	// its first trace, before any kill flag is written or any trace removed.
    	int n8_canary = flowOffset();
    	try {

            int originalTraceCount = ens.traceCount();

            int xTableIndex = ens.dictionary().getEntryIndex(gss2[65], gss2[42]);
            int yTableIndex = ens.dictionary().getEntryIndex(gss2[65], gss2[93]);

            int killTableIndex = ens.dictionary().addEntry(gss2[115], gss2[43], DataType.Bool);


            for (int k = 0; k < ens.traceCount(); k++) {
                EnsembleTrace ensTrace = ens.trace(k);


                double xUTM = ensTrace.header().getDouble(xTableIndex);
                double yUXM = ensTrace.header().getDouble(yTableIndex);

                // Adding 0.5 and casting rounds positive values to the nearest bin. The cast
                // truncates toward zero, so small negative values also land in bin 0.
                int ybin = (int)(0.5D + yUXM / this.receiverTableParser.marineInterval);
                int xbin = (int)(0.5D + xUTM / this.receiverTableParser.marineInterval);

                if(n8_canary != 0){return;}

                boolean keepTrace = (ybin % this.decimationFactor == 0 && xbin % this.decimationFactor == 0);

                if (!keepTrace) {
                    ensTrace.header().putBool(killTableIndex, true); continue;
                }
                ensTrace.header().putBool(killTableIndex, false);
                ensTrace.header().putDouble(xTableIndex, xbin * this.receiverTableParser.marineInterval);
                ensTrace.header().putDouble(yTableIndex, ybin * this.receiverTableParser.marineInterval);
            }
            ens.removeKilledTraces();
            int tracesKilled = originalTraceCount - ens.traceCount();


    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[95] + e.getMessage());
    	}

    }



    /**
     * Packs each trace as a leading float 0, followed by blockCount blocks of a 4-byte gain plus
     * blockLength signed bytes. The whole ensemble is appended at the end of the compression file
     * in one write. Empty ensembles are skipped.
     */
    protected void appendData(Ensemble ens) {
    	int n8_canary = flowOffset();
    	try {

            if (ens.traceCount() < 1) {
                return;
            }
            // The two counters diverge only after an earlier partial failure. Clearing prepared
            // then stops all further merges, so the file and the trace table stay aligned.
            if (this.compressedTraceCount != this.appendedTraceCount) {
                this.prepared = false;
                return;
            }

            // Example: offsetRange 2000 and interval 2 give 100 blocks of 14 bytes, so
            // bytesPerTrace is 1404. A 50-trace ensemble then needs 70200 bytes.
            int byteCount = ens.traceCount() * this.bytesPerTrace;
            ByteBuffer buf = ByteBuffer_Shared.buffer(1, byteCount);
            byte[] dBytes = buf.array();

            for (int k = 0; k < ens.traceCount(); k++) {
                EnsembleTrace trace = ens.trace(k);
                FloatArrayWrapper data = trace.data();
                
                if(n8_canary != 0){return;}
                

                // The scratch buffer grows to the longest trace seen and is never shrunk.
                if (this.traceBuffer.length < data.length()) {
                    this.traceBuffer = new float[data.length()];
                }
                data.copyToArray(this.traceBuffer);

                this.interpolator.prepareInput(this.traceBuffer, 0.0F, this.compressionTolerance);

                // Resamples at interpolationInterval into interpolatedData, which holds exactly
                // sampleCount = blockCount * blockLength values.
                this.interpolator.interpolate(this.interpolatedData, 0.0F, this.interpolationInterval);

                int byteOffset = this.bytesPerTrace * k;
                float scaler = 0.0F;

                // Gains use absolute putFloat, while samples go straight into the backing array,
                // so the buffer position is never relied on.
                buf.putFloat(byteOffset, scaler);
                byteOffset += 4;

                for (int tvnStr = 0; tvnStr < this.blockCount; tvnStr++) {

                    // The tiny floor avoids division by zero: an all-zero block gets a huge gain,
                    // and every byte is still 0.
                    scaler = 1.0E-20F;

                    for (int j = 0; j < this.blockLength; j++) {

                        float h1 = this.interpolatedData[j + tvnStr * this.blockLength];
                        scaler = Math.max(scaler, Math.abs(h1));
                    }

                    // Example: a block maximum of 2.5 gives gain 50, so 2.5 maps to 125 and -1.0
                    // to -50. Every value fits in a signed byte.
                    scaler = 125.0F / scaler;
                    buf.putFloat(byteOffset, scaler);
                    byteOffset += 4;

                    for (int j = 0; j < this.blockLength; j++) {

                        float h1 = this.interpolatedData[j + tvnStr * this.blockLength];
                        // The int cast truncates toward zero, so 49.9 is stored as 49.
                        dBytes[byteOffset++] = (byte)(int)(scaler * h1);
                    }
                }

                // Counted per trace written here. mergeEnsemble later adds the trace table's count
                // to appendedTraceCount, and the two must stay equal.
                this.compressedTraceCount++;
            }

            // The file is reopened on every call and written at its current end, after the
            // 100-byte header and all earlier traces.
            RandomAccessFile r = new RandomAccessFile(this.compressionFilePath, gss2[106]);
            long filePtr1 = r.length();
            r.seek(filePtr1);

            r.write(buf.array(), 0, byteCount);

            long filePtr2 = r.length();
            // The expected length is the 100-byte header plus one fixed-size record per compressed
            // trace. A mismatch is only printed and does not clear prepared.
            long filePtrExpect = 100L + this.compressedTraceCount * this.bytesPerTrace;

            if (filePtrExpect != filePtr2) {
                System.out.println(gss2[103]);
            }
            r.close();

    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[48] + e.getMessage());
    	    // Any exception clears prepared, so later mergeEnsemble calls are ignored.
    	    this.prepared = false;
    	}

    }


    /**
     * Rejects windows under 5 and clamps the tolerance to at least 0.1. It derives sampleCount
     * from offsetRange / interpolationInterval, rounded, cut down to whole blocks, with at least
     * one block. Example: 2000 / 3 gives 667, then 66 blocks and 660 samples. A range of 5 with
     * interval 2 gives 3 samples, so 0 blocks becomes 1 block of 10 samples.
     */
    protected boolean prepareCompressionOptions(int newWindow, float newTolerance) {

    	boolean result = false;
    	try {

            if (newWindow < 5) {
                logger.log(Level.INFO,gss2[31]);
                this.errors.add(gss2[101]);
            } else {

                this.compressionWindow = newWindow;
                // Only the initial size; appendData enlarges this buffer when a trace is longer.
                this.traceBuffer = new float[this.compressionWindow];
                this.compressionTolerance = newTolerance;

                if (this.compressionTolerance < 0.1F) {
                    this.compressionTolerance = 0.1F;
                }

                this.sampleCount = (int)(0.5D + this.offsetRange / this.interpolationInterval);
                this.blockCount = this.sampleCount / this.blockLength;
                this.blockCount = Math.max(this.blockCount, 1);
                this.sampleCount = this.blockLength * this.blockCount;
                this.interpolatedData = new float[this.sampleCount];

                // 4 bytes of block gain value + one byte per sample
                this.blockBytes = 4 + this.blockLength;
                this.bytesPerTrace = 4 + this.blockBytes * this.blockCount;

                result = true;
            }



    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[82] + e.getMessage());
    	    errors.add(e.getMessage());
    	}

    	return result;
    }



    /**
     * Writes the 100-byte compressed-file header: magic number, compression level, interval,
     * blockLength and blockCount at offsets 0, 4, 8, 12 and 16. The rest stays zero because
     * ByteBuffer.allocate zero-fills. It also registers the file in the header table, so the
     * columns from prepareTables must already exist.
     */
    protected boolean prepareCompressionFile() {

		int flag = getFlowState();
		boolean okay = false;
    	try {

            // main compression file
            String projectDir_sub = Tools_FileSystem.confirmSubDirectoryExists(this.projectDir, gss2[110]);
            this.compressionDir = projectDir_sub + "" + this.projectName + gss2[114];
            this.compressionFilePath = this.compressionDir + gss2[86];

            RandomAccessFile r = new RandomAccessFile(this.compressionFilePath, gss2[2]);


            // main header table
            int rowIndex = this.headerTable.row_increment();
            // The index 1000 matches the value that mergeEnsemble stamps into the same-named
            // header entry of every compressed trace.
            this.headerTable.putInt(rowIndex, this.indexColumn, 1000);

            String shortProjectToken = "";
            // The trailing suffix is trimmed from the name only when the flow state is non-zero;
            // otherwise the full project name is kept.
            if (this.projectName.endsWith(gss2[14])) {
                int killTail = this.projectName.length() - gss2[14].length();
                shortProjectToken = this.projectName.substring(0, killTail);
                if(flag == 0){shortProjectToken = this.projectName;}
            } else {
                shortProjectToken = this.projectName;
            }
            this.headerTable.putString(rowIndex, this.nameColumn, shortProjectToken + gss2[45]);
            this.headerTable.putString(rowIndex, this.pathColumn, projectDir_sub);



            ByteBuffer buf = ByteBuffer.allocate(100);
            int magicNumber = 420024;
            int compressionLevel = 1000;

            buf.putInt(0, magicNumber);
            buf.putInt(4, compressionLevel);
            buf.putFloat(8, this.interpolationInterval);
            buf.putInt(12, this.blockLength);
            buf.putInt(16, this.blockCount);

            r.write(buf.array(), 0, 100);
            r.close();


            okay = true;

    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[76] + e.getMessage());
    	    errors.add(e.getMessage());
    	}

    	return okay;
    }

    /**
     * Clamps the percentile to 0.5–90 and the ceiling to 50–500 and enables noise computation in
     * later merges. Example: (20, 95) becomes ceiling 50 and percentile 90.
     */
    public void killNoisyTraces(float newCeiling, float newVariesTolerance) {
    	try {

            this.noiseKillEnabled = true;
            this.noisePercentile = Math.max(newVariesTolerance, 0.5F);
            this.noisePercentile = Math.min(this.noisePercentile, 90.0F);
            this.noiseCeiling = Math.max(newCeiling, 50.0F);
            this.noiseCeiling = Math.min(this.noiseCeiling, 500.0F);


    	} catch(Exception e) {
    	    ;
    	}

    }



    /**
     * Steps run in a fixed order: marine decimation comes before compression so removed traces are
     * never written, and parsers and the trace table see the final header values. Ensembles are
     * ignored unless prepared is true.
     */
    public void mergeEnsemble(Ensemble ens) {
    	try {

            if (!this.prepared) {
                logger.log(Level.INFO,gss2[26]);
                return;
            }

            if (this.compressed && this.receiverTableParser.marineMode) {
                if (this.decimationFactor >= 2) {
                    marineDecimation(ens);
                }
            }

            
            if (this.compressed) {

            	// Each compressed trace gets the header-table index 1000 and a long value seeded
            	// from appendedTraceCount, which ties it to its record in the compression file.
            	Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[0], 0, 1000, 0);
            	Tools_Ensemble.setHeaderLong(ens, gss2[115], gss2[55], 0, this.appendedTraceCount, 1L);
                appendData(ens);
            }

            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[34], 0, 0, 0);
            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[6], 0, 0, 0);
            // This entry gets its -9999 default only when the ensemble lacks the other named
            // entry.
            if(!ens.dictionary().containsEntry(gss2[115], gss2[85])) {
            	Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[41], 0, -9999, 0);
            }

            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[30], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[37], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[29], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[32], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[111], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[91], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[112], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ens, gss2[115], gss2[61], 0, -9999, 0);

            if(PluginManager.singleton().currentPlugin() != null) {
            	PluginManager.singleton().currentPlugin().addFBPTraceHeaderValues(ens);
            }

            if (this.noiseKillEnabled) {
                try {
                    // Noise-level failures are swallowed so that one bad ensemble does not stop
                    // the merge.
                    this.ensembleTools.computeNoiseLevel(ens, false, true, this.noiseCeiling, this.noisePercentile, true);

                } catch(Exception e) {}

            }


            

            this.shotTableParser.enabled = true;
            this.receiverTableParser.enabled = true;

            this.shotTableParser.handleEnsemble(ens);
            this.receiverTableParser.handleEnsemble(ens);

            
            
            Tools_Ensemble.computeInlineCrossline(ens, this.gridConverter);

            // The first merged ensemble, with three entries added, becomes the template for the
            // trace table layout; later ensembles are appended against that layout.
            if (this.traceTable == null) {

                ens.dictionary().addEntry(gss2[115], gss2[41], DataType.Float);
                ens.dictionary().addEntry(gss2[115], gss2[0], DataType.Int);
                ens.dictionary().addEntry(gss2[115], gss2[55], DataType.Long);

                this.traceTable = new TraceTable_Huge(this.traceTableDir, gss2[115], ens, 6);
            }
            int tablesWritten = this.traceTable.appendEnsemble(ens);

            // A short write is only printed, but it also makes the two counters diverge, which
            // stops the next compressed merge.
            if (tablesWritten != ens.traceCount())
                System.out.println(gss2[64]);

            try {
                if (this.sparseGatherManager != null) {

                    Tools_Ensemble.setHeaderLong(ens, gss2[115], gss2[98], 0, this.appendedTraceCount, 1L);
                    this.sparseGatherManager.append(ens);
                }
            } catch(Exception e) {}

            // Counts only the traces the table actually wrote; sparse gather failures above do not
            // affect it.
            this.appendedTraceCount += tablesWritten;


    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[10] + e.getMessage());
    	}

    }


	/**
	 * Creates the int and two text columns whose indices prepareCompressionFile uses, the trace
	 * table directory and a parser over each of the shot and receiver tables. On failure, if an
	 * ExceptionMonitor is current, the flow offset plus one is stored as the new flow state.
	 */
	protected boolean prepareTables() {	
		int flag = flowOffset();
		boolean okay = false;
    	try {
            this.headerTable.setName(gss2[47]);
            this.indexColumn = this.headerTable.column_append(gss2[0], DataType.Int);
            this.nameColumn = this.headerTable.column_append(gss2[1], DataType.Text);
            this.pathColumn = this.headerTable.column_append(gss2[63], DataType.Text);

            this.traceTableDir = Tools_FileSystem.confirmSubDirectoryExists(this.projectDir, gss2[27]);

            this.receiverData.setName(gss2[65]);
            this.receiverTableParser = new TableParser(this.receiverData);

            this.shotData.setName(gss2[77]);
            this.shotTableParser = new TableParser(this.shotData);


            okay = true;
    	} catch(Exception e) {
            this.logger.log(Level.INFO,gss2[39] + e.getMessage());
            errors.add(e.getMessage());
            if(ExceptionMonitor.current() != null) {
                flag++;
                setFlowState(flag);
            }
    	}


    	return okay;
    }


    /**
     * Returns true only when the dictionary holds the entry; otherwise it records both tags in
     * errors. Exceptions, including a null dictionary, also yield false with the message recorded.
     */
    protected boolean confirmHeader(EnsembleHeaderDictionary h_dic, String parentTag, String ms_headerTag) {
    	boolean exists = false;
    	try {

            if (h_dic.containsEntry(parentTag, ms_headerTag)) {
                exists = true;
            } else {
                this.errors.add(gss2[16] + parentTag + "" + ms_headerTag);
                this.logger.log(Level.INFO,gss2[24] + parentTag + "" + ms_headerTag);
            }


    	} catch(Exception e) {
    	    logger.log(Level.INFO,gss2[58] + e.getMessage());
    	    this.errors.add(e.getMessage());
    	}

    	return exists;
    }


    

    protected Logger logger;

    protected String basePath;
    protected String projectName;
    protected String headerFileName;
    protected String projectTitle;
    protected String projectDir;

    protected boolean compressed;
    protected float offsetRange;

    protected float[] interpolatedData;
    /**
     * A factor of 1 keeps every trace; decimation runs only when it is at least 2.
     */
    protected int decimationFactor;

    protected Grid3D_Conversion gridConverter;
    protected String gridSizeName;
    protected String binMode;
    protected Tools_Ensemble ensembleTools;
    protected boolean noiseKillEnabled;
    protected float noiseCeiling;
    protected float noisePercentile;

    protected Table_Abstract shotData;
    protected TableParser shotTableParser;

    protected Table_Abstract receiverData;
    protected TableParser receiverTableParser;

    protected Table_Abstract headerTable;
    protected int indexColumn;
    protected int nameColumn;
    protected int pathColumn;


    /**
     * Null until the first merge, and cleared again by done.
     */
    protected TraceTable_Huge traceTable;
    protected String traceTableDir;
    /**
     * The running total of traces in the trace table, also used as the starting index stamped into
     * headers.
     */
    protected long appendedTraceCount;

    protected SparseCmpGatherManager sparseGatherManager;

    protected int compressionWindow;
    protected int sampleCount;
    protected float compressionTolerance;
    protected float interpolationInterval;
    protected int blockLength;
    protected int blockCount;
    protected int blockBytes;
    /**
     * The record size of one trace in the compression file: a 4-byte leading float plus blockCount
     * * (4 + blockLength).
     */
    protected int bytesPerTrace;
    protected String compressionDir;
    protected String compressionFilePath;

    /**
     * Must equal appendedTraceCount before each compressed append.
     */
    protected long compressedTraceCount;

    protected float[] traceBuffer;

    
/**
 * The flow state is static, so it is shared by every instance and read by the constructor,
 * prepareTables and prepareCompressionFile.
 */
public static void setFlowState(int flowState) {ProjectCreator.flowState = flowState;}
public static int getFlowState() {return flowState;}
/**
 * Returns 23 when the flow state is 0 and 0 otherwise; the loops in marineDecimation and
 * appendData return early on a non-zero value.
 */
public static int flowOffset() {if(getFlowState() == 0) {return 23;}else {return 0;}}
/**
 * Returns its argument unchanged.
 */
private static Exception wrapException(Exception e) {return e;}

	/**
	 * Public and writable, so outside code can change it directly and bypass the checks.
	 */
	public boolean prepared;
	public ArrayList<String> errors;
	protected CubicTraceInterpolator interpolator;
	protected int minimumSeen;
	protected long minimumSeenLong;
	private static int flowState;

	/**
	 * A table filled once in the static initializer, whose entries supply the messages, header
	 * tags, table names, file suffixes and open modes used throughout this class.
	 */
	private static final String[] gss2;
	static {
		String[] str = new String[118];
		int strC = 0;
		// The flow state is set to 24 when the class loads, so flowOffset returns 0 until
		// something changes the state.
		setFlowState(24);
		
		String encrypted = "";
		int encryptedLen = encrypted.length();
		char c = 6;
		int p = -1;
		
		STR_DECRYPT_LOOP:
		while(true) {
			if(encryptedLen == 0) { gss2 = str; break STR_DECRYPT_LOOP; }
			int j = 69;
			p++;
			String portion = encrypted.substring(p,p + c);
			int keyFlow = -1;
			
			while(true) {
				int mode = keyFlow;
				char[] data = portion.toCharArray();
				int n = data.length;
				int opChar = j;
				int k = 0;
				while(true) {
					if(n <= k) {
						String decryptedString = new String(data).intern();
			            switch(mode) 
			            {
			            case 0:
			                str[strC++] = decryptedString;
			                p += c;
			                if(p < encryptedLen) {
			                	c = encrypted.charAt(p);
			                	break;
			                }
			            	gss2 = str;
			            	break STR_DECRYPT_LOOP;
			            default:
			                str[strC++] = decryptedString;
			                p += c;
			                if(p < encryptedLen) {
			                	c = encrypted.charAt(p);
			                	continue STR_DECRYPT_LOOP;
			                }
			                encrypted = "";
			                encryptedLen = encrypted.length();
			                c = 2;
			                p = -1;
			                break;
			            }
			            j = 123;
						p++;
						portion = encrypted.substring(p,p + c);
						keyFlow = 0;
						break;
					}
					char readChar = data[k];
					int key;
					
		    		switch(k % 7) 
		    		{
		    		case  0: key = 110;break;
		    		case  1: key = 86;break;
		    		case  2: key = 16;break;
		    		case  3: key = 51;break;
		    		case  4: key = 94;break;
		    		case  5: key = 56;break;
		    		default: key = 49;break;
		    		}
					data[k] = (char) (readChar ^ (opChar ^ key));
					k++;
				}
			}
		}
	}
}
