package com.BrasaLin.WaveEquation;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.VNS.RefractionModel;

/*
 * Builds a grid from the current refraction model, runs the selected solver on it
 * and records the grid value at each output trace position for every time step.
 */
public class RefractionTomography {

        protected Ensemble auxEnsemble;
        protected Ensemble outputEnsemble;
        protected Ensemble inputEnsemble;
        protected ModelGrid model;
        public SweepSolver forwardSolver;
        public WaveSolver sweepSolver;
        public ForwardSolver shotSolver;
        public double maxTravelTime;
        public double windowLength;
        public double gridSpacing;
        public double stepSize;
        public int paddingCells;
        public int solverMode;
        private static final String[] strings;

        public Ensemble getAuxEnsemble() {
                return auxEnsemble;
        }

        public Ensemble getOutputEnsemble() {
                return outputEnsemble;
        }

        public Ensemble getInputEnsemble() {
                return inputEnsemble;
        }

        public ModelGrid getModel() {
                return model;
        }

        public RefractionTomography() {
                this.auxEnsemble = new Ensemble();
                this.outputEnsemble = new Ensemble();
                this.inputEnsemble = new Ensemble();
                this.model = new ModelGrid();
                this.forwardSolver = new SweepSolver();
                this.sweepSolver = new WaveSolver();
                this.shotSolver = new ForwardSolver();
                this.maxTravelTime = 1000.0;
                this.windowLength = 300.0;
                this.gridSpacing = 50.0;
                this.stepSize = 0.25;
                this.paddingCells = 10;
                this.solverMode = 0;
        }

