package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.HeaderIndexes;
import com.BrasaLin.Refraction.RefractionSession;

public class DelayTimeAnalyzer {

    //singleton
    protected static DelayTimeAnalyzer instance = null;

    //encoded string table
    private static final String[] strings;

    static {
        String[] decoded = new String[14];
        int count = decodeChunks("", 10, 73, decoded, 0);
        decodeChunks("", 16, 35, decoded, count);
        strings = decoded;
    }

    //decodes length prefixed chunks of the given data into the output array, returns the new count
    private static int decodeChunks(String data, int firstLength, int key, String[] out, int count) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = -1;
        if (length == 0) return count;
        while (true) {
            pos++;
            out[count++] = decodeChunk(data.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            if (pos >= length) return count;
            chunkLength = data.charAt(pos);
        }
    }

    private static String decodeChunk(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 83;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 84;
                    break;
                case 4:
                    mask = 122;
                    break;
                case 5:
                    mask = 6;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    protected DelayTimeAnalyzer() {
    }

    public static DelayTimeAnalyzer getInstance() {
        try {
            if (instance == null) {
                instance = new DelayTimeAnalyzer();
            }
            return instance;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    //weighted sums and weights for uphole and statics computations
    protected double[] offsetSums = new double[10];
    protected double[] weightSums = new double[10];

    //scale over which weighting function is spread out
    protected float offsetScale = 50.f;

    //keeps track of header indexes
    protected HeaderIndexes headerIndices = new HeaderIndexes();

    protected void computeReceiverDelayTime(boolean isLive, Ensemble ensemble) {
        try {
            //settings for nonlinear processing
            int maxiter = 6;

            //access refraction session and settings
            RefractionSession session = RefractionSession.getInstance();
            DelayTimeSettings settings = session.getDelayTimeSettings();

            int niter = 0;
            boolean nonLinear = true;

            //mark ensemble
            Ensemble.PredictedCoordinates predicted = ensemble.predictedCoordinates();

            //predicted coordinates are no longer viable
            predicted.valid = false;

            //check to make sure this is a receiver domain ensemble
            predicted.stationId = Tools_Ensemble.isReceiverEnsemble(ensemble);

            //non-linear iteration to get better static estimates
            while (nonLinear && niter < maxiter) {
                //on first iteration or if requested by the session - update and filter inputs
                if (niter == 0 || session.updateBranchOption) {
                    settings.inputFilter().update(ensemble);
                }

                //estimate statics from the current geometry
                computeDelayWeights(ensemble, false, true);

                //compute geometry errors, saving a snapshot on the first iteration
                computeGeometryErrors(ensemble, niter == 0);

                //compute weights
                double sumdx = 0, sumdy = 0, sumw = 1e-20;

                //iterate over all traces
                for (int itrace = 0; itrace < ensemble.traceCount(); itrace++) {
                    //get trace
                    EnsembleTrace trace = ensemble.trace(itrace);

                    //get data access
                    EnsembleTrace.GeometryError gerr = trace.geometryErrorData();

                    //if trace is OK
                    if (trace.traceOkay()) {
                        //if the trace has valid data
                        if (gerr.sourceIndex >= 1) {
                            //incremented valid trace counter
                            sumw += 1.0;

                            //calculate sums
                            sumdx += gerr.receiverDx;
                            sumdy += gerr.receiverDy;
                        }
                    }
                }

                //compute average corrections
                predicted.valid = (sumw > 0.5);
                sumdx = sumdx / sumw;
                sumdy = sumdy / sumw;
                double sumStep = Math.sqrt(sumdx * sumdx + sumdy * sumdy);
                nonLinear = (sumStep > 0.5);

                //update offsets
                for (int itrace = 0; itrace < ensemble.traceCount(); itrace++) {
                    EnsembleTrace.GeometryError gerr = ensemble.trace(itrace).geometryErrorData();
                    gerr.receiverX += sumdx;
                    gerr.receiverY += sumdy;
                }

                //advance iteration counter
                niter++;
            }

            //get deltax value for this group
            EnsembleTrace.GeometryError gerr = ensemble.trace(0).geometryErrorData();

            predicted.originalX = ensemble.trace(0).header().getDouble(headerIndices.receiverX);
            predicted.originalY = ensemble.trace(0).header().getDouble(headerIndices.receiverY);
            predicted.deltaX = gerr.receiverX - predicted.originalX;
            predicted.deltaY = gerr.receiverY - predicted.originalY;

            //save results, if analysis is OK and is requested
            if (isLive && predicted.valid) {
                //get receiver table
                Table_Abstract rec = session.receiverTable();

                //calculate offset distance and azimuth
                double distance = Math.sqrt(predicted.deltaX * predicted.deltaX + predicted.deltaY * predicted.deltaY + 0.01);
                double azimuth = Math.atan2(predicted.deltaY, predicted.deltaX);

                //set offset distance and azimuth
                session.results().setDefault(strings[4], strings[6], 0.0);
                session.results().setDefault(strings[9], strings[1], 0.0);
                session.results().set(strings[9], strings[6], predicted.stationId, distance);
                session.results().set(strings[9], strings[1], predicted.stationId, azimuth);

                //create receiver prediction columns if needed
                if (!rec.column_exists(strings[6])) rec.column_append(strings[6], DataType.Double);
                if (!rec.column_exists(strings[1])) rec.column_append(strings[1], DataType.Double);

                //load receiver rec offset column indices
                int ioffs = rec.column_indexOfColumn(strings[6]);
                int iazim = rec.column_indexOfColumn(strings[1]);
                int irec = session.getReceiverIndexMap().get(predicted.stationId);

                //save results
                rec.putDouble(irec, iazim, azimuth);
                rec.putDouble(irec, ioffs, distance);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void computeShotDelayTime(boolean isLive, Ensemble ensemble) {
        try {
            //settings for nonlinear processing
            final int maxiter = 6;

            //access refraction session and settings
            RefractionSession session = RefractionSession.getInstance();
            DelayTimeSettings settings = session.getDelayTimeSettings();

            int niter = 0;
            boolean nonLinear = true;

            //mark ensemble
            Ensemble.PredictedCoordinates predicted = ensemble.predictedCoordinates();

            //predicted coordinates are no longer viable
            predicted.valid = false;

            //check to make sure this is a shot domain ensemble
            predicted.stationId = Tools_Ensemble.isShotEnsemble(ensemble);

            //non-linear iteration to get better static estimates
            while (nonLinear && niter < maxiter) {
                //on first iteration or if requested by the session - update and filter inputs
                if (niter == 0 || session.updateBranchOption) {
                    settings.inputFilter().update(ensemble);
                }

                //estimate statics from the current geometry
                computeDelayWeights(ensemble, true, false);

                //compute geometry errors, saving a snapshot on the first iteration
                computeGeometryErrors(ensemble, niter == 0);

                //compute weights
                double sumdx = 0, sumdy = 0, sumw = 1e-20;

                //iterate over traces
                for (int itrace = 0; itrace < ensemble.traceCount(); itrace++) {
                    EnsembleTrace trace = ensemble.trace(itrace);
                    EnsembleTrace.GeometryError gerr = trace.geometryErrorData();

                    boolean ok = trace.traceOkay();
                    if (!ok) continue;

                    if (gerr.sourceIndex >= 1) {
                        sumw += 1.0;
                        sumdx += gerr.sourceDx;
                        sumdy += gerr.sourceDy;
                    }
                }

                //compute average corrections
                predicted.valid = (sumw > 0.5);
                sumdx = sumdx / sumw;
                sumdy = sumdy / sumw;
                double sumStep = Math.sqrt(sumdx * sumdx + sumdy * sumdy);
                nonLinear = (sumStep > 0.5);

                //adjust offset data
                for (int itrace = 0; itrace < ensemble.traceCount(); itrace++) {
                    EnsembleTrace.GeometryError gerr = ensemble.trace(itrace).geometryErrorData();
                    gerr.sourceX += sumdx;
                    gerr.sourceY += sumdy;
                }

                //advance iteration counter
                niter++;
            }

            EnsembleTrace.GeometryError gerr = ensemble.trace(0).geometryErrorData();

            predicted.originalX = ensemble.trace(0).header().getDouble(headerIndices.sourceX);
            predicted.originalY = ensemble.trace(0).header().getDouble(headerIndices.sourceY);
            predicted.deltaX = gerr.sourceX - predicted.originalX;
            predicted.deltaY = gerr.sourceY - predicted.originalY;

            //save results, if analysis is OK and is requested
            if (isLive && predicted.valid) {
                Table_Abstract src = session.shotTable();
                double distance = Math.sqrt(predicted.deltaX * predicted.deltaX + predicted.deltaY * predicted.deltaY + 0.01);
                double azimuth = Math.atan2(predicted.deltaY, predicted.deltaX);

                session.results().setDefault(strings[11], strings[2], 0.0);
                session.results().setDefault(strings[11], strings[0], 0.0);
                session.results().set(strings[11], strings[6], predicted.stationId, distance);
                session.results().set(strings[11], strings[1], predicted.stationId, azimuth);

                if (!src.column_exists(strings[6])) src.column_append(strings[6], DataType.Double);
                if (!src.column_exists(strings[1])) src.column_append(strings[1], DataType.Double);

                int ioffs = src.column_indexOfColumn(strings[6]);
                int iazim = src.column_indexOfColumn(strings[1]);
                int isrc = session.getShotIndexMap().get(predicted.stationId);

                src.putDouble(isrc, iazim, azimuth);
                src.putDouble(isrc, ioffs, distance);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void calculateDelayTime(boolean isLive, Ensemble ensemble, String gather_on) {
        try {
            //starting time
            long startTime = System.currentTimeMillis();

            //input headerIndices
            headerIndices.load(ensemble);

            //get user identified gather
            if (!ensemble.dictionary().containsEntry(strings[10], gather_on)) return;
            headerIndices.pickTime = ensemble.dictionary().getEntryIndex(strings[10], gather_on);

            //loop over ensemble traces
            for (int itrace = 0; itrace < ensemble.traceCount(); itrace++) {

                EnsembleTrace trace = ensemble.trace(itrace);
                Column_Abstract header = trace.header();
                EnsembleTrace.GeometryError gerr = trace.geometryErrorData();

                gerr.clear();
                gerr.sourceX = header.getDouble(headerIndices.sourceX);
                gerr.sourceY = header.getDouble(headerIndices.sourceY);
                gerr.receiverX = header.getDouble(headerIndices.receiverX);
                gerr.receiverY = header.getDouble(headerIndices.receiverY);
                gerr.pickTime = header.getFloat(headerIndices.pickTime);

                //get statics data, zero where the header is missing
                for (int i = 0; i < 10; i++) {
                    gerr.receiverStatics[i] = (headerIndices.receiverStatics[i] >= 0) ? header.getFloat(headerIndices.receiverStatics[i]) : 0;
                    gerr.sourceStatics[i] = (headerIndices.sourceStatics[i] >= 0) ? header.getFloat(headerIndices.sourceStatics[i]) : 0;
                }

                gerr.prepOffAz();
            }

            //switch domain
            int is = Tools_Ensemble.isShotEnsemble(ensemble);
            if (is >= 1) computeShotDelayTime(isLive, ensemble);
            int ir = Tools_Ensemble.isReceiverEnsemble(ensemble);
            if (ir >= 1) computeReceiverDelayTime(isLive, ensemble);

            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected int computeGeometryErrors(Ensemble ensemble, boolean saveSnapshot) {
        try {
            //geometry errors are computed as offsets in the "x" and "y" direction

            //access refraction session and settings
            RefractionSession session = RefractionSession.getInstance();
            DelayTimeSettings settings = session.getDelayTimeSettings();

            //no input ensemble
            if (ensemble == null) return 0;

            if (settings.inputFilter().activeCount() < 1) return 0;

            //filter input ensemble
            InputEnsembleFilter.getInstance().filter(ensemble);

            //get header index of the source elevation statics
            int ishot = ensemble.dictionary().getEntryIndex(strings[11], strings[13]);

            //filter output ensemble
            OutputEnsembleFilter.getInstance().filter(ensemble);

            //get header index of the receiver elevation statics
            int irec = ensemble.dictionary().getEntryIndex(strings[10], strings[3]);

            //compute indexes for geometry errors
            ensemble.prepDelayTimeAnalysisIndices();

            //initialize count of valid traces
            int nvalid = 0;

            //iterate over all traces
            for (int itrace = 0; itrace < ensemble.traceCount(); itrace++) {
                //get trace
                EnsembleTrace trace = ensemble.trace(itrace);

                //get header and geometry error data access
                Column_Abstract header = trace.header();

                EnsembleTrace.GeometryError gerr = trace.geometryErrorData();

                //filtered geometry errors
                gerr.clear();

                //reset snapshot if it is to be recomputed
                if (saveSnapshot) {
                    gerr.savedSourceDx = 0;
                    gerr.savedSourceDy = 0;
                    gerr.savedReceiverDx = 0;
                    gerr.savedReceiverDy = 0;
                }

                //get index of source from which pick was made
                int isrc = gerr.sourceIndex;
                float pickTime = gerr.pickTime;

                //if we have a valid source index and a valid pick
                if (isrc >= 1 && pickTime > 0.1f) {
                    //get source and receiver coordinates
                    double xsrc = gerr.sourceX;
                    double ysrc = gerr.sourceY;
                    double xrec = gerr.receiverX;
                    double yrec = gerr.receiverY;

                    //compute the distance from source to receiver
                    double dx = xrec - xsrc;
                    double dy = yrec - ysrc;
                    float dztot = (float) Math.sqrt(dx * dx + dy * dy + 1.0e-40);

                    //get source and receiver velocities
                    float vhighsrc = header.getFloat(ensemble.sourceVelocityIndices[isrc]);
                    float vhighrec = header.getFloat(ensemble.receiverVelocityIndices[isrc]);

                    //compute average velocity
                    float vavg = 0.5f * (vhighsrc + vhighrec);

                    //compute refraction time across the refracting surface
                    float tres = 1000.0f * dztot / vavg;

                    //get residual statics at both ends
                    float zsrc = gerr.sourceStatics[isrc];
                    float zrec = gerr.receiverStatics[isrc];

                    //get elevation statics for source and receiver
                    float esrc = trace.header().getFloat(ishot);
                    float erec = trace.header().getFloat(irec);

                    //total travel time
                    float ttot = pickTime + esrc + erec;

                    //compute excess of the total travel time
                    float texcess = ttot - (tres + zsrc + zrec);

                    //get azimuth
                    float azim = header.getFloat(headerIndices.azimuth);

                    //compute source dx & dy from the excess time
                    double zx = 0.001 * texcess * vhighrec;
                    gerr.sourceDx = 0.0 - zx * Math.cos(azim);
                    gerr.sourceDy = 0.0 - zx * Math.sin(azim);

                    //compute receiver dx & dy from the excess time
                    double zy = 0.001 * texcess * vhighsrc;
                    gerr.receiverDx = zy * Math.cos(azim);
                    gerr.receiverDy = zy * Math.sin(azim);

                    //update snapshot if requested
                    if (saveSnapshot) {
                        //save snapshot
                        gerr.savedSourceDx = gerr.sourceDx;
                        gerr.savedSourceDy = gerr.sourceDy;
                        gerr.savedReceiverDx = gerr.receiverDx;
                        gerr.savedReceiverDy = gerr.receiverDy;
                    }

                    //incremented valid trace counter
                    nvalid++;
                }
            }
            return nvalid;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    protected int computeDelayWeights(Ensemble ensemble, boolean isReceiverEnsemble, boolean isShotEnsemble) {
        try {
            //the first flag takes precedence over the second
            if (isReceiverEnsemble) {
                isShotEnsemble = false;
            }

            //access refraction session and settings
            RefractionSession session = RefractionSession.getInstance();
            DelayTimeSettings settings = session.getDelayTimeSettings();

            int nvalid = 0;

            //no input ensemble
            if (ensemble == null) return nvalid;

            //filter input ensemble
            if (settings.inputFilter().activeCount() < 1) return nvalid;

            //initialize weights
            for (int i = 0; i < offsetSums.length; i++) {
                offsetSums[i] = 0;
                weightSums[i] = 1.e-40;
            }

            //filter input ensemble
            InputEnsembleFilter.getInstance().filter(ensemble);

            int l_receiver_index = ensemble.dictionary().getEntryIndex(strings[5], strings[12]);

            //filter output ensemble
            OutputEnsembleFilter.getInstance().filter(ensemble);

            //get header index of the other elevation statics
            int ishot = ensemble.dictionary().getEntryIndex(strings[8], strings[7]);

            //compute indexes for geometry errors
            ensemble.prepDelayTimeAnalysisIndices();

            //for all valid traces - calculate static for all sources involved
            int isrc;

            //walk all traces using sequential values
            for (int itrace = 0; itrace < ensemble.traceCount(); itrace++) {
                //get geometry error data
                EnsembleTrace.GeometryError gerr = ensemble.trace(itrace).geometryErrorData();
                Column_Abstract header = ensemble.trace(itrace).header();

                //get index of source from which pick was made
                isrc = gerr.sourceIndex;
                float pickTime = gerr.pickTime;

                //if we have a valid source index and a valid pick
                if (isrc < 1 || !(pickTime > 0.1f)) continue;

                //get source and receiver coordinates
                double xsrc = gerr.sourceX;
                double ysrc = gerr.sourceY;
                double xrec = gerr.receiverX;
                double yrec = gerr.receiverY;

                //compute the distance from source to receiver
                double dx = xrec - xsrc;
                double dy = yrec - ysrc;
                float dztot = (float) Math.sqrt(dx * dx + dy * dy + 1e-40);

                //get velocities for all refracting horizons
                float vhighsrc = header.getFloat(ensemble.sourceVelocityIndices[isrc]);
                float vhighrec = header.getFloat(ensemble.receiverVelocityIndices[isrc]);

                //calculate average velocity
                float vavg = 0.5f * (vhighsrc + vhighrec);

                //compute refraction time across the refracting surface
                float tres = 1000.0f * dztot / vavg;

                //get residual statics at both ends
                float zsrc = gerr.sourceStatics[isrc];
                float zrec = gerr.receiverStatics[isrc];

                //get elevation statics for source and receiver
                float esrc = ensemble.trace(itrace).header().getFloat(ishot);
                float erec = ensemble.trace(itrace).header().getFloat(l_receiver_index);

                //total travel time
                float ttot = pickTime + erec + esrc;

                //compute excess of the total travel time
                float texcess = ttot - (tres + zsrc + zrec);

                //compute weight
                float dsrc = Math.abs(texcess);
                float denom = dsrc / offsetScale;
                double weight = 1.0 / (1.0 + (denom * denom));

                //compute observed uphole and static value
                float value = 0;

                if (isReceiverEnsemble) {
                    value = ttot - tres - zrec;
                } else {
                    value = ttot - tres - zsrc;
                }

                //zero out negative values
                value = Math.max(value, 0.0f);

                //calculate weight for linear regression soln
                offsetSums[isrc] += weight * value;
                weightSums[isrc] += weight;
            }

            //apply the weighted averages to all traces
            for (int itrace = 0; itrace < ensemble.traceCount(); itrace++) {
                EnsembleTrace.GeometryError gerr = ensemble.trace(itrace).geometryErrorData();

                if (isReceiverEnsemble) {
                    //source side statics
                    for (int i = 0; i < offsetSums.length; i++) {
                        gerr.sourceStatics[i] = (float) (offsetSums[i] / weightSums[i]);
                        gerr.sourceStatics[i] = Math.max(gerr.sourceStatics[i], 0.0f);
                    }
                } else {
                    //receiver side statics
                    for (int i = 0; i < offsetSums.length; i++) {
                        gerr.receiverStatics[i] = (float) (offsetSums[i] / weightSums[i]);
                        gerr.receiverStatics[i] = Math.max(gerr.receiverStatics[i], 0.0f);
                    }
                }
            }
            return nvalid;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }
}
