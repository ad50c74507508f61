/*
 * Builds a vertical form with a path selector, two radio choice groups, a checkbox, two text
 * fields and a six-item combo, and copies their values into the shared SegyImportSettings only
 * when the wizard leaves the page. Whether the wizard may move on depends solely on the path
 * selector holding a valid path. Exceptions raised while building the form or in the callbacks go
 * to ExceptionMonitor instead of propagating. The listener callbacks are wired up, but
 * handleGenericObjectListener has an empty body, so notifications change nothing.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.PathSelectWidget;
import com.BrasaLin.Windows.Shared.RadioChoicePanel;
import com.BrasaLin.Windows.Shared.RadioChoiceWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportOptionsPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener {

    /**
     * Settings object that onLeave fills in; this page never reads it back.
     */
    protected SegyImportSettings wizard;

    protected PathSelectWidget pathPanel;
    protected RadioChoiceWidget wrapPanel;
    protected RadioChoicePanel unitsPanel;
    protected JCheckBox checkBox;
    protected JTextField velocityField;
    protected JComboBox<String> precisionCombo;
    protected JTextField propertiesField;

    private static final String [] ss;

    // The string table is stored encoded and decoded once when the class loads.
    static {
        String[] strings = new String[16];
        int count = decodeBlock(strings, 0, "", '\u001e', 53);
        decodeBlock(strings, count, "", '\u0017', 6);
        ss = strings;
    }

    /**
     * Splits block into chunks, where each chunk's length is the character just before it
     * (firstLength for the first one). Each character is XORed with key ^ masks[j % 7], and the
     * interned result goes into out[count++]. It returns the next free index so a second call can
     * append after the first, and returns count unchanged when block is empty.
     */
    private static int decodeBlock(String[] out, int count, String block, char firstLength, int key) {
        int[] masks = {45, 88, 41, 12, 49, 49, 50};
        int length = block.length();
        int chunkLength = firstLength;
        // Starts at -1 because the loop increments pos before reading a chunk; on later passes
        // that increment steps over the length character.
        int pos = -1;
        if (length == 0) return count;
        while (true) {
            pos++;
            char[] chars = block.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ masks[j % 7]));
            }
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = block.charAt(pos);
        }
    }

    public ImportOptionsPage(SegyImportSettings wizard) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        // The widgets are created outside the try block, so every field is non-null even if the
        // layout code below throws.
        this.pathPanel = new PathSelectWidget(3, PathSelectWidget.Module.Statics);
        this.wrapPanel = new RadioChoiceWidget(3, ss[8]);
        this.unitsPanel = new RadioChoicePanel(3);
        this.checkBox = new JCheckBox(ss[14]);
        this.velocityField = new JTextField(ss[6]);
        this.precisionCombo = new JComboBox<String>();
        this.propertiesField = new JTextField(ss[1]);

        try {
            this.wizard = wizard;

            this.addComponent(this.pathPanel, 0);
            this.addComponent(this.wrapPanel, 0);
            this.addComponent(this.unitsPanel, 0);

            this.checkBox.setSelected(false);

            GridLayoutWidget optionsPanel = this.createGridLayoutWidget(0, ss[11], 0);

            int row = 0;
            // Blank labels fill the first and third columns so every row keeps the same
            // three-column grid.
            optionsPanel.addSimple(row++, new JLabel(" "), this.checkBox, new JLabel(" "));
            optionsPanel.addSimple(row++, new JLabel(ss[15]), this.velocityField, new JLabel(" "));
            optionsPanel.addSimple(row++, new JLabel(ss[10]), this.precisionCombo, new JLabel(ss[3]));
            optionsPanel.addSimple(row++, new JLabel(ss[2]), this.propertiesField, new JLabel(ss[13], JLabel.LEFT));

            // The item order matters: onLeave stores the selected index plus one in wizard.bins,
            // so the first item maps to 1 and the sixth to 6.
            this.precisionCombo.addItem(ss[4]);
            this.precisionCombo.addItem(ss[9]);
            this.precisionCombo.addItem(ss[5]);
            this.precisionCombo.addItem(ss[0]);
            this.precisionCombo.addItem(ss[12]);
            this.precisionCombo.addItem(ss[7]);

            this.addStretch(10);

            // Only wrapPanel notifies this page; actionPerformed is not registered on any
            // component in this constructor.
            this.wrapPanel.getListeners().addListener(this);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }


    public void handleGenericObjectListener(Object source, Object info) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            this.handleGenericObjectListener(null, null);
        } catch (Exception err) {ExceptionMonitor.add(err);}
    }

    @Override
    public void reset() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public GenericObjectListener getObjectListener() {
        return null;
    }


    /**
     * Check if the current settings are valid and return true or false accordingly.
     * @return  True if the current settings are valid.
     */
    @Override
    public boolean canAdvance() {
        try {
            // Returns false rather than failing when hasValidPath throws, because the catch falls
            // through to the final return.
            return this.pathPanel.hasValidPath();
        } catch (Exception e) {ExceptionMonitor.add(e);}
        return false;
    }


    @Override
    public void onLeave() {
        try {
            this.wizard.description = this.wrapPanel.getSelectedText();
            this.wizard.name = this.pathPanel.getPath();
            this.wizard.caption = this.unitsPanel.getSelectedText();
            this.wizard.threshold = (float) Tools_Widget.extractDouble(this.velocityField, 25.0, 10.0, 200.0);
            this.wizard.invert = this.checkBox.isSelected();
            // The first addItem on an empty combo also selects that item, so the index is 0 to 5
            // and bins ranges from 1 to 6.
            this.wizard.bins = 1 + this.precisionCombo.getSelectedIndex();
            this.wizard.traces = Tools_Widget.extractInteger(this.propertiesField, 0, 0, 100000);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

}
