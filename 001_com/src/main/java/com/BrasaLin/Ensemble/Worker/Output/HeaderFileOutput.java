package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JComponent;

public class HeaderFileOutput extends EnsembleWorker_Base {

    protected Ensemble ensemble = null;

    protected String directory = "";
    protected String filePath = "";
    protected PrintWriter writer;

    private static int flag;

    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[12];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char partLength = '\u0005';
        int pos = -1;
        setFlag(0);
        outer: while (true) {
            if (encodedLength == 0) { STRINGS = decoded; break outer; }
            int seed = 39;
            pos++;
            String part = encoded.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += partLength) < encodedLength) {
                                    partLength = encoded.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += partLength) < encodedLength) {
                                    partLength = encoded.charAt(pos);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                partLength = '\u0006';
                                pos = -1;
                                break;
                        }
                        seed = 71;
                        pos++;
                        part = encoded.substring(pos, pos + partLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 80;
                            break;
                        case 1:
                            key = 63;
                            break;
                        case 2:
                            key = 26;
                            break;
                        case 3:
                            key = 90;
                            break;
                        case 4:
                            key = 124;
                            break;
                        case 5:
                            key = 11;
                            break;
                        default:
                            key = 56;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    public HeaderFileOutput() {

        try {
            title = STRINGS[1];
            description = STRINGS[6];
            category = STRINGS[10];
            enabled = true;
            hidden = false;
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String uniqueID() {

        return STRINGS[2];
    }

    public void storeValue(String value) {

        try {

            parameters.string_put(STRINGS[8], value);

        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void getParametersFromWidget() { }

    @Override
    public boolean hasEditorWidget() { return false; }

    @Override
    public JComponent editorWidget() throws Exception { return null; }

    protected void work(Ensemble e) throws Exception {

        int code = flagCode();

        try {

            ensemble = e;

            final String headerID = parameters.string_get(STRINGS[3], "");

            EnsembleHeaderDictionary dictionary = ensemble.dictionary();

            if(! dictionary.containsEntry(STRINGS[11], headerID)) return;

            //get root output directory from PM
            if(! sharedData.properties.containsKey(STRINGS[7])) return;

            final String outputDirectory = (String)sharedData.properties.get(STRINGS[4]);

            if(! outputDirectory.equalsIgnoreCase(directory)) {

                //close currently open output file.
                try {

                    if (writer != null) writer.close();

                } catch (Exception ex) { throw unwrapException(ex); }

                //set up file path

                try {

                    directory = outputDirectory;
                    filePath = outputDirectory + "" + headerID;

                    //if that file already exists then we need to delete it
                    if (Tools_FileSystem.exists_file(filePath)) Tools_FileSystem.deleteFile(filePath);

                } catch (Exception ex) { throw unwrapException(ex); }

                //now open the file for writing

                FileWriter outFile = new FileWriter(filePath);
                writer = new PrintWriter(new BufferedWriter(outFile));
            }

            //for each trace in the ensemble add the value into file.
            final int headerIndex = ensemble.dictionary().getEntryIndex(STRINGS[0], headerID);

            DataType type = ensemble.dictionary().getPreferredType(STRINGS[0], headerID);

            int traceIdx = 0;

            do {

                if (traceIdx >= ensemble.traceCount()) break;

                EnsembleTrace trace = ensemble.trace(traceIdx);

                if (code == 0) return;

                writeValue: {

                    if (((type == DataType.Int) || (type == DataType.Short))) {

                        int v = trace.header().getInt(headerIndex);

                        //write this value to the file, each on its own line
                        try {

                            writer.println(v);

                            if (code != 0) break writeValue;

                            RefractionSession.setState(new int[4]);

                        } catch (Exception ex) { throw unwrapException(ex); }
                    }

                    double v = trace.header().getDouble(headerIndex);

                    //write this value to the file, each on its own line
                    writer.println(v);
                }

                traceIdx++;

            } while (code != 0);

            writer.flush();


        } catch (Exception err) { ExceptionMonitor.add(err); workSucceeded = false; statusMessage = err.getMessage(); }
    }

    public int outputCount() { return 1; }

    public boolean outputValid(int index) throws Exception {

        try {

            if(index != 0) return false;

            return ensemble != null;

        } catch (Exception e) { throw unwrapException(e); }
    }

    public String outputName(int index) throws Exception {

        try {

            if(index == 0) return STRINGS[9];

        } catch (Exception e) { throw unwrapException(e); }

        return STRINGS[5];
    }

    @Override
    public Ensemble output(int index) throws Exception {

        try {

            if(index == 0) return ensemble;

            return null;

        } catch (Exception e) { throw unwrapException(e); }

    }

    public void reloadEditorWidgetFromParams() { }

    public static void setFlag(int v) {

        flag = v;
    }

    public static int getFlag() {

        return flag;
    }

    public static int flagCode() {

        if (getFlag() == 0) {
            return 91;
        }
        return 0;
    }

    private static Exception unwrapException(Exception e) {

        return e;
    }
}
