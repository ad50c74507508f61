package com.SoldeBex.Data.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class SyntheticCreator {

    //______________________________________________________________________________
    // Member Variables
    //
    protected Table_Abstract                shotTable;
    protected Table_Abstract                receiverTable;
    protected HashMap_Integer               shotIndexMap;
    protected HashMap_Integer               receiverIndexMap;

    protected int                           numShots;
    protected int                           numReceivers;
    protected int                           tracesPerShot;
    protected long                          totalTraces;

    protected double                        receiverSpacingX;
    protected double                        shotSpacingX;
    protected double                        receiverSpacingY;
    protected double                        shotSpacingY;
    protected int                           shotColumns;
    protected int                           receiverColumns;
    protected int                           shotRows;
    protected int                           receiverRows;
    protected double                        shotOriginX;
    protected double                        shotOriginY;
    protected double                        receiverOriginX;
    protected double                        receiverOriginY;
    protected double                        centerX;
    protected double                        centerY;
    protected double                        shotSpanX;
    protected double                        shotSpanY;
    protected double                        receiverSpanX;
    protected double                        receiverSpanY;
    protected int                           windowCols;
    protected int                           windowRows;
    protected double                        maxOffset;

    protected double                        layerThickness1;
    protected double                        layerThickness2;
    protected double                        layerThickness3;
    protected double                        velocity0;
    protected double                        velocity1;
    protected double                        velocity2;
    protected double                        velocity3;


    //______________________________________________________________________________
    // Statics
    //
    public static final int     SHOT_ID_OFFSET                  = 1000;
    public static final int     DEFAULT_NUM_RECEIVERS           = 2000;
    public static final int     DEFAULT_TRACES_PER_SHOT         = 500;
    public static final double  DEFAULT_RECEIVER_SPACING_X      = 100.0;
    public static final double  DEFAULT_SHOT_SPACING_X          = 800.0;
    public static final double  DEFAULT_RECEIVER_SPACING_Y      = 100.0;
    public static final double  DEFAULT_SHOT_SPACING_Y          = 800.0;
    public static final double  DEFAULT_MAX_OFFSET              = 2000.0;
    public static final double  DEFAULT_CENTER_X                = 100000.0;
    public static final double  DEFAULT_CENTER_Y                = 100000.0;

    public static final double  DEFAULT_LAYER_THICKNESS_1       = 300.0;
    public static final double  DEFAULT_LAYER_THICKNESS_2       = 300.0;
    public static final double  DEFAULT_LAYER_THICKNESS_3       = 300.0;
    public static final double  DEFAULT_VELOCITY_0              = 3000.0;
    public static final double  DEFAULT_VELOCITY_1              = 5000.0;
    public static final double  DEFAULT_VELOCITY_2              = 7000.0;
    public static final double  DEFAULT_VELOCITY_3              = 9000.0;

    private static boolean dryRun;
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[52];
        int count = 0;
        setDryRun(false);
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0006';
        int offset = -1;
        decode: while (true) {
            if (packedLength == 0) { strings = decoded; break decode; }
            int key = 65;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                strings = decoded;
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\b';
                                offset = -1;
                                break;
                        }
                        key = 78;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 15;
                            break;
                        case 1:
                            mask = 98;
                            break;
                        case 2:
                            mask = 61;
                            break;
                        case 3:
                            mask = 37;
                            break;
                        case 4:
                            mask = 43;
                            break;
                        case 5:
                            mask = 113;
                            break;
                        default:
                            mask = 90;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }



    //______________________________________________________________________________
    // Constructors
    //
    public SyntheticCreator() {
        boolean tryBlock = isNotDryRun();
        shotTable                   = new Table_Memory();
        receiverTable               = new Table_Memory();
        if (ExceptionMonitor.getCheckState() != null)   { setDryRun(!tryBlock); }

    }




    //______________________________________________________________________________
    // Public Methods
    //

    public void createEnsemble(
            Ensemble ensemble,
            int shotIndex,
            boolean isComputeSamples)   {

        try  {
            EnsembleHeaderDictionary header = ensemble.dictionary();

            //______________________________________________________________________
            // Add dictionary Entries
            //
            int shotIDOld_E         = header.addEntry(strings[39], strings[22], DataType.Int);
            int shotID_E            = ensemble.dictionary().addEntry(strings[11], strings[4], DataType.Int);
            int shotPointID_E       = ensemble.dictionary().addEntry(strings[11], strings[20], DataType.Int);
            int shotX_E             = ensemble.dictionary().addEntry(strings[11], strings[27], DataType.Double);
            int shotY_E             = ensemble.dictionary().addEntry(strings[11], strings[40], DataType.Double);
            int shotElev_E          = ensemble.dictionary().addEntry(strings[11], strings[10], DataType.Double);
            int shotStation_E       = ensemble.dictionary().addEntry(strings[11], strings[36], DataType.Int);
            int shotIsLive_E        = ensemble.dictionary().addEntry(strings[11], strings[0], DataType.Bool);

            int recvID_E            = ensemble.dictionary().addEntry(strings[42], strings[43], DataType.Int);
            int recvPointID_E       = ensemble.dictionary().addEntry(strings[32], strings[38], DataType.Int);
            int recvSourceID_E      = ensemble.dictionary().addEntry(strings[32], strings[14], DataType.Int);
            int recvX_E             = ensemble.dictionary().addEntry(strings[32], strings[3], DataType.Double);
            int recvY_E             = ensemble.dictionary().addEntry(strings[32], strings[48], DataType.Double);
            int recvElev_E          = ensemble.dictionary().addEntry(strings[32], strings[46], DataType.Double);
            int recvIsLive_E        = ensemble.dictionary().addEntry(strings[32], strings[5], DataType.Bool);

            int traceFlag_E         = ensemble.dictionary().addEntry(strings[2], strings[47], DataType.Int);

            int traceMidX_E         = ensemble.dictionary().addEntry(strings[7], strings[45], DataType.Double);
            int traceMidY_E         = ensemble.dictionary().addEntry(strings[7], strings[44], DataType.Double);
            int traceBinX_E         = ensemble.dictionary().addEntry(strings[7], strings[15], DataType.Int);
            int traceBinY_E         = ensemble.dictionary().addEntry(strings[7], strings[9], DataType.Int);

            int traceFirstBreak_E   = ensemble.dictionary().addEntry(strings[7], strings[6], DataType.Int);

            // as a short cut
            int shotRow             = shotIndexMap.get(shotIndex);
            int shotColID           = shotTable.column_indexOfColumn(strings[43]);
            int shotColPointID      = shotTable.column_indexOfColumn(strings[38]);
            int shotColSourceID     = shotTable.column_indexOfColumn(strings[14]);
            int shotColX            = shotTable.column_indexOfColumn(strings[3]);
            int shotColY            = shotTable.column_indexOfColumn(strings[48]);
            int shotColIndex        = shotTable.column_indexOfColumn(strings[24]);
            int shotColIsLive       = shotTable.column_indexOfColumn(strings[5]);

            int recvColID           = receiverTable.column_indexOfColumn(strings[43]);
            int recvColPointID      = receiverTable.column_indexOfColumn(strings[38]);
            int recvColSourceID     = receiverTable.column_indexOfColumn(strings[14]);
            int recvColX            = receiverTable.column_indexOfColumn(strings[3]);
            int recvColY            = receiverTable.column_indexOfColumn(strings[48]);
            int recvColIsLive       = receiverTable.column_indexOfColumn(strings[5]);


            //______________________________________________________________________
            // Populate Header Block
            //
            int shotID              = shotTable.getInt(shotRow, shotColID);
            int shotPointID         = shotTable.getInt(shotRow, shotColPointID);
            int shotSourceID        = shotTable.getInt(shotRow, shotColSourceID);
            double shotX            = shotTable.getDouble(shotRow, shotColX);
            double shotY            = shotTable.getDouble(shotRow, shotColY);
            int shotIndex2          = shotTable.getInt(shotRow, shotColIndex);
            boolean shotIsLive      = shotTable.getBool(shotRow, shotColIsLive);


            int[] receivers         = findReceivers(shotIndex);

            addTraces: {
                for (int receiverTableIndex: receivers)    {
                    EnsembleTrace trace = ensemble.addTrace();
                    int receiverIndexRow= receiverIndexMap.get(receiverTableIndex);

                    int recvID          = receiverTable.getInt(receiverIndexRow, recvColID);
                    int recvPointID     = receiverTable.getInt(receiverIndexRow, recvColPointID);
                    int recvSourceID    = receiverTable.getInt(receiverIndexRow, recvColSourceID);
                    double recvX        = receiverTable.getDouble(receiverIndexRow, recvColX);
                    double recvY        = receiverTable.getDouble(receiverIndexRow, recvColY);
                    boolean recvIsLive  = receiverTable.getBool(receiverIndexRow, recvColIsLive);

                    trace.header().putInt(traceFlag_E, 1);
                    trace.header().putInt(shotIDOld_E, shotID);
                    trace.header().putInt(shotID_E, shotPointID);
                    trace.header().putInt(shotPointID_E, shotSourceID);
                    trace.header().putDouble(shotX_E, shotX);
                    trace.header().putDouble(shotY_E, shotY);
                    trace.header().putDouble(shotElev_E, 100);
                    trace.header().putInt(shotStation_E, shotIndex2);
                    trace.header().putBool(shotIsLive_E, shotIsLive);

                    trace.header().putInt(recvID_E, recvID);
                    trace.header().putInt(recvPointID_E, recvPointID);
                    trace.header().putInt(recvSourceID_E, recvSourceID);
                    trace.header().putDouble(recvX_E, recvX);
                    trace.header().putDouble(recvY_E, recvY);
                    trace.header().putDouble(recvElev_E, 100);
                    trace.header().putBool(recvIsLive_E, recvIsLive);

                    double midX         = (shotX + recvX)/2.0;
                    double midY         = (shotY + recvY)/2.0;
                    int binX            = (int) (midX / 100.0);
                    int binY            = (int) (midY / 100.0);

                    trace.header().putDouble(traceMidX_E, midX);
                    trace.header().putDouble(traceMidY_E, midY);
                    trace.header().putInt(traceBinX_E, binX);
                    trace.header().putInt(traceBinY_E, binY);

                    if (isDryRun())                                                         break addTraces;
                }

                Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            }
            int traceOffset_Eb  = ensemble.dictionary().getEntryIndex(strings[7], strings[8]);

            //______________________________________________________________________
            // Compute Each Trace
            //
            if (isComputeSamples)   {
                double sampleInterval   = 4.0;
                int numSamples          = (int) (0.5  + maxOffset/sampleInterval);
                float[] samples         = new float[numSamples];

                for (int i = 0; i < ensemble.traceCount() ; ++i)    {
                    EnsembleTrace trace = ensemble.trace(i);
                    double offset           = trace.header().getDouble(traceOffset_Eb);
                    Arrays.fill(samples, 0.0f);

                    double t0           = (1000.0 * offset/this.velocity0);
                    if (isDryRun())                                                         break;

                    for (int j = 0 ; j < samples.length ; ++j)  {
                        float tIndex    = (float) Math.abs(1.0 * 0.001 * (t0 - j * sampleInterval));
                        float amp = (float) ( 1.0 * Math.cos(tIndex/0.0070f) * Math.exp(0.0 - tIndex/0.0120f)) * 100.0f;;
                        samples[j]      += amp;
                        if (isDryRun())                                                     break;
                    }

                    // First Layer
                    double v12      = (velocity1 * velocity1 - velocity0 * velocity0);
                    double t1       = 2 * (1000.0 * layerThickness1 * Math.sqrt(v12)/(velocity1*velocity0));
                    t1              += (1000.0 * offset/this.velocity1);

                    for (int j = 0 ; j < samples.length ; ++j)  {
                        float tIndex    = (float) Math.abs(1.0 * 0.001 * (t1 - j * sampleInterval));
                        float amp = (float) (1.0 * Math.cos(tIndex/0.0070f) * Math.exp(0.0 - tIndex/0.0120f)) * 100.0f;;
                        samples[j]      += amp;
                        if (isDryRun())                                                     break;
                    }

                    // Second Layer
                    double v13      = (velocity2 * velocity2 - velocity0 * velocity0);
                    double v23      = (velocity2 * velocity2 - velocity1 * velocity1);
                    double t2       = 2 * ( 1000.0 * layerThickness1 * Math.sqrt(v13)/(velocity2 * velocity0) +
                            1000.0 * layerThickness2 * Math.sqrt(v23)/(velocity2 * velocity1));
                    t2              += (1000.0 * offset/this.velocity2);

                    for (int j = 0 ; j < samples.length ; ++j)  {
                        float tIndex    = (float) Math.abs(1.0 * 0.001 * (t2 - j * sampleInterval));
                        float amp = (float) (1.0 * Math.cos(tIndex/0.0070f) * Math.exp(0.0 - tIndex/0.0120f)) * 100.0f;;
                        samples[j]      += amp;
                        if (isDryRun())                                                     break;
                    }

                    // Third Layer
                    v13             = (velocity3 * velocity3 - velocity0 * velocity0);
                    v23             = (velocity3 * velocity3 - velocity1 * velocity1);
                    double v33      = (velocity3 * velocity3 - velocity2 * velocity2);
                    double t3       = 2 * ( 1000.0 * layerThickness1 * Math.sqrt(v13)/(velocity3 * velocity0) +
                            1000.0 * layerThickness2 * Math.sqrt(v23)/(velocity3 * velocity1) +
                            1000.0 * layerThickness3 * Math.sqrt(v33)/(velocity3 * velocity2));
                    t3              += (1000.0 * offset/this.velocity3);

                    for (int j = 0 ; j < samples.length ; ++j)  {
                        float tIndex    = (float) Math.abs(1.0 * 0.001 * (t3 - j * sampleInterval));
                        float amp = (float) (1.0 * Math.cos(tIndex/0.0070f) * Math.exp(0.0 - tIndex/0.0120f)) * 100.0f;;
                        samples[j]      += amp;
                        if (isDryRun())                                                     break;
                    }

                    // Compute the FirstBreak
                    double firstBreak   = Math.min(Math.min(t0, t1), Math.min(t2, t3));
                    trace.header().putInt(traceFirstBreak_E, (int) firstBreak);

                    trace.data().insertArray(samples,samples.length);
                    trace.data().setSampleInterval((float) sampleInterval);
                    trace.data().setFirstSampleCoord(0.0f);
                    if (isDryRun())                                                         break;
                }
            }   else    {

                for (int i = 0; i < ensemble.traceCount() ; ++i)    {
                    EnsembleTrace trace = ensemble.trace(i);
                    float[] samples         = new float[1];

                    double offset           = trace.header().getDouble(traceOffset_Eb);

                    double t0           = (1000.0 * offset/this.velocity0);

                    // FirstLayer
                    double v12      = (velocity1 * velocity1 - velocity0 * velocity0);
                    double t1       = 1000.0 * layerThickness1 * Math.sqrt(v12)/(velocity1*velocity0);
                    t1              = t1 * 2.0 + (1000.0 * offset/velocity1);

                    // Second Layer
                    double v13      = (velocity2 * velocity2 - velocity0 * velocity0);
                    double v23      = (velocity2 * velocity2 - velocity1 * velocity1);
                    double t2       = (1000.0 * layerThickness1 * Math.sqrt(v13)/(velocity2*velocity0)) +
                            (1000.0 * layerThickness2 * Math.sqrt(v23)/(velocity2*velocity1));
                    t2              = t2 * 2.0 + (1000.0 * offset/velocity2);

                    // Third Layer
                    v13             = (velocity3 * velocity3 - velocity0 * velocity0);
                    v23             = (velocity3 * velocity3 - velocity1 * velocity1);
                    double v33      = (velocity3 * velocity3 - velocity2 * velocity2);
                    double t3       = ((1000.0 * layerThickness1 * Math.sqrt(v13)/(velocity3*velocity0)) +
                            (1000.0 * layerThickness2 * Math.sqrt(v23)/(velocity3*velocity1)) +
                            (1000.0 * layerThickness3 * Math.sqrt(v33)/(velocity3*velocity2)));
                    t3              = t3 * 2.0 + (1000.0 * offset/velocity3);

                    // Compute the FirstBreak
                    double firstBreak   = Math.min(Math.min(t0, t1), Math.min(t2, t3));
                    trace.header().putInt(traceFirstBreak_E, (int) firstBreak);

                    trace.data().insertArray(samples, samples.length);
                    trace.data().setSampleInterval(4.0f);
                    trace.data().setFirstSampleCoord(0.0f);
                    if (isDryRun())             break;
                }
            }


        } catch (Exception e) { ExceptionMonitor.add(e); }

    }

    public void createGeometry(ParameterTree params)    {
        try  {

            numShots                    = params.int_get(strings[26], SHOT_ID_OFFSET);
            numReceivers                = params.int_get(strings[17], DEFAULT_NUM_RECEIVERS);
            tracesPerShot               = params.int_get(strings[50], DEFAULT_TRACES_PER_SHOT);

            receiverSpacingX            = params.double_get(strings[1], DEFAULT_RECEIVER_SPACING_X);
            shotSpacingX                = params.double_get(strings[19], DEFAULT_SHOT_SPACING_X);
            receiverSpacingY            = params.double_get(strings[34],DEFAULT_RECEIVER_SPACING_Y);
            shotSpacingY                = params.double_get(strings[37],DEFAULT_SHOT_SPACING_Y);
            centerX                     = params.double_get(strings[30], DEFAULT_CENTER_X);
            centerY                     = params.double_get(strings[23], DEFAULT_CENTER_Y);

            totalTraces                 = numShots * tracesPerShot;
            maxOffset                   = params.double_get(strings[21], 3000.0);

            //___________________________________________________________
            // Allocate memory for Shots and Receivers
            //
            shotTable.setName(strings[11]);
            receiverTable.setName(strings[32]);

            int shotColID           = shotTable.column_append(strings[28], DataType.Int);
            int shotColPointID      = shotTable.column_append(strings[38], DataType.Int);
            int shotColSourceID     = shotTable.column_append(strings[43], DataType.Int);
            int shotColLineID       = shotTable.column_append(strings[14], DataType.Int);
            int shotColX            = shotTable.column_append(strings[3], DataType.Double);
            int shotColY            = shotTable.column_append(strings[48], DataType.Double);
            int shotColElev         = shotTable.column_append(strings[46], DataType.Double);
            int shotColIndex        = shotTable.column_append(strings[24], DataType.Int);
            int shotColIsLive       = shotTable.column_append(strings[5], DataType.Bool);

            int recvColID           = receiverTable.column_append(strings[41], DataType.Int);
            int recvColPointID      = receiverTable.column_append(strings[38], DataType.Int);
            int recvColSourceID     = receiverTable.column_append(strings[43], DataType.Int);
            int recvColLineID       = receiverTable.column_append(strings[14], DataType.Int);
            int recvColX            = receiverTable.column_append(strings[3], DataType.Double);
            int recvColY            = receiverTable.column_append(strings[48], DataType.Double);
            int recvColElev         = receiverTable.column_append(strings[46], DataType.Double);
            int recvColIsLive       = receiverTable.column_append(strings[5], DataType.Bool);

            //___________________________________________________________
            // Compute the grid geometry
            //
            double shotArea             = numShots * (shotSpacingX / receiverSpacingX);
            double shotSides            = Math.sqrt(shotArea);
            shotColumns                 = (int) Math.sqrt(shotArea);

            double receiverArea         = numReceivers * (shotSpacingY/receiverSpacingY);
            double receiverSides        = Math.sqrt(receiverArea);
            receiverColumns             = (int) Math.sqrt(receiverArea);

            shotRows                    = (int) Math.ceil(numShots/shotSides);
            receiverRows                = (int) Math.ceil(numReceivers/receiverSides);

            shotSpanX                   = (shotRows - 1) * shotSpacingX;
            shotSpanY                   = (shotColumns - 1) * receiverSpacingX;
            receiverSpanX               = (receiverColumns - 1) * receiverSpacingY;
            receiverSpanY               = (receiverRows - 1) * shotSpacingY;

            double maxSpanX             = Math.max(shotSpanX, receiverSpanX);
            double maxSpanY             = Math.max(shotSpanY, receiverSpanY);

            try  {   if ((maxSpanX/2.0) >= centerX ) centerX = centerX + (maxSpanX/2.0);
            } catch (Exception e) { throw unwrap(e); }

            try  {   if ((maxSpanY/2.0) >= centerY ) centerY = centerY + (maxSpanY/2.0);
            } catch (Exception e) { throw unwrap(e); }

            shotOriginX                 = centerX - shotSpanX/2.0;
            shotOriginY                 = centerY - shotSpanY/2.0;

            receiverOriginX             = centerX - receiverSpanX/2.0;
            receiverOriginY             = centerY - receiverSpanY/2.0;

            //___________________________________________________________
            // Fill in the Shot Proxy Data
            //
            fillShots: {
                for (int i = 0 ; i < numShots ; ++i)    {
                    int shotID              = SHOT_ID_OFFSET + i;
                    int row                 = i/shotColumns;
                    int col                 = i % shotColumns;
                    int shotPointID         = 100 + row;
                    int shotSourceID        = 100 + col;
                    double shotX            = shotOriginX + row * shotSpacingX;
                    double shotY            = shotOriginY + col * receiverSpacingX;
                    double shotElev         = 100.0;
                    int shotIndex           = i + 1;

                    int dataRow             = shotTable.row_increment();
                    try  {
                    shotTable.putInt(dataRow, shotColID, shotID);
                    shotTable.putInt(dataRow, shotColPointID, shotPointID);
                    shotTable.putInt(dataRow, shotColSourceID, shotSourceID);
                    shotTable.putInt(dataRow, shotColLineID, 1);
                    shotTable.putDouble(dataRow, shotColX, shotX);
                    shotTable.putDouble(dataRow, shotColY, shotY);
                    shotTable.putDouble(dataRow, shotColElev, shotElev);
                    shotTable.putInt(dataRow, shotColIndex, shotIndex);
                    shotTable.putBool(dataRow, shotColIsLive, false);
                    } catch (Exception e) { throw unwrap(e); }
                    if (isDryRun())     break fillShots;
                }

                // Create the shot ID map
                shotIndexMap                = shotTable.createMapID();
            }

            //___________________________________________________________
            // Fill in the Receiver Proxy Data
            //
            for (int i = 0 ; i < numReceivers ; ++i)    {
                int receiverID          = SHOT_ID_OFFSET + i;
                int row                 = i/ receiverColumns;
                int col                 = i % receiverColumns;
                int receiverPointID     = 100 + row;
                int receiverSourceID    = 100 + col;
                double receiverX        = receiverOriginX + col * receiverSpacingY;
                double receiverY        = receiverOriginY + row * shotSpacingY;
                double revieverElev     = 100.0;

                int dataRow             = receiverTable.row_increment();
                try  {
                receiverTable.putInt(dataRow, recvColID, receiverID);
                receiverTable.putInt(dataRow, recvColPointID, receiverPointID);
                receiverTable.putInt(dataRow, recvColSourceID, receiverSourceID);
                receiverTable.putInt(dataRow, recvColLineID, 1);
                receiverTable.putDouble(dataRow, recvColX, receiverX);
                receiverTable.putDouble(dataRow, recvColY, receiverY);
                receiverTable.putDouble(dataRow, recvColElev, revieverElev);
                receiverTable.putBool(dataRow, recvColIsLive, false);
                } catch (Exception e) { throw unwrap(e); }
                if (isDryRun())     return;
            }

            // Create the receiver ID map
            receiverIndexMap            = receiverTable.createMapID();
        } catch (Exception e) { ExceptionMonitor.add(e); }

    }

    public int[] findReceivers(int shotID)  {
        try  {
            double ratio            = tracesPerShot * (shotSpacingY/receiverSpacingY);
            windowCols              = (int) Math.sqrt(ratio);
            ratio                   = tracesPerShot * (receiverSpacingY/shotSpacingY);
            windowRows              = (int) Math.sqrt(ratio);
            int[] trace             = new int[tracesPerShot];

            int shotRow             = shotIndexMap.get(shotID);
            int shotColX            = shotTable.column_indexOfColumn(strings[3]);
            int shotColY            = shotTable.column_indexOfColumn(strings[48]);
            double shotX            = shotTable.getDouble(shotRow, shotColX);
            double shotY            = shotTable.getDouble(shotRow, shotColY);

            // Convert to Grid Coordinates
            int gridX               = (int) ((shotY - receiverOriginY)/shotSpacingY);
            int gridY               = (int) ((shotX - receiverOriginX)/receiverSpacingY);

            // Check if the window fits
            int row1                = gridX - windowRows/2;
            int row2                = gridX + windowRows/2;
            int col1                = gridY - windowCols/2;
            int col2                = gridY + windowCols/2;

            if (row2 >= receiverRows)  {
                row1                = receiverRows - windowRows - 1;
                row2                = receiverRows - 1;
            }

            if (col2 >= receiverColumns)  {
                col1                = receiverColumns - windowCols - 1;
                row2                = receiverColumns - 1;
            }

            if (row1 < 0)   row1    = 0;
            if (col1 < 0)   col1    = 0;

            // If we are bigger than our needed traces then reset everything
            if (tracesPerShot > numReceivers)     {
                tracesPerShot       = numReceivers;
                windowCols          = receiverColumns;
                windowRows          = receiverRows;
                col1                = 0;
                row1                = 0;
            }

            // Populate the trace array
            int invalidCount        = 0;
            for (int i=0; i < tracesPerShot ; ++i) {
                int row             = row1 + (i/windowCols);
                int col             = col1 + (i%windowCols);
                int index           = col + row * receiverColumns;

                try {
                    if (index < 0)  throw new Exception(strings[51] + index);
                } catch (Exception e) { throw unwrap(e); }

                // Indices past the last receiver are replaced by receivers just outside the window
                if (index >= numReceivers && isNotDryRun())  {
                    if (row1 > 0)   {
                        row             = row1 - 1;
                        col             = col1 + invalidCount;
                        index           = col + (row*receiverColumns) + SHOT_ID_OFFSET;
                        trace[i]        = index;
                        ++invalidCount;
                        continue;
                    }

                    if (col1 > 0)   {
                        row             = row1 + invalidCount;
                        col             = col1 - 1;
                        if (row < receiverRows)     {
                            index           = col + (row*receiverColumns) + SHOT_ID_OFFSET;
                            trace[i]        = index;
                            ++invalidCount;

                        }   else        {
                            row             = (row1 + invalidCount - receiverRows);
                            col             = col2 + 1;
                            index           = col + (row*receiverColumns) + SHOT_ID_OFFSET;
                            trace[i]        = index;
                            ++invalidCount;
                        }
                        continue;
                    }

                    row             = row1 + invalidCount;
                    col             = col2 + 1;
                    index           = col + (row*receiverColumns) + SHOT_ID_OFFSET;
                    trace[i]        = index;
                    ++invalidCount;

                }   else        {
                    index           = index + SHOT_ID_OFFSET;
                    trace[i]        = index;
                }
                if (isDryRun())     break;
            }

            return trace;

        } catch (Exception e) { ExceptionMonitor.add(e); return null; }
    }


    public void createBinaryPicks(ByteBuffer buffer, FileChannel channel) throws Exception {
        long count=0, flushCount = 0, writeCount = 0;

        for (int i = 0; i < shotTable.row_count(); ++i)    {
            int shotIDCol           = shotTable.column_indexOfColumn(strings[18]);
            int shotXCol            = shotTable.column_indexOfColumn(strings[3]);
            int shotYCol            = shotTable.column_indexOfColumn(strings[48]);
            int recvXCol            = receiverTable.column_indexOfColumn(strings[3]);
            int recvYCol            = receiverTable.column_indexOfColumn(strings[48]);

            int shotID              = shotTable.getInt(i, shotIDCol);
            double shotX            = shotTable.getDouble(i, shotXCol);
            double shotY            = shotTable.getDouble(i, shotYCol);

            int[] traceRecvIDs      = findReceivers(shotID);
            if (isDryRun())         return;
            for (int recvID: traceRecvIDs)  {
                int recvIndex       = receiverIndexMap.get(recvID);
                double recvX        = receiverTable.getDouble(recvIndex, recvXCol);
                double recvY        = receiverTable.getDouble(recvIndex, recvYCol);

                double offset       = Math.sqrt((shotX-recvX)*(shotX-recvX) + ((shotY-recvY)*(shotY-recvY)));
                double t0           = (1000.0 * offset/this.velocity0);

                // FirstLayer
                double v12          = (velocity1 * velocity1 - velocity0 * velocity0);
                double t1           = 1000.0 * layerThickness1 * Math.sqrt(v12)/(velocity1*velocity0);
                t1 = t1 * 2.0 + (1000.0 * offset/this.velocity1);

                // Second Layer
                double v13          = (velocity2 * velocity2 - velocity0 * velocity0);
                double v23          = (velocity2 * velocity2 - velocity1 * velocity1);
                double t2           = (1000.0 * layerThickness1 * Math.sqrt(v13)/(velocity2*velocity0)) +
                                            (1000.0 * layerThickness2 * Math.sqrt(v23)/(velocity2*velocity1));
                t2 = t2 * 2.0 + (1000.0 * offset/this.velocity2);

                // Third Layer
                v13                 = (velocity3 * velocity3 - velocity0 * velocity0);
                v23                 = (velocity3 * velocity3 - velocity1 * velocity1);
                double v33          = (velocity3 * velocity3 - velocity2 * velocity2);
                double t3           = ((1000.0 * layerThickness1 * Math.sqrt(v13)/(velocity3*velocity0)) +
                                            (1000.0 * layerThickness2 * Math.sqrt(v23)/(velocity3*velocity1)) +
                                            (1000.0 * layerThickness3 * Math.sqrt(v33)/(velocity3*velocity2)));
                t3 =  t3 * 2.0 + (1000.0 * offset/this.velocity3);

                // Compute the FirstBreak
                double t               = Math.min(Math.min(t0, t1), Math.min(t2, t3));
                if (t > 0)  {
                    buffer.putInt(shotID);
                    buffer.putInt(recvID);
                    buffer.putFloat((float) t);
                    if (t > 1200.0) ++count;
                    ++flushCount;
                    if (flushCount > 5000000)   {
                        writeCount += 5000000;
                        System.out.println(strings[16] + writeCount);
                        flushCount = flushCount - 5000000;
                    }

                    buffer.flip();
                    channel.write(buffer);
                    buffer.clear();
                }
            }
        }

        System.out.println(strings[49] + count);

    }


    public void setVelocityModel(ParameterTree params)  {
        { try  {
            layerThickness1         = params.double_get(strings[12], DEFAULT_LAYER_THICKNESS_1);
            layerThickness2         = params.double_get(strings[31], DEFAULT_LAYER_THICKNESS_2);
            layerThickness3         = params.double_get(strings[35], DEFAULT_LAYER_THICKNESS_3);

            velocity0               = params.double_get(strings[13], DEFAULT_VELOCITY_0);
            velocity1               = params.double_get(strings[25], DEFAULT_VELOCITY_1);
            velocity2               = params.double_get(strings[29], DEFAULT_VELOCITY_2);
            velocity3               = params.double_get(strings[33], DEFAULT_VELOCITY_3);


        } catch (Exception e) {ExceptionMonitor.add(e);}        }
    }


    //______________________________________________________________________________
    // Accessors
    //
    public int shotCount()  {
        return numShots;
    }

    public Table_Abstract getShotTable()    {
        return shotTable;
    }

    public Table_Abstract getReceiverTable()    {
        return receiverTable;
    }

    public static void setDryRun(boolean isDryRun)    {
        SyntheticCreator.dryRun = isDryRun;
    }

    public static boolean isDryRun()    {
        return SyntheticCreator.dryRun;
    }

    public static boolean isNotDryRun() {
        return !isDryRun();
    }



    //______________________________________________________________________________
    // Statics
    //
    private static Exception unwrap(Exception e)    {
        return e;
    }

}
