package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;

public class DelayTimeGridBuilder extends BaseAction {


    public boolean fillGaps = true;

    public int     smoothIterations = 1;

    // Processing section
    public boolean useClipping = false;
    public double  clipMin = 30;
    public double  clipMax = 30000;

    public boolean convertToSlowness = false;

    public double  filterLength = 2.0;

    private static final String[] labels;

    // Decodes the label table
    static {
        String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u000b';
        int position = -1;
        int key = 48;
        boolean secondBlock = false;
        while (encodedLength > 0) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int mask;
                switch (charIndex % 7) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 114;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '\u0006';
            position = -1;
            key = 52;
            secondBlock = true;
        }
        labels = decoded;
    }

    public DelayTimeGridBuilder() {
        this.modified = true;
        this.actionName =  labels[2];
        this.complete = true;
        this.bufferSize = 512;
        this.enabled = false;
        this.cancelled = true;
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {

        // Entry point
        try {

            // Collect grid and table
            RefractionSession session = RefractionSession.getInstance();
            double minVel = 400.0;
            double maxVel = 29000.0;

            if (!session.units_feet()) {

                minVel = minVel / 3.10;
                maxVel = maxVel / 3.10;
            }

            TraceTable_Huge table = DelayTimeState.traceTable;

            parameters.string_get( labels[0], labels[3] );

            // Fetch current iteration
            int modelNumber = parameters.int_get(labels[5], 1);
            if ((1 > modelNumber) || (modelNumber > DelayTimeState.layerCount)) {
                failureReason = labels[1];
                failed = true;
                return false;
            }

            // Reset grid
            Guard grid = DelayTimeState.binGrid;
            grid.clear();

            // Inner grid loop
            int count = 0;
            for (long index = 0; index < table.rowCount(); index++) {

                // Check header settings
                int inline =  table.getInt(index, DelayTimeState.layerColumn);

                // Fetch and test values
                float traveltime =  table.getFloat(index, DelayTimeState.delayTimeColumn);
                float offset =  table.getFloat(index, DelayTimeState.offsetColumn);
                int deselectFlag =  table.getInt(index, DelayTimeState.excludedColumn);

                if ((deselectFlag != 0) || (modelNumber != inline) || !(traveltime >= 0.1f) || !(traveltime < 6000.0f)
                    || !(offset >= 10.0f)) {
                    continue;
                }

                // Test on velocity thresholds
                double testVelocity = 1000.0 * offset/traveltime;

                // Rejected samples are counted
                if ((testVelocity < minVel) || (testVelocity > maxVel)) {
                    count++;
                    continue;
                }

                // Add to grid
               int cdp1 =  table.getInt(index, DelayTimeState.xHeader);
               int cdp2 =  table.getInt(index, DelayTimeState.yHeader);

                grid.addSample(cdp1, cdp2, offset, traveltime, 1.0f);
            }

            // Report
            System.out.println(labels[4] + count);

            // Do optional fills
            if (fillGaps){
                grid.interpolate(7.0, true);
                grid.smooth(5);
            }
            else{
                grid.interpolate(2.0, true);
                grid.smooth(smoothIterations);
            }


            // Normalize
            float[][] values = grid.getValues();
            float[][] velocities = grid.velocities;
            int inlineCount = grid.numInline();
            int crosslineCount = grid.numCrossline();

            for (int index1 = 0; index1 < inlineCount; index1++) {
                for (int index2 = 0; index2 < crosslineCount; index2++) {
                    values[index1][index2] = (1000.0f / velocities[index1][index2]);
                }
            }

            // Filter time values
            if ( convertToSlowness ) {
                grid.filter(filterLength);
            }

            // Optional clipping
            if ( useClipping ) {
                grid.clampValues( (float) clipMin, (float) clipMax, PolygonUsage.NotUsed, null);
            }

            // Independently copy grids
            DelayTimeState.shotModel.copyLayer(grid, modelNumber);
           DelayTimeState.guardModel.copyLayer(grid, modelNumber);

            DelayTimeState.shotModel.update();
            DelayTimeState.guardModel.update();

            DelayTimeState.shotModel.store();
            DelayTimeState.guardModel.store();

            // Context refresh
            session.getInstance().refresh();

            // Force views to refresh
            DelayTimeState.shotModel.needsRedraw = true;
            DelayTimeState.guardModel.needsRedraw = true;

            // History
            History history = session.getInstance().getHistory();

            String modelString = Integer.toString(modelNumber);
            history.addWithTime(labels[6] + modelString);
            history.save();

        } catch (Exception ex1) {
            ExceptionMonitor.add(ex1);
            failureReason = ex1.getMessage();
            failed = true;
            return false;
        }

        return true;
    }
}
