/*
 * Writes a SEG-Y file with one trace for each grid cell, where each sample is the layer velocity
 * at a regular depth below a common top. execute loads the top surface, then layer surfaces
 * 1..modelCount and velocities 0..modelCount, all onto Guards built from one prepared grid
 * conversion. It then scans the grids to find the highest top and the lowest base, which set the
 * length of the depth axis and the number of samples. It fills the shared depthDelays buffer once
 * per cell and appends one ensemble per inline. Any exception is passed to ExceptionMonitor, sets
 * failureReason and failed, and makes execute return false.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;
import java.util.List;

public class DelayTimeExporter extends BaseAction {


    protected double reference_x = 100.0;
    protected double reference_y = 100.0;


    // Minimum and maximum fields
    protected double                    maxDistance = 10000.0;
    protected double                    minTime     = Double.MAX_VALUE;
    protected double                    maxTime     = Double.MIN_VALUE;
    protected double                    maxDepth    = 200.0;


    // Vertical configuration
    protected boolean                   enabled3       = true;
    /**
     * Overwritten in execute with the number of depth samples per trace; the default of 100 only
     * holds before the first run.
     */
    protected int                       numIterations  = 100;
    protected int                       iteration      = 1;
    /**
     * Depth step for each sample; execute resets it to 10 when the session uses feet and to 2.5
     * otherwise.
     */
    protected float                     deltaIteration = 10.0f;


    // Storage
    protected float[]                   depthDelays;
    protected float[]                   depthTimes;
    protected Guard                     timeGrid;
    protected float[][]                 timeGridValues;
    protected Guard                     velocityGrid;
    protected float[][]                 velocityGridValues;
    protected Guard                     firstLayerGrid;
    protected float[][]                 firstLayerGridValues;
    protected Guard                     lastLayerGrid;
    protected float[][]                 lastLayerGridValues;
    protected Guard                     referenceGrid;
    protected float[][]                 referenceGridValues;

    /**
     * Fixed-position string table filled once by the static block below; header names, the file
     * suffix and the action name are all taken from it by index.
     */
    private static final String[]       labels;

    // Decodes the label table
    static {
        // Up to 16 entries; count points at the next free slot.
        String[] decoded = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Length of the first chunk; the length of each later chunk is read from the character
        // that follows the previous chunk.
        char chunkLength = '\u0014';
        int position = -1;
        int key = 104;
        boolean secondBlock = false;
        // Each pass takes one chunk, XORs every character with the block key combined with a mask,
        // and interns the result into the next slot.
        while (encodedLength > 0) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int mask;
                // The mask repeats every seven characters, based on the character's position
                // within the chunk.
                switch (charIndex % 7) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 85;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 107;
                        break;
                    default:
                        mask = 34;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // The position moves past the chunk; if data remains, the character there holds the
            // next chunk length, and the next pass's increment steps over it.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // After the first block ends, a second block is loaded with its own key and first
            // chunk length; once the second block ends, the loop stops.
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\t';
            position = -1;
            key = 70;
            secondBlock = true;
        }
        labels = decoded;
    }


    // Constructor
    public DelayTimeExporter() {
        this.modified   = true;
        // The action name comes from slot 15 of the label table; complete starts false until a run
        // is done.
        this.actionName = labels[15];
        this.complete   = false;
        this.bufferSize = 512;
    }

    @Override
    protected void afterLoad()
    {
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {

        // Create Segy file
        try {

            // Loads elevation grids
            RefractionSession session = RefractionSession.getInstance();
            // Every Guard built below uses this clone, so RefractionUtils.prepare affects all the
            // loaded grids the same way.
            Grid3D_Conversion conversion = session.createGuard().clone();

            try {

                // Prepare grid
                RefractionUtils.prepare(conversion);

                // Decide on iteration step
                deltaIteration = 10.0f;
                if (!session.units_feet()) {
                    deltaIteration = 2.5f;
                }
            }
            catch(Exception ex) {
                // Rethrown so the outer catch records the failure and returns false.
                throw ex;
            }

            // Loops to create arbitrary size list
            int modelCount = session.getDelayTimeSettings().getDelayTimeList().getLayerCount();
            List<float[][]> elevationValues = new ArrayList<float[][]>();
            List<float[][]> velocityValues = new ArrayList<float[][]>();
            Guard testGuard = new Guard(conversion);
            // Keeps the top-surface guard; its X/Y lookup supplies each trace's coordinates later.
            Guard firstGuard = testGuard;

            try {
                RefractionUtils.load(testGuard, labels[2], 2);
            }
            catch(Exception ex) {
                throw ex;
            }
            elevationValues.add(testGuard.getValues());

            for (int index = 1; index <= modelCount; index++) {

                // Loads elevation values
                testGuard = new Guard(conversion);

                try {
                    RefractionUtils.load(testGuard, Pecos.getColNameElev(index), 2);
                }
                catch(Exception ex) {
                    throw ex;
                }

                elevationValues.add(testGuard.getValues());
            }

            for (int index = 0; index <= modelCount; index++) {

                // Loads velocity values
                testGuard = new Guard(conversion);

                try {
                    RefractionUtils.load(testGuard, Pecos.getColNameVel(index), 2);
                }
                catch(Exception ex) {
                    throw ex;
                }

                velocityValues.add(testGuard.getValues());
            }

            float[][] firstElevationValues = elevationValues.get(0);
            // With modelCount 0, the top and base are the same grid.
            float[][] lastElevationValues = elevationValues.get(modelCount);

            // Size out
            int inlineCount = firstElevationValues.length;
            // The crossline count is read from the first inline, so the grids must hold at least
            // one inline.
            int crosslineCount = firstElevationValues[0].length;
            // Sentinels that any real value replaces: shallowElevation becomes the highest top and
            // deepElevation the lowest base.
            float shallowElevation = -1.0e20f;
            float deepElevation = 1.0e20f;

            // Outer loop
            for (int xTrace = 0; xTrace < inlineCount; xTrace++) {
                for (int yTrace = 0; yTrace < crosslineCount; yTrace++) {

                    // Extents
                    if (firstElevationValues[xTrace][yTrace] > shallowElevation) {
                        shallowElevation = firstElevationValues[xTrace][yTrace];
                    }

                    if (lastElevationValues[xTrace][yTrace] < deepElevation) {
                        deepElevation = lastElevationValues[xTrace][yTrace];
                    }
                }
            }

            // Compute step interval
            float depthStep = deltaIteration;

            // Pads 10 steps above and 100 steps below, then snaps both ends to multiples of the
            // step. With step 2.5, top 103.7 and base 20: 128.7 gives index1 51 and shallow 127.5;
            // -230 gives index2 -92; so there are 144 samples.
            shallowElevation += 10.0f * depthStep;
            int index1       = (int) (shallowElevation / depthStep);

            shallowElevation = index1 * depthStep;

            deepElevation -= 100.0f * depthStep;
            int index2 = (int) (deepElevation / depthStep);

            deepElevation = index2 * depthStep;
            // The count includes both ends of the depth axis.
            numIterations = index1 - index2 + 1;

            // Time and depth storage
            depthDelays = new float[numIterations];
            depthTimes = new float[numIterations];

            // Create segy object
            Segy_Exporter segy = new Segy_Exporter();


            // Build file name
            segy.fileName = session.projectPath()
                     + labels[12];
            // Samples are spaced by the depth step rather than by time.
            segy.sampleInterval = depthStep;
            segy.sampleCount = numIterations;

            // Define extracter's header dictionary
            segy.headerDictionary = new Segy_Dictionary();

            // Define extracter's header dictionary
            segy.headerDictionary.addEntry(labels[11], labels[8], DataType.Int,
                            DataType.Int, 200, Segy_Dictionary.Modification.None, 1);

            segy.headerDictionary.addEntry(labels[6], labels[10], DataType.Int,
                            DataType.Int, 204, Segy_Dictionary.Modification.None, 1);

            segy.headerDictionary.addEntry(labels[6], labels[5], DataType.Int,
                            DataType.Int, 208, Segy_Dictionary.Modification.None, 1);

            segy.headerDictionary.addEntry(labels[6], labels[13], DataType.Int,
                            DataType.Int, 212, Segy_Dictionary.Modification.None, 1);

            segy.headerDictionary.addEntry(labels[6], labels[7], DataType.Int,
                            DataType.Int, 216, Segy_Dictionary.Modification.None, 1);

            // Records the top depth and the step, so sample i lies at shallowElevation - i*step.
            segy.headerLines.add(labels[0] + shallowElevation);
            segy.headerLines.add(labels[3] + deltaIteration);

            // Open file
            segy.prepareFile();

            // Outer trace loop
            for (int xTrace = 0; xTrace < inlineCount; xTrace++) {

                setPercentDone(100.0 * xTrace / inlineCount);

                // Create ensemble
                Ensemble ensemble = new Ensemble();

                // Create trace headers
                int xHeader             = ensemble.dictionary().addEntry(labels[6], labels[4], DataType.Int);
                int yHeader             = ensemble.dictionary().addEntry(labels[6], labels[9], DataType.Int);
                int inlineHeader        = ensemble.dictionary().addEntry(labels[6], labels[1], DataType.Int);
                int crosslineHeader     = ensemble.dictionary().addEntry(labels[6], labels[14], DataType.Int);
                int offsetHeader        = ensemble.dictionary().addEntry(labels[6], labels[7], DataType.Int);

                // Inner trace loop
                for (int yTrace = 0; yTrace < crosslineCount; yTrace++) {

                    // Fetch coordinates
                    double xLocation     = firstGuard.getX(xTrace, yTrace);
                    double yLocation     = firstGuard.getY(xTrace, yTrace);

                    // Fetch elevation and velocity values
                    double initialVelocity3 = velocityValues.get(0)[xTrace][yTrace];
                    double firstElevationValue = elevationValues.get(0)[xTrace][yTrace];
                    double elevationValue2 = elevationValues.get(1)[xTrace][yTrace];
                    double lastElevationValue = elevationValues.get(modelCount)[xTrace][yTrace];
                    double lastVelocity = velocityValues.get(modelCount)[xTrace][yTrace];

                    // Test elevation and velocity values for depth times
                    for (int depthIndex = 0; depthIndex < numIterations; depthIndex++) {

                        // Fetch current depth
                        double currentDepth = shallowElevation
                                              - depthIndex * depthStep;

                        // Check if at or below surface
                        double currentVelocity = initialVelocity3;

                        // At or below the base surface, the last velocity applies unless a layer
                        // range also contains this depth.
                        if (currentDepth <= lastElevationValue) {
                            currentVelocity = lastVelocity;
                        }

                        // Compare all layer elevations for bounds
                        for (int layer = 1; layer <= modelCount; layer++) {
                            double layerElevation0 = elevationValues.get(layer
                                    - 1)[xTrace][yTrace];
                            double layerElevation1 = elevationValues.get(layer)[xTrace][yTrace];

                            if ((currentDepth >= layerElevation1)
                                    && (currentDepth <= layerElevation0)) {
                                double layerVelocity0 = velocityValues.get(layer
                                                        - 1)[xTrace][yTrace];
                                double layerVelocity1 = velocityValues.get(layer)[xTrace][yTrace];
                                currentVelocity = layerVelocity0;
                            }
                        }

                        // Convert data
                        depthDelays[depthIndex] = (float) currentVelocity;
                    }

                    // Create trace
                    EnsembleTrace trace = ensemble.addTrace();

                    // Set header values
                    trace.header().putDouble(offsetHeader,
                                             firstElevationValue); // offset
                    trace.header().putInt(inlineHeader, xTrace); // in-line
                    trace.header().putInt(crosslineHeader, yTrace); // cross-line
                    trace.header().putDouble(xHeader, xLocation);
                    trace.header().putDouble(yHeader, yLocation);

                    // Set sample data
                    trace.data().insertArray(depthDelays, numIterations);
                }

                // Append ensemble
                segy.appendEnsemble(ensemble, false);
            }
        }
        catch(Exception ex) {

            // Error
            ExceptionMonitor.add(ex);
            // The exception message becomes failureReason, which callers can read after a false
            // return.
            failureReason = ex.getMessage();
            failed        = true;

            return false;
        }

        // Reached only when every inline has been appended.
        return true;
    }


}
