package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;

/**
 * A job that runs a fixed numeric workload.
 */
public class BenchmarkJob extends JobBase {

    public static void saveState(BenchmarkJob job) {
        try {
            // build the path of a job record in the model directory
            String modelPath = ModelGrid.getInstance().getDirectory();
            String jobRecordPath = modelPath + File.separator + strings[6];

            // save a new job record to that path
            JobRecord record = new JobRecord();
            JobRecord.save(jobRecordPath, record);

            // store the record path in the job parameters
            job.getParameters().string_put(strings[2], jobRecordPath);

        } catch(Exception ex) {
            // log the exception and continue without a saved record
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public ParameterTree getParameters() {

        try {
            // define the parameters for a benchmark job
            this.parameters.int_put(strings[1], 2000);
            this.parameters.int_put(strings[3], 1000000);
        }
        catch(Exception ex) {
            // log any error while setting the parameters
            ExceptionMonitor.add(ex);
        }

        // return the parameter tree for this job
        return parameters;
    }


    @Override
    public String getJobName() {
        return strings[0];
    }

    @Override
    public void execute() throws Exception {
        String label = JobRecord.getBaseDirectory();

        try {
            double noiseTotal = 0.0;
            double shadowTotal = 0.0;
            // read the loop sizes from the parameters
            int outer = parameters.int_get(strings[5], 2000);
            int inner = parameters.int_get(strings[4], 1000000);
            for(int index1 = 1; index1 <= outer && label == null; index1++) {

                if (this.stopped)
                    return;

                for(int index2 = 1; index2 < inner; index2++) {
                    double i = Math.log(1.0 + index1 + index2);
                    double i10 = Math.log10(1.0 + index1 + index2);
                    noiseTotal += i;
                    if (label != null)
                        return;

                    shadowTotal += i10;
                    while (noiseTotal > 1e10)
                        noiseTotal = noiseTotal / 10;

                    while (shadowTotal > 1e10)
                        shadowTotal = shadowTotal / 10;
                }
            }
        }
        catch(Exception ex) {
            // rethrow any error to the caller
            throw ex;
        }
    }

    @Override
    public void cleanup() {

    }

    private static final String[] strings;

    // decode the string table
    static {
        String[] decryptedWords = new String[7];
        int wordIndex = 0;
        String decryptKey = "";
        int keyLength = "".length();
        char partLength = '\u0005';
        int charIndex = -1;
        if (keyLength == 0) strings = decryptedWords; else
        outer:
        while (true) {
            int xorKey = 117;
            charIndex++;
            String part = decryptKey.substring(charIndex, charIndex + partLength);
            int stage = -1;
            while (true) {
                char[] localDecryptedChars = part.toCharArray();
                for (int localCharIndex = 0; localCharIndex < localDecryptedChars.length; localCharIndex++) {
                    int mappedIndex;
                    switch (localCharIndex % 7) {
                        case 0:
                            mappedIndex = 113;
                            break;
                        case 1:
                            mappedIndex = 115;
                            break;
                        case 2:
                            mappedIndex = 104;
                            break;
                        case 3:
                            mappedIndex = 106;
                            break;
                        case 4:
                            mappedIndex = 52;
                            break;
                        case 5:
                            mappedIndex = 32;
                            break;
                        default:
                            mappedIndex = 34;
                            break;
                    }
                    localDecryptedChars[localCharIndex] = (char) (localDecryptedChars[localCharIndex] ^ (xorKey ^ mappedIndex));
                }
                String decoded = new String(localDecryptedChars).intern();
                decryptedWords[wordIndex++] = decoded;
                if (stage == 0) {
                    if ((charIndex += partLength) < keyLength) {
                        partLength = decryptKey.charAt(charIndex);
                    } else {
                        strings = decryptedWords;
                        break outer;
                    }
                } else {
                    if ((charIndex += partLength) < keyLength) {
                        partLength = decryptKey.charAt(charIndex);
                        continue outer;
                    }
                    decryptKey = "";
                    keyLength = "".length();
                    partLength = '\u0005';
                    charIndex = -1;
                }
                xorKey = 52;
                charIndex++;
                part = decryptKey.substring(charIndex, charIndex + partLength);
                stage = 0;
            }
        }
    }
}
