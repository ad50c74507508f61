package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JComponent;

public class HeaderMergeOutput extends EnsembleWorker_Base {

    protected Ensemble ensemble = null;

    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char partLength = '\u0007';
        int pos = -1;
        outer: while (true) {
            if (encodedLength == 0) { STRINGS = decoded; break outer; }
            int seed = 84;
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
                                encodedLength = ""
                                        .length();
                                partLength = '\n';
                                pos = -1;
                                break;
                        }
                        seed = 45;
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
                            key = 85;
                            break;
                        case 2:
                            key = 85;
                            break;
                        case 3:
                            key = 52;
                            break;
                        case 4:
                            key = 100;
                            break;
                        case 5:
                            key = 74;
                            break;
                        default:
                            key = 125;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    public HeaderMergeOutput() {

        try {
            title = STRINGS[2];
            description = STRINGS[1];
            category = STRINGS[3];
            enabled = true;
            hidden = false;
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String uniqueID() {

        return STRINGS[5];
    }

    public void storeValue(String value) {

        try {

            parameters.string_put(STRINGS[7], value);

        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void getParametersFromWidget() { }

    @Override
    public boolean hasEditorWidget() { return false; }

    @Override
    public JComponent editorWidget() throws Exception { return null; }

    protected void work(Ensemble e) throws Exception {

        try {

            if(e == null) return;

            ensemble = e;

            final String headerID = parameters.string_get(STRINGS[6], "");

            RefractionSession session = RefractionSession.getInstance();
            if(! session.isOpen()) return;

            ITraceTable traceTable = session.getTraceData().traceTable();

            traceTable.mergeHeaderValue(ensemble, headerID);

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

            if(index == 0) return STRINGS[0];

        } catch (Exception e) { throw unwrapException(e); }

        return STRINGS[4];
    }

    @Override
    public Ensemble output(int index) throws Exception {

        try {

            if(index == 0) return ensemble;

            return null;

        } catch (Exception e) { throw unwrapException(e); }
    }

    public void reloadEditorWidgetFromParams() { }

    private static Exception unwrapException(Exception e) {

        return e;
    }
}
