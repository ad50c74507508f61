package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Wizard page for the positions and data types of SEG-Y trace header entries.
 */
public class SegyColumnsPage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener {

    protected SegyImportSettings wizard;
    protected JLabel titleLabel;

    protected EntryRow headerRow1;
    protected EntryRow headerRow2;
    protected EntryRow headerRow3;

    private static final String [] ss;

    // The string table is stored encoded and decoded once when the class loads.
    static {
        String[] strings = new String[11];
        int count = decodeBlock(strings, 0, "", '\u0010', 22);
        decodeBlock(strings, count, "", '\u0004', 91);
        ss = strings;
    }

    private static int decodeBlock(String[] out, int count, String block, char firstLength, int key) {
        int[] masks = {71, 29, 27, 72, 46, 65, 47};
        int length = block.length();
        int chunkLength = firstLength;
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


    public SegyColumnsPage(SegyImportSettings wizard) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        this.titleLabel = new JLabel(" ");

        try {
            this.wizard = wizard;

            Segy_Dictionary dict = this.wizard.dictionary;


            // Title with a raised border.
            JLabel srcTitle = new JLabel(ss[5]);
            srcTitle.setBorder(BorderFactory.createRaisedBevelBorder());
            this.addComponent(srcTitle, 0);

            // Gap below the title.
            this.createGapLabel(30);


            this.headerRow1 = new EntryRow();
            this.headerRow2 = new EntryRow();
            this.headerRow3 = new EntryRow();


            GridLayoutWidget grid = this.createGridLayoutWidget(0, 0);

            int row = 0;
            grid.addComponent( new JLabel(ss[10]), row, 1, 1.0, 8.0);
            grid.addComponent( new JLabel(ss[2]),  row, 2, 1.0, 8.0);

            row++;
            grid.addComponent( new JLabel(ss[7]),        row, 0, 1.0, 1.0);
            grid.addComponent( this.headerRow1.valueField, row, 1, 1.0, 8.0);
            grid.addComponent( this.headerRow1.typeCombo,  row, 2, 1.0, 8.0);

            row++;
            grid.addComponent( new JLabel(ss[1]),        row, 0, 1.0, 1.0);
            grid.addComponent( this.headerRow2.valueField, row, 1, 1.0, 8.0);
            grid.addComponent( this.headerRow2.typeCombo,  row, 2, 1.0, 8.0);

            row++;
            grid.addComponent( new JLabel(ss[8]),        row, 0, 1.0, 1.0);
            grid.addComponent( this.headerRow3.valueField, row, 1, 1.0, 8.0);
            grid.addComponent( this.headerRow3.typeCombo,  row, 2, 1.0, 8.0);


            this.addComponent(this.titleLabel, 0);

            // Pad the bottom.
            this.addStretch(10);

        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    public void handleGenericObjectListener(Object source, Object info) {
        try {
            this.canAdvance();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    @Override
    public GenericObjectListener getObjectListener() {
        return null;
    }


    /**
     * This page has no checks of its own.
     * @return  Always true.
     */
    @Override
    public boolean canAdvance() {
        return true;
    }

    /**
     * Write the rows back to their dictionary entries.
     */
    @Override
    public void onLeave() {
        try {
            this.headerRow1.apply();
            this.headerRow2.apply();
            this.headerRow3.apply();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    @Override
    public void reset() {

    }


    /**
     * Load the dictionary entries into the rows.
     */
    @Override
    public void onShow() {

        try {
            this.canAdvance();


            Segy_Dictionary dict = this.wizard.dictionary;

            this.headerRow1.bind(dict.getEntry_Create(ss[9], ss[4]));
            this.headerRow2.bind(dict.getEntry_Create(ss[6], ss[0]));
            this.headerRow3.bind(dict.getEntry_Create(ss[6], ss[3]));


        } catch (Exception e) {ExceptionMonitor.add(e);}
    }

    protected class EntryRow {
        public Segy_Dictionary.Entry entry;
        public JTextField valueField;
        public JComboBox<String> typeCombo;

        public EntryRow() {
            this.valueField = new JTextField("");

            this.typeCombo = new JComboBox<String>();

            this.typeCombo.addItem(DataType.Short.Description);
            this.typeCombo.addItem(DataType.Int.Description);
            this.typeCombo.addItem(DataType.Float.Description);
        }

        public void bind(Segy_Dictionary.Entry entry) {
            this.entry = entry;

            int computeIndex = 1 + entry.position;
            this.valueField.setText(Integer.toString(computeIndex));

            this.typeCombo.setSelectedIndex(entry.dataType.ordinal());
        }

        public void apply() {

            entry.position = Tools_Widget.extractInteger(this.valueField, 1, 1, 237) - 1;
            entry.dataType = DataType.values()[this.typeCombo.getSelectedIndex()];
        }
    }

}
