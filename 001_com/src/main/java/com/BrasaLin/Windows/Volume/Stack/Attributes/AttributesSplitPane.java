/*
 * Builds a horizontal split pane for one volume's attributes. The left side is a card panel
 * holding an attributes panel, and the right side is a vertical layout with a blue label above an
 * interactive sequence editor. The constructor creates the sequence editor first and passes its
 * worker to the attributes panel, so both sides work on one sequence worker. A static initializer
 * fills the string table that supplies the card name, editor name and label text, and it stores a
 * session array that the static accessors expose. Any exception during construction goes to the
 * exception monitor, which can leave the pane only partly built.
 */
package com.BrasaLin.Windows.Volume.Stack.Attributes;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Volume.VolumeData;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEditorWidget;
import com.BrasaLin.Windows.Shared.CardPanel;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class AttributesSplitPane
extends JSplitPane {
    protected CardPanel contentPanel = new CardPanel();
    protected SequenceEditorWidget sequence;
    protected EnsembleWorker_Sequence worker;
    protected VolumeData volume;
    private static RefractionSession[] sharedSessions;
    /**
     * Labels read by the constructor at indexes 0 to 2, filled once by the static initializer.
     */
    private static final String[] strings;

    static {
        // Decodes the packed string table.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        RefractionSession[] sessions = new RefractionSession[5];
        char chunkLength = ')';
        int position = -1;
        AttributesSplitPane.setSharedSessions(sessions);
        // Each pass reads one chunk that starts just after a length character. It XORs every
        // character with the fixed key combined with one of seven masks, chosen by the character's
        // index modulo 7, and stores the interned result in the next slot.
        while (packedLength > 0) {
            position = position + 1;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int key = 40;
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0: {
                        mask = 24;
                        break;
                    }
                    case 1: {
                        mask = 51;
                        break;
                    }
                    case 2: {
                        mask = 27;
                        break;
                    }
                    case 3: {
                        mask = 49;
                        break;
                    }
                    case 4: {
                        mask = 70;
                        break;
                    }
                    case 5: {
                        mask = 80;
                        break;
                    }
                    default: {
                        mask = 57;
                    }
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // The character that follows each chunk gives the next chunk's length. The loop ends
            // once the position reaches the end of the packed text.
            if ((position = position + chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }

    public static void setSharedSessions(RefractionSession[] sessions) {
        sharedSessions = sessions;
    }

    public static RefractionSession[] getSharedSessions() {
        return sharedSessions;
    }

    public AttributesSplitPane(VolumeData volumeData) {
        // Orientation 1 is JSplitPane.HORIZONTAL_SPLIT, which places the two components side by
        // side.
        super(1);
        try {
            this.volume = volumeData;
            this.sequence = new SequenceEditorWidget(AttributesSplitPane.strings[2], EnsembleWorker_Sequence.SequenceType.Interactive);
            // The worker is taken from the editor before the attributes panel is built, so the
            // panel drives the same sequence that the editor displays.
            this.worker = this.sequence.getSequence();
            this.contentPanel.addCard(AttributesSplitPane.strings[1], new AttributesPanel(volumeData, this.worker));
            LinearLayoutWidget linearLayoutWidget = LinearLayoutWidget.vert(3, null);
            JLabel jLabel = linearLayoutWidget.createLabel(AttributesSplitPane.strings[0], 0, 0);
            jLabel.setForeground(Color.blue);
            linearLayoutWidget.addComponent(this.sequence, 10);
            this.setRightComponent(linearLayoutWidget);
            this.setLeftComponent(this.contentPanel);
            // A resize weight of 1.0 gives all extra width to the left card panel, so the sequence
            // column keeps its preferred size.
            this.setResizeWeight(1.0);
            return;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return;
        }
    }
}
