package com.BrasaLin.Action.Refraction;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;

/**
 * Builds moveout trend lines from binned picks by iteratively reweighted stacking.
 */
public class MoveoutTrendAction extends BaseAction
{
    /**
     * Picks accumulated in one bin; bins are keyed by their coordinates divided by binSize and rounded.
     */
    protected class Bin
    {
        protected Bin()
        {
            count = 0;
            maxDistance = maxAmplitude = 0;
            active = false;

            if (RefractionSession.getFlags()!=null)
            {
                setPending("");
            }
        }

        public void allocate(int size)
        {
            stack = new double[size];
            weightSum = new double[size];
            fold = new int[size];
            energySum = new double[size];
        }

        public void reset()
        {
            for (int index=0;index<stack.length;index++)
            {
                weightSum[index] = minimumWeightSum;
            }
            for (int index=0;index<fold.length;index++)
            {
                fold[index] = 0;
                energySum[index] = 0;
            }
        }
        public void weightComputeStack()
        {
            double previousValue = 0;
            for (int index=0;index<stack.length;index++)
            {
                if (fold[index] > 20)
                {
                    stack[index] = energySum[index] / weightSum[index];
                    stack[index] = Math.max(stack[index], previousValue);
                    previousValue = stack[index];
                }
            }
        }

        public int count; // count all data point
        public double maxDistance; // farthest data point away
        public double maxAmplitude;  // max data point amplitude
        public double centerOffset; // bin center
        public double centerTime; // bin center
        public boolean active;

        public double[] stack; // stacks along trend line
        public int[] fold; // fold is how many value given velocity trend line can be observed
        public double[] weightSum; // sum of the weights at a give velocity trend line
        public double[] energySum; // sum of the weighted values at a give velocity trend line

        public static final double minimumWeightSum = 1e-40;
    }

    public MoveoutTrendAction()
    {
        offsetStep = 1000;

        modified = true;
        actionName = messages[6];
        complete = true;
        bufferSize = 512;

        if (getPending()==null)
        {
            RefractionSession.setState(new int[1]);
        }
    }

