/*
 * Shows the 3200-byte text header of a Segy as 40 lines of 80 characters each, decoded with the
 * character set chosen in a combo box. The widget registers itself as a listener on the Segy. It
 * rebuilds the list whenever that Segy notifies or the combo selection changes, and both paths go
 * through loadTextLines. Entry 0 uses the platform default charset and entries 1 to 3 use named
 * charsets from the string table.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class SegyTextHeaderWidget extends LinearLayoutWidget implements ItemListener, GenericObjectListener.Listener
{
    protected Segy segy;
    protected JComboBox<String> formatCombo = new JComboBox<String>();
    protected JList<String> textList = new JList<String>();

    public SegyTextHeaderWidget(Segy segy)
    {
        super(Direction.Vertical, 3, null);
        try
        {
            this.segy=segy;
            this.segy.getListenerController().addListener(this);

            LinearLayoutWidget hb = createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);

            hb.addComponent(new JLabel(lookupStrings[5]), 0);
            hb.addComponent(formatCombo, 10);
            formatCombo.addItem(lookupStrings[6]);
            formatCombo.addItem(lookupStrings[8]);
            formatCombo.addItem(lookupStrings[4]);
            formatCombo.addItem(lookupStrings[0]);
            // The default selection is set before the item listener is attached, so it does not
            // trigger a load. The list stays empty until the Segy notifies or the user changes the
            // selection.
            formatCombo.setSelectedIndex(3);
            formatCombo.addItemListener(this);

            // The font name comes from the string table, with a plain style and a size of 12
            // points.
            textList.setFont(new Font(lookupStrings[7], Font.PLAIN, 12));

            addComponent(new JScrollPane(textList), 10);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Loads all 40 lines of text into list.  This is invoked whenever a
     * combobox item is changed and when the SEG-Y object notifies its listeners.
     */
    protected void loadTextLines()
    {
        try
        {
            //*** Extract 40 lines of text from header
            DefaultListModel<String> model = new DefaultListModel<String>();

            //*** Initialize list to nothing
            if (!segy.isFileOK())
            {
                textList.setModel(model);
                return;
            }
            byte[] ebcdicBytes = segy.ebcdicBytes();

            //*** Platform default charset
            if (formatCombo.getSelectedIndex() == 0)
            {
                // Line n covers bytes n*80 to n*80+79; the last line, 39, spans bytes 3120 to
                // 3199. A shorter array throws an exception, which is logged, and the previous
                // model stays shown.
                for (int line = 0; line != 40; line++)
                    model.addElement(new String(ebcdicBytes, line * 80, 80));
            }
            else
            {
                //*** Named charset for the selected entry
                String encoding = "";
                if (formatCombo.getSelectedIndex() == 1)
                    encoding = lookupStrings[1];
                else if (formatCombo.getSelectedIndex() == 2)
                    encoding = lookupStrings[2];
                else if (formatCombo.getSelectedIndex() == 3)
                    encoding = lookupStrings[3];

                for (int line = 0; line != 40; line++)
                    model.addElement(new String(ebcdicBytes, line * 80, 80, encoding));
            }

            // The whole model is swapped in at once, so the list never shows a partly built
            // header.
            textList.setModel(model);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object client_data)
    {
        try
        {
            // Notifications from any object other than this widget's Segy are ignored.
            if (source != segy)
                return;

            //*** Load text
            loadTextLines();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            //*** Load text
            loadTextLines();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    private static final String[] lookupStrings;

    static
    {
        //*** Decode the packed string table
        String[] decoded = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0017';
        int position = -1;
        int key = 92;
        boolean secondPart = false;
        while (packedLength > 0)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0: mask = 40; break;
                    case 1: mask = 3; break;
                    case 2: mask = 105; break;
                    case 3: mask = 29; break;
                    case 4: mask = 79; break;
                    case 5: mask = 103; break;
                    default: mask = 37; break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
                break;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\n';
            position = -1;
            key = 10;
            secondPart = true;
        }
        lookupStrings = decoded;
    }
}