        public void runInversion() {
                ModelGrid.label();
                try {
                        inputEnsemble.sortDouble(0, strings[3], strings[18]);
                        outputEnsemble.clearTraces(false);
                        final int outputDistanceEntry = outputEnsemble.dictionary().addEntry(strings[12], strings[5], DataType.Double);
                        final int inputTimeEntry = inputEnsemble.dictionary().addEntry(strings[3], strings[14], DataType.Double);
                        final int outputTimeEntry = outputEnsemble.dictionary().addEntry(strings[3], strings[14], DataType.Double);
                        final int inputSourceXEntry = inputEnsemble.dictionary().addEntry(strings[17], strings[4], DataType.Double);
                        final int outputSourceXEntry = outputEnsemble.dictionary().addEntry(strings[7], strings[15], DataType.Double);
                        final int inputSourceYEntry = inputEnsemble.dictionary().addEntry(strings[7], strings[16], DataType.Double);
                        final int outputSourceYEntry = outputEnsemble.dictionary().addEntry(strings[7], strings[11], DataType.Double);
                        final int inputSourceZEntry = inputEnsemble.dictionary().addEntry(strings[7], strings[6], DataType.Double);
                        final int outputSourceZEntry = outputEnsemble.dictionary().addEntry(strings[7], strings[13], DataType.Double);
                        final int inputPositionXEntry = inputEnsemble.dictionary().addEntry(strings[2], strings[15], DataType.Double);
                        final int outputPositionXEntry = outputEnsemble.dictionary().addEntry(strings[1], strings[15], DataType.Double);
                        final int inputPositionYEntry = inputEnsemble.dictionary().addEntry(strings[1], strings[11], DataType.Double);
                        final int outputPositionYEntry = outputEnsemble.dictionary().addEntry(strings[1], strings[11], DataType.Double);
                        final int inputPositionZEntry = inputEnsemble.dictionary().addEntry(strings[1], strings[13], DataType.Double);
                        final int outputPositionZEntry = outputEnsemble.dictionary().addEntry(strings[1], strings[13], DataType.Double);
                        double distance = 0.0;
                        float[] samples = new float[2];
                        float[] traceSamples = new float[2];
                        int sampleCount = 20;
                        double sourceX = 0.0;
                        double sourceY = 0.0;
                        double sourceZ = 0.0;
                        float sampleInterval = 4.0f;
                        double minZ = Double.MAX_VALUE;
                        double maxZ = -Double.MAX_VALUE;
                        for (int i = 0; i < inputEnsemble.traceCount(); ++i) {
                                final EnsembleTrace trace = inputEnsemble.trace(i);
                                try {
                                        if (traceSamples.length != trace.data().length()) {
                                                traceSamples = new float[trace.data().length()];
                                        }
                                }
                                catch (Exception ex) {
                                        throw wrapError(ex);
                                }
                                trace.data().copyToArray(traceSamples);
                                sampleInterval = trace.data().getSampleInterval();
                                sampleCount = (int)(0.5 + this.windowLength / sampleInterval);
                                if (samples.length != sampleCount) {
                                        samples = new float[sampleCount];
                                }
                                for (int j = 0; j < samples.length; ++j) {
                                        samples[j] = 0.0f;
                                }
                                for (int k = 0; k < Math.min(sampleCount, traceSamples.length); ++k) {
                                        samples[k] = traceSamples[k];
                                }
                                final double traceTime = trace.header().getDouble(inputTimeEntry);
                                if (traceTime < this.maxTravelTime) {
                                        // each accepted input trace yields two output traces, offset by 0.15 on either side
                                        for (int l = 0; l <= 1; ++l) {
                                                distance = i - 0.15;
                                                if (l == 1) {
                                                        distance = i + 0.15;
                                                }
                                                final EnsembleTrace newTrace = outputEnsemble.addTrace();
                                                newTrace.data().setSampleInterval(sampleInterval);
                                                newTrace.data().insertArray(samples, sampleCount);
                                                sourceX = trace.header().getDouble(inputSourceXEntry);
                                                sourceY = trace.header().getDouble(inputSourceYEntry);
                                                sourceZ = trace.header().getDouble(inputSourceZEntry);
                                                minZ = Math.min(minZ, trace.header().getDouble(inputSourceZEntry));
                                                minZ = Math.min(minZ, trace.header().getDouble(inputPositionZEntry));
                                                maxZ = Math.max(maxZ, trace.header().getDouble(inputSourceZEntry));
                                                maxZ = Math.max(maxZ, trace.header().getDouble(inputPositionZEntry));
                                                newTrace.header().putDouble(outputDistanceEntry, distance);
                                                newTrace.header().putDouble(outputSourceXEntry, trace.header().getDouble(inputSourceXEntry));
                                                newTrace.header().putDouble(outputSourceYEntry, trace.header().getDouble(inputSourceYEntry));
                                                newTrace.header().putDouble(outputSourceZEntry, trace.header().getDouble(inputSourceZEntry));
                                                newTrace.header().putDouble(outputPositionXEntry, trace.header().getDouble(inputPositionXEntry));
                                                newTrace.header().putDouble(outputPositionYEntry, trace.header().getDouble(inputPositionYEntry));
                                                newTrace.header().putDouble(outputPositionZEntry, trace.header().getDouble(inputPositionZEntry));
                                                newTrace.header().putDouble(outputTimeEntry, trace.header().getDouble(inputTimeEntry));
                                        }
                                }
                        }
                        final int paddingCells = this.paddingCells;
                        final int maxTravelTime = (int)(this.maxTravelTime / this.gridSpacing);
                        final int modelDimension = 1 + 2 * (paddingCells + maxTravelTime);
                        final RefractionModel refractionModel = RefractionSession.getInstance().currentModel();
                        final float[] boundaries = refractionModel.boundaries();
                        final float lastBoundary = boundaries[boundaries.length - 1];
                        final double originZ = minZ - lastBoundary - this.paddingCells * this.gridSpacing;
                        final int depthCells = this.paddingCells + (int)((maxZ - originZ) / this.gridSpacing);
                        System.out.format(strings[8], minZ, maxZ, originZ, lastBoundary, depthCells);
                        final double originX = sourceX - (paddingCells + maxTravelTime) * this.gridSpacing;
                        final double originY = sourceY - (paddingCells + maxTravelTime) * this.gridSpacing;
                        this.model.setSize(modelDimension, modelDimension, depthCells);
                        this.model.setAngle(0.0);
                        this.model.setSpacing(this.gridSpacing);
                        this.model.setOrigin(originX, originY, originZ);
                        final float[][][] volume = this.model.getField(strings[10]);
                        for (int ix = 0; ix < modelDimension; ++ix) {
                                for (int iy = 0; iy < modelDimension; ++iy) {
                                        for (int iz = 0; iz < depthCells; ++iz) {
                                                final double x = originX + ix * this.gridSpacing;
                                                final double y = originY + iy * this.gridSpacing;
                                                final double z = originZ + iz * this.gridSpacing;
                                                refractionModel.evaluate(x, y, z, true, true);
                                                final double travelTime = refractionModel.travelTime;
                                                try {
                                                        volume[ix][iy][iz] = (float)(1000.0 / travelTime);
                                                }
                                                catch (Exception ex) {
                                                        throw wrapError(ex);
                                                }
                                        }
                                }
                        }
                        // the step size is capped at the sample interval, otherwise it is made an integer divisor of it
                        if (this.stepSize > sampleInterval) {
                                this.stepSize = sampleInterval;
                        }
                        else {
                                this.stepSize = sampleInterval / (int)(0.5 + sampleInterval / this.stepSize);
                        }
                        try {
                                if (this.solverMode == 0) {
                                        this.forwardSolver.setSource(this.model, sourceX, sourceY, sourceZ, this.stepSize);
                                        this.forwardSolver.initWeights(this.model, this.paddingCells, 0.5);
                                }
                        }
                        catch (Exception ex) {
                                throw wrapError(ex);
                        }
                        try {
                                if (this.solverMode == 1) {
                                        this.sweepSolver.setSource(this.model, sourceX, sourceY, sourceZ, this.stepSize);
                                        this.sweepSolver.initWeights(this.model, this.paddingCells, 0.5);
                                }
                        }
                        catch (Exception ex) {
                                throw wrapError(ex);
                        }
                        try {
                                if (this.solverMode == 2) {
                                        this.shotSolver.setSource(this.model, sourceX, sourceY, sourceZ, this.stepSize);
                                        this.shotSolver.initWeights(this.model, this.paddingCells, 0.006);
                                }
                        }
                        catch (Exception ex) {
                                throw wrapError(ex);
                        }
                        try {
                                if (this.solverMode == 3) {
                                        this.shotSolver.setSource(this.model, sourceX, sourceY, sourceZ, this.stepSize);
                                        this.shotSolver.initWeights(this.model, this.paddingCells, 0.006);
                                }
                        }
                        catch (Exception ex) {
                                throw wrapError(ex);
                        }
                        for (int step = 0; step < sampleCount; ++step) {
                                System.out.println(String.format(strings[9], step, sampleCount, sampleInterval, this.stepSize));
                                // only every second output trace (the one offset by +0.15) is sampled
                                for (int traceIndex = 1; traceIndex < outputEnsemble.traceCount(); traceIndex += 2) {
                                        final EnsembleTrace outputTrace = outputEnsemble.trace(traceIndex);
                                        final double positionX = outputTrace.header().getDouble(outputPositionXEntry);
                                        final double positionY = outputTrace.header().getDouble(outputPositionYEntry);
                                        final double positionZ = outputTrace.header().getDouble(outputPositionZEntry);
                                        try {
                                                this.model.setPosition(positionX, positionY, positionZ, true);
                                                outputTrace.data().copyToArray(samples);
                                                samples[step] = this.model.value(strings[0]);
                                                outputTrace.data().insertArray(samples, samples.length);
                                        }
                                        catch (Exception ex) {
                                                throw wrapError(ex);
                                        }
                                }
                                try {
                                        if (this.solverMode == 0) {
                                                this.forwardSolver.simulate(this.model, sampleInterval);
                                        }
                                }
                                catch (Exception ex) {
                                        throw wrapError(ex);
                                }
                                try {
                                        if (this.solverMode == 1) {
                                                this.sweepSolver.simulate(this.model, sampleInterval);
                                        }
                                }
                                catch (Exception ex) {
                                        throw wrapError(ex);
                                }
                                try {
                                        if (this.solverMode == 2) {
                                                this.shotSolver.advance(this.model, sampleInterval, 0);
                                        }
                                }
                                catch (Exception ex) {
                                        throw wrapError(ex);
                                }
                                try {
                                        if (this.solverMode == 3) {
                                                this.shotSolver.advance(this.model, sampleInterval, 1);
                                        }
                                }
                                catch (Exception ex) {
                                        throw wrapError(ex);
                                }
                        }
                }
                catch (Exception ex) {
                        ExceptionMonitor.add(ex);
                }
        }

        private static Exception wrapError(final Exception ex) {
                return ex;
        }

        static {
                final String[] array = new String[19];
                int count = 0;
                String encoded = "";
                int encodedLength = "".length();
                char chunkLength = '\u000b';
                int position = -1;
                int baseKey = 63;
                int segment = -1;
                while (encodedLength > 0) {
                    ++position;
                    final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                    for (int index = 0; index < chars.length; ++index) {
                        int key;
                        switch (index % 7) {
                            case 0:
                                key = 49;
                                break;
                            case 1:
                                key = 101;
                                break;
                            case 2:
                                key = 22;
                                break;
                            case 3:
                                key = 100;
                                break;
                            case 4:
                                key = 48;
                                break;
                            case 5:
                                key = 59;
                                break;
                            default:
                                key = 110;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (baseKey ^ key));
                    }
                    array[count++] = new String(chars).intern();
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        continue;
                    }
                    if (segment == 0) {
                        break;
                    }
                    // switch to the second encoded segment
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u0004';
                    position = -1;
                    baseKey = 59;
                    segment = 0;
                }
                strings = array;
        }
}