    protected Bin getBin(double offset, double time)
    {
        try
        {
            final int offsetBinIndex = (int)Math.round(offset / binSize);
            final int timeBinIndex = (int)Math.round(time / binSize);
            if (bins.containsKey(offsetBinIndex,timeBinIndex))
            {
                return (Bin)bins.get(offsetBinIndex,timeBinIndex);
            }
            Bin bin = new Bin();
            bin.centerOffset = offsetBinIndex * binSize;
            bin.centerTime = timeBinIndex * binSize;
            bins.put(bin, offsetBinIndex, timeBinIndex);
            return bin;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected boolean accumulateBins(IProgressMonitor progressMonitor)
    {
        try
        {
            progressMonitor.setMessage_Level1(messages[3]);
            RefractionSession session = RefractionSession.getInstance();
            ITraceTable table = session.getTraceData().traceTable();
            ITraceTable headerTable = PickDataV1.headerTable;
            final int columnIndex = table.column_indexOfColumn(columnName);

            for (long row=0;row<table.rowCount();row++)
            {
                final float amplitude = table.getFloat(row, columnIndex);
                if (amplitude>0)
                {
                    final double offset = headerTable.getInt(row, PickDataV1.offsetColumn);
                    final double time = headerTable.getInt(row, PickDataV1.timeColumn);
                    final double distance =headerTable.getFloat(row, PickDataV1.distanceColumn);
                    Bin bin = getBin(offset, time);
                    bin.count++;
                    bin.maxDistance = Math.max(bin.maxDistance, distance);
                    bin.maxAmplitude = Math.max(bin.maxAmplitude, amplitude);
                }
                if (row%100000==0)
                {
                    double percentDone = 100.0 * row / table.rowCount();
                    progressMonitor.setPercentDone(percentDone);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            failed = true;
            return false;
        }
        return true;
    }

    protected boolean weightBins(IProgressMonitor progressMonitor)
    {
        try
        {
            RefractionSession session = RefractionSession.getInstance();
            ITraceTable table = session.getTraceData().traceTable();
            ITraceTable headerTable = PickDataV1.headerTable;
            final int columnIndex = table.column_indexOfColumn(columnName);
            ArrayList<Bin> binsList = bins.getValues();
            for (Bin bin : binsList)
            {
                bin.reset();
            }
            for (long row=0;row<table.rowCount();row++)
            {
                final float amplitude = table.getFloat(row, columnIndex);
                if (amplitude>0)
                {
                    final double offset = headerTable.getInt(row, PickDataV1.offsetColumn);
                    final double time = headerTable.getInt(row, PickDataV1.timeColumn);
                    final double distance =headerTable.getFloat(row, PickDataV1.distanceColumn);
                    Bin bin = getBin(offset, time);
                    if (bin.active)
                    {
                        int index = (int)(distance / offsetStep);
                        final double difference = Math.abs(amplitude - bin.stack[index]);
                        final double ratio = difference / velocities[index];
                        final double radius = 1.0 + ratio * ratio;
                        final double weight = 1.0 / radius;
                        bin.fold[index] = bin.fold[index] + 1;
                        bin.energySum[index] = bin.energySum[index] + weight * amplitude;
                        bin.weightSum[index] = bin.weightSum[index] + weight;
                    }
                    bin.count++;
                    bin.maxDistance = Math.max(bin.maxDistance, distance);
                    bin.maxAmplitude = Math.max(bin.maxAmplitude, amplitude);
                }
                if (row%100000==0)
                {
                    double percentDone = 100.0 * row / table.rowCount();
                    progressMonitor.setPercentDone(percentDone);
                }
            }
            for (Bin bin : binsList)
            {
                bin.weightComputeStack();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            failed = true;
            return false;
        }
        return true;
    }

    protected boolean prepareVelocityGrid()
    {
        try
        {
            double maxDistance = 0.0;
            double maxAmplitude = 0.0;
            int maxCount = 0;
            ArrayList<Bin> binsList = bins.getValues();
            for (Bin bin : binsList)
            {
                maxDistance = Math.max(maxDistance, bin.maxDistance);
                maxAmplitude = Math.max(maxAmplitude, bin.maxAmplitude);
                maxCount = Math.max(maxCount, bin.count);
                System.out.println(String.format(messages[1],
                        (int)bin.centerOffset, (int)bin.centerTime, bin.count, (int)bin.maxDistance, (int)bin.maxAmplitude));
            }
            if (maxCount < 3000)
            {
                failureReason = messages[5];
                failed = true;
                return false;
            }
            final int foldRequired = Math.max(3000, maxCount / 3);
            final int stackCount = 2 + (int)(maxDistance / offsetStep);
            for (Bin bin : binsList)
            {
                bin.active = bin.count >= foldRequired;// only do Bins with sufficient folds
                bin.allocate(stackCount);
            }
            velocities = new double[stackCount];
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            failed = true;
            return false;
        }
    }

    //region execute()

    @Override
    public boolean execute(IProgressMonitor progressMonitor)
    {
        try
        {
            columnName = parameters.string_get(messages[0],messages[2]);
            binSize = parameters.double_get(messages[4], 1000);

            RefractionSession session = RefractionSession.getInstance();
            if (session.units_feet())
            {
                binSize = Math.max(binSize, 1000); //feet
                binSize = Math.min(binSize, 10000);
                offsetStep = 1000; // feet
            }
            else
            {
                binSize = Math.max(binSize, 200); // meter
                binSize = Math.min(binSize, 3000);
                offsetStep = 300; // meter
            }

            if (!PickDataV1.prepare(session))
            {
                failureReason = "The trace table has no shot, receiver or offset column";
                failed = true;
                return false;
            }

            if (!accumulateBins(progressMonitor))
                return false;

            if (!prepareVelocityGrid())
                return false;

            final int weightIterations = 5;
            for (int iteration=1;iteration<=weightIterations;iteration++)
            {
                progressMonitor.setMessage_Level1(String.format(messages[7], iteration, weightIterations));
                if (iteration==1)
                {
                    for (int index=0;index<velocities.length;index++)
                    {
                        velocities[index] = 10000000; // start with fixed weight, i.e. a mean/average
                    }
                }
                else
                {
                    final double scaleFactor = 500.0 / iteration;
                    for (int index=0;index< velocities.length;index++)
                    {
                        velocities[index] = 30.0 + (index+1) * scaleFactor / velocities.length;
                    }
                }
                weightBins(progressMonitor);
            }

            RefractionModel refractionModel = session.getModel();
            refractionModel.reset();
            float[] offsets = new float[velocities.length];
            float[]  amplitudes = new float[velocities.length];
            ArrayList<Bin> binsList = bins.getValues();
            for (Bin bin : binsList)
            {
                if (bin.active)
                {
                    int n=0;
                    for (int index=0;index<velocities.length;index++)
                    {
                        if (bin.fold[index] > 30)
                        {
                            offsets[n] = (index + 0.5f) * (float)offsetStep;
                            amplitudes[n] = (float)bin.stack[index];
                            n++;
                        }
                    }
                    if (n>0)
                    {
                        refractionModel.addLocation(bin.centerOffset, bin.centerTime);
                        refractionModel.setPath(n, offsets, amplitudes);
                    }
                }
            }
            refractionModel.saveToProject(session.projectPath());
            Messenger.broadcast(Messenger.Message.MoveoutTrendModified, null, null);
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            failed = true;
            return false;
        }
    }
    //endregion

    public static void setPending(String pending) { pendingMessage = pending; }
    public static String getPending() { return pendingMessage; }
    private static String pendingMessage;

    protected HashMap_Integers<Bin> bins = new HashMap_Integers<Bin>();
    protected String columnName = "";
    protected double binSize = 5000;
    protected double offsetStep;
    protected double[] velocities;
    private static final String[] messages;

    // decodes the length-prefixed segments of two packed strings
    static
    {
        String[] strings = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u000b';
        int position = -1;
        int seed = 22;
        boolean lastPart = false;
        setPending("");
        while (packedLength > 0)
        {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index=0;index<chars.length;index++)
            {
                int key;
                switch (index % 7)
                {
                    case 0: key = 95; break;
                    case 1: key = 52; break;
                    case 2: key = 2; break;
                    case 3: key = 68; break;
                    case 4: key = 71; break;
                    case 5: key = 71; break;
                    default: key = 53; break;
                }
                chars[index] = (char)(chars[index] ^ (seed ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength)
            {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastPart)
                break;
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u001b';
            position = -1;
            seed = 106;
            lastPart = true;
        }
        messages = strings;
    }
}
