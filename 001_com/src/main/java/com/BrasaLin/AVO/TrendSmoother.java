package com.BrasaLin.AVO;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Velocity.VelocityTableModel;

public class TrendSmoother {
    private final static String[] messages = {unmask("\u0013DGwz\u0014``Z'\u0002|sf~\u001feWQ:0bpj+\u0011fkQ=\u0000`gfz\u007d\u001el"), unmask("\u0013DGwz\u0014``z'\u0002|sf~\u001feWQ:0bpj+\u0011fkQ=\u0000`gfz\u007d\u0015lkzp\u001eogpzm")};

    public double updateCount;
    public double maxTime;
    public float[] maxima;
    public float[] minima;
    public float[] smoothed;
    public float[] intercept;
    public float[] slope;
    public double sumAbsIntercept = 0.0;
    public double sumAbsSlope = 0.0;
    public double slopeRatio = 0.0;
    public double[] sampleCounts;
    public double[] sumWeights;
    public double[] sumValues;
    public double[] sumWeightSquares;
    public double[] sumWeightedValues;
    public float[] inputValues;
    public int windowSize = 5;
    public float[] fitted;
    public float[] adjustment;

    // the message texts are stored XOR-masked and unmasked once at class load
    private static String unmask(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 57;
                    break;
                case 4:
                    key = 17;
                    break;
                case 5:
                    key = 66;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (99 ^ key));
        }
        return new String(chars).intern();
    }

    public void allocate(int size) {
        // if different size then need to reallocate
        boolean needReallocate = true;
        try {

            if (sampleCounts != null) {
                needReallocate = sampleCounts.length != size;
            }

            if (needReallocate) {
                minima = new float[size];
                maxima = new float[size];
                smoothed = new float[size];
                intercept = new float[size];
                slope = new float[size];
                sampleCounts = new double[size];
                sumWeights = new double[size];
                sumValues = new double[size];
                sumWeightSquares = new double[size];
                sumWeightedValues = new double[size];
                inputValues = new float[size];
                fitted =  new float[size];
                adjustment =  new float[size];
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void reset() {
        try {
            updateCount = 0.0;
            maxTime = 0.0;
            sumAbsIntercept = 0.0;
            sumAbsSlope = 0.0;
            slopeRatio = 0.0;
            for (int i =  0; i < sampleCounts.length; i++) {
                minima[i] = 0.0F;
                maxima[i] = 0.0F;
                smoothed[i] = 0.0F;
                sampleCounts[i] = 9.99994610111476e-41;
                sumWeights[i] = 0.0;
                sumValues[i] = 0.0;
                sumWeightSquares[i] = 0.0;
                sumWeightedValues[i] = 0.0;
                fitted[i] = 0.0F;
                adjustment[i] = 0.0F;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void accumulate(FloatArrayWrapper inVal, int channelIndex, VelocityTableModel velDlg, double maxTime) throws Exception {
        try {
            velDlg.computeWeights(maxTime);
        
            double weight;

            if (velDlg.weights.length != sampleCounts.length) {
                throw new Exception(messages[0]);
            }

            
            if (velDlg.weights.length != inVal.length()) {
                throw new Exception(messages[1]);
            }
            inVal.copyToArray(inputValues);

            channelIndex = Math.max(channelIndex, 0);
            channelIndex = Math.min(channelIndex, inputValues.length-1);

            for (int i = channelIndex; i < inputValues.length; i++) {
                maxima[i] = Math.max(maxima[i], inputValues[i]);
                minima[i] = Math.min(minima[i], inputValues[i]);
                sampleCounts[i] += 1.0;
                weight = (double) velDlg.weights[i] * velDlg.weights[i];
                sumValues[i] += inputValues[i];
                sumWeights[i] += weight;
                sumWeightedValues[i] += weight*inputValues[i];
                sumWeightSquares[i] += weight*weight;

            }

            updateCount += 1.0;
            this.maxTime = Math.max(this.maxTime, maxTime);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void fitPoint(int index, float lambda) throws Exception{
        try {
            
            if (sampleCounts[index] < 1.5) {
                fitted[index] = (float) (sumValues[index] / sampleCounts[index]);
                return;
            }
            float lambdaSumW = (float) (lambda * sumWeights[index]);
            double denom = sampleCounts[index] + 2.0 * lambdaSumW + lambda * lambda * sumWeightSquares[index];
            double num = sumValues[index] + lambda * sumWeightedValues[index];

            fitted[index] = (float) (num / denom);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void computeCorrection(int index) throws Exception{
        try {
            if (sampleCounts[index] < 1.5) {
                adjustment[index] = 0.0F;
                return;
            }
            int halfWindow = (windowSize / 2);
            halfWindow = 1;
            int start = index - halfWindow;
            start = Math.max(0, start);
            int stop = index + halfWindow;
            stop = Math.min(stop, sampleCounts.length - 1);
            float lambda = 0.0F;
            double sumCap = 0.0;
            double sumUnCap = 0.0;
            double sumCross = 0.0;
            // iterate
            float relax = 0.5F;
            for (int LOOP = 0; LOOP < 4; LOOP++) {
                // fit using current lambda
                for (int i = start; i <= stop; i++) {
                    fitPoint(i, lambda);
                }

                // accumulate
                sumCap = 0.0;
                sumUnCap = 0.00000000000000000001;
                sumCross = 0.0;
                for (int i = start; i <= stop; i++) {
                    if (sampleCounts[i] > 1.5) {
                        sumCap += fitted[i]*fitted[i]*sumWeights[i];
                        sumUnCap += fitted[i]*fitted[i]*sumWeightSquares[i];
                        sumCross += fitted[i]*sumWeightedValues[i];
                    }
                }

                // update lambda
                try {
                    double lambdaNew = (sumCross - sumCap) / sumUnCap;
                    lambda += (float) (relax * (lambdaNew - lambda));
                } catch (Exception ex) {
                    // not changed
                }
                lambda = Math.max(lambda, -6.0F);
                lambda = Math.min(lambda, 6.0F);

            }

            adjustment[index] = lambda;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void solve() throws Exception{
        try {
            for (int i = 0; i < sampleCounts.length; i++) {
                computeCorrection(i);
            }
            for (int i = 0; i < sampleCounts.length; i++) {
                fitPoint(i, adjustment[i]);
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void computeStatistics() throws Exception {
        try {
            int N = 6;
            float m, w, sumV, sumW;
            // local peak amplitude
            for (int i = 0; i < sampleCounts.length; i++) {
                m = 0.0F;
                for (int j = i - N; j <= i + N; j++) {
                    if ((j >= 0) && (j < sampleCounts.length)) {
                        m = Math.max(maxima[j], m);
                        m = Math.max(-minima[j], m);
                    }
                }
                inputValues[i] = m;
            }
            // smooth
            for (int i = 0; i < sampleCounts.length; i++) {
                sumV = 0.0F;
                sumW = 0.00000000000000000001F;
                for (int j = i - N; j <= i + N; j++) {
                    if ((j >= 0) && (j < sampleCounts.length)) {
                        w = 1.0F / (2.0F + Math.abs(i - j));
                        sumV += w * inputValues[j];
                        sumW += w;
                    }
                }
                smoothed[i] = sumV / sumW;
            }
            // compute trends
            double Sx, Sxx;
            sumAbsIntercept = 0.0;
            sumAbsSlope = 0.0;
            slopeRatio = 0.0;
            boolean didit = false;
            for (int i = 0; i < sampleCounts.length; i++) {
                intercept[i] = 0.0F;
                slope[i] = 0.0F;
                if (sampleCounts[i] > 1.5) {

                    Sx = sampleCounts[i] * sumWeightedValues[i] - sumWeights[i] * sumValues[i];
                    Sxx = sampleCounts[i] * sumWeightSquares[i] - sumWeights[i] * sumWeights[i];
                    if(i > 1300){
                        didit = true;
                     }
                    if (Math.abs(Sxx) > 0.0000000000001) {
                        slope[i] = (float) (Sx / Sxx);
                        intercept[i] = (float) ((sumValues[i] - slope[i] * sumWeights[i]) / sampleCounts[i]);
                    } else {
                        slope[i] = 0.0F;
                        intercept[i] = 0.0F;
                    }
                    sumAbsIntercept += (double) Math.abs(intercept[i]);
                    sumAbsSlope += (double) Math.abs(slope[i]);
                }
            }
            sumAbsIntercept /= 0.00000000000000000001 + (double) sampleCounts.length;
            sumAbsSlope /= 0.00000000000000000001 + (double) sampleCounts.length;
            slopeRatio = sumAbsSlope / (0.00000000000000000001 + sumAbsIntercept);
            solve();


        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
}
