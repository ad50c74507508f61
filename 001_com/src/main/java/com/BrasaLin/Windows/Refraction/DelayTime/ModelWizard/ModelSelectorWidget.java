/*
 * Builds a horizontal row with a label, a combo box of ModelType constants and a button, capping
 * the label and combo box at 300 by 25 pixels. refreshSelection rewrites the label from a
 * DelayAnchor's position and selects the combo entry that is the same object as the anchor's mode.
 * All display strings come from a static table that decodeTexts fills once when the class loads.
 * The document and item listener methods do nothing.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ModelSelectorWidget extends LinearLayoutWidget implements DocumentListener, ItemListener, ActionListener
{
    protected JLabel label = new JLabel("");
    protected JComboBox modelBox;
    protected JButton actionButton;
    /**
     * Display strings, filled only by the static block and read by index in the constructor and
     * refreshSelection.
     */
    private static final String[] texts;

    static
    {
        String[] decoded = new String[4];
        // The second call starts writing at the count the first call returned, so its entries
        // follow the first call's entries in the array.
        int count = decodeTexts("", 9, 102, decoded, 0);
        decodeTexts("", 6, 74, decoded, count);
        texts = decoded;
    }


    public ModelSelectorWidget()
    {
        super(Direction.Horizontal, 3, null);
        String[] flags = ModelGrid.getStrings();

        try
        {
            // Replaces the field's initial empty JLabel with the one createLabel returns.
            label = createLabel(texts[1], 0, 10);
            modelBox = createSubComboBox(texts[3], this);
            actionButton = createButton(texts[0], this, 10);

            // One Dimension object serves as the maximum size of both the label and the combo box;
            // the button keeps its default maximum.
            Dimension tenHeight = new Dimension();
            tenHeight.height = 25;
            tenHeight.width = 300;

            label.setMaximumSize(tenHeight);
            modelBox.setMaximumSize(tenHeight);
            ModelType[] modes = ModelType.values();

            for (int index = 0; index < modes.length; index++)
            {
                // The items are the ModelType constants themselves, which lets refreshSelection
                // match them by identity.
                modelBox.addItem(modes[index]);

                if (flags != null)
                    return;
            }

            addStretch(10);
        }
        catch (Exception ex)
        {
            // Construction failures are reported rather than thrown, so the widget can be left
            // with only some of its parts created.
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public void insertUpdate(DocumentEvent e)
    {

    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {

    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {

    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {

    }

    public String getLabelText()
    {
        return label.getText();
    }

    public void setLabelText(String newLabel)
    {
        label.setText(newLabel);
    }

    public void refreshSelection(DelayAnchor anchor)
    {
        // The anchor must be non-null; its zero-based position is shown one-based, so position 0
        // yields the prefix followed by "1".
        int row = anchor.getPosition();
        row++;
        String numText = Integer.toString(row);
        String newLabelText = texts[2] + numText;
        String[] flags = ModelGrid.getStrings();

        label.setText(newLabelText);

        // -1 marks no match, and in that case the current selection is left unchanged.
        int matchIndex = -1;

        for (int count = 0, items = modelBox.getItemCount(); count < items; count++)
        {
            Object model = modelBox.getItemAt(count);

            if (flags != null)
                return;

            // If the same mode occurred twice, the later index would win.
            if (model == anchor.getMode())
                matchIndex = count;

        }

        if (matchIndex >= 0)
            modelBox.setSelectedIndex(matchIndex);
    }


    /**
     * Decodes a packed text table in which every entry after the first is prefixed by its length.
     */
    private static int decodeTexts(String data, int firstLength, int key, String[] out, int count)
    {
        // Only the first entry's length is passed in; each later length is read from the character
        // just before that entry.
        int length = firstLength;
        int pos = 0;
        // Empty data leaves out untouched and returns count unchanged.
        if (data.length() == 0) return count;

        while (true)
        {
            char[] chars = data.substring(pos, pos + length).toCharArray();

            for (int n = 0; n < chars.length; n++)
            {
                int mask;

                switch (n % 7)
                {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 16;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 34;
                        break;
                }

                // The mask cycles every seven characters, so the character at n = 8 uses mask 16
                // and is XORed with key ^ 16.
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }

            out[count++] = new String(chars).intern();
            pos += length;

            // Decoding stops only when an entry ends exactly at or past the end of the data; a
            // length that overruns the data makes substring throw.
            if (pos >= data.length())
                return count;

            length = data.charAt(pos);
            pos++;
        }
    }
}
