/*
 * A list cell renderer for EnsembleWorker_Base entries. A value that is not a worker is shown as a
 * new JLabel with STRINGS[1], and any exception is printed and answered with a JLabel showing
 * STRINGS[0]. Its two-entry string table is built once in the static block.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The list, index, selection and focus arguments are never read, so selected cells look the same
 * as the others.
 */
public class WorkerCellRenderer implements ListCellRenderer
{
    /**
     * Two label strings, filled by the static block below.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] values = new String[2];
        int index = 0;
        String encoded = "";
        int encodedLength = encoded.length();

        char chunkLength = 5;
        int position = -1;

        // Uses the same chunked scheme as the other widgets: a length character, then that many
        // characters transformed with key 11 and a seven-step mask cycle.
        if (encodedLength == 0) STRINGS = values; else
        l1:
        while (true) {
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();

            int charCount = chars.length;
            char[] chars1 = chars;
            int key = 11;

            int j = 0;
            while (true) {

                int count = charCount;
                char[] chars2 = chars1;
                int keyCopy = key;
                charCount = count;

                if (count <= j) {

                    String decoded = new String(chars1).intern();
                    int count2 = charCount;

                    values[index++] = decoded;

                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        break;
                    } else {
                        STRINGS = values;
                        break l1;
                    }
                }

                char[] chars3 = chars1;
                int key2 = key;
                int j2 = j;

                char current = chars3[j2];

                int mask;

                switch (j % 7) {
                    case 0:
                        mask = 10;
                        break;

                    case 1:
                        mask = 16;
                        break;

                    case 2:
                        mask = 109;
                        break;

                    case 3:
                        mask = 49;
                        break;

                    case 4:
                        mask = 75;
                        break;

                    case 5:
                        mask = 56;
                        break;

                    default:
                        mask = 22;
                        break;
                }

                // XOR with key ^ mask, where the mask is picked by j % 7, so the pattern repeats
                // every seven characters.
                chars3[j2] = (char) (current ^ (key2 ^ mask));
                j++;
            }
        }
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        try {

            // A null value also lands here, because instanceof is false for null.
            if (!(value instanceof EnsembleWorker_Base)) {
                return new JLabel(WorkerCellRenderer.STRINGS[1]);

            } else {
                EnsembleWorker_Base worker = (EnsembleWorker_Base) value;
                Component component = null;

                return component;
            }
        }

        catch (Exception ex) {
            // The trace goes to standard error, not to ExceptionMonitor as elsewhere in this
            // package.
            ex.printStackTrace();
            return new JLabel(WorkerCellRenderer.STRINGS[0]);
        }
    }
}
