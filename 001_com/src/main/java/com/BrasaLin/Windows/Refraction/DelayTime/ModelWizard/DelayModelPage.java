package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DelayModelPage extends LinearLayoutWidget implements WizardPage, ListSelectionListener, ActionListener {

    private static final int[] TEXT_KEYS = {105, 85, 41, 84, 8, 58, 50};
    private static final String[] TEXTS;
    protected DelayTimeModel model;

    protected JList<String> modeList = new JList<>();
    protected JPanel cards = new JPanel();

    protected CardLayout cardLayout = new CardLayout();

    protected LinearLayoutWidget firstPanel;
    protected JTextField valueField = new JTextField(DelayModelPage.TEXTS[3]);
    protected JComboBox<String> modeCombo = new JComboBox<>();

    protected LinearLayoutWidget secondPanel;
    protected JTextField firstRangeField = new JTextField(DelayModelPage.TEXTS[17]);
    protected JTextField secondRangeField = new JTextField(DelayModelPage.TEXTS[17]);
    protected JComboBox<String> secondCombo = new JComboBox<>();

    protected LinearLayoutWidget thirdPanel;
    protected JTextField lowFreqField = new JTextField(TEXTS[17]);
    protected JTextField highFreqField = new JTextField(TEXTS[7]);

    protected LinearLayoutWidget fourthPanel;
    protected JTextField rateField = new JTextField(TEXTS[17]);
    protected JComboBox<String> usageCombo = new JComboBox<>();
    protected ComboStringListWrapper entryList = new ComboStringListWrapper();
    protected JButton addButton;

    protected ComboStringListWrapper sourceList = new ComboStringListWrapper();
    protected LinearLayoutWidget sourcePanel;
    protected JButton refreshButton;

    protected LinearLayoutWidget flagPanel;
    protected JComboBox<String> flagCombo = new JComboBox<>();

    DelayModel dataProvider;
    protected boolean updating = false;

    public DelayModelPage(DelayTimeModel model, DelayModel dataProvider) {
        super(Direction.Horizontal, 3, null);

        try {
            this.dataProvider = dataProvider;
            Table_Abstract shots = this.dataProvider.getShotTable();
            Table_Abstract receivers = this.dataProvider.getReceiverTable();

            this.model = model;
            firstPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
            secondPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
            fourthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
            flagPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
            sourcePanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
            thirdPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);

            sourcePanel.addComponent(new JLabel(TEXTS[9]), 0);
            sourcePanel.addComponent(sourceList, 0);
            refreshButton = sourcePanel.createButton(TEXTS[10], this, 0);
            sourcePanel.addStretch(100);
            sourceList.setStringArray(RefractionUtils.namesFromTables(shots, receivers));

            flagCombo.addItem(TEXTS[20]);
            flagCombo.addItem(TEXTS[12]);
            flagCombo.setSelectedIndex(0);
            flagPanel.addComponent(new JLabel(TEXTS[8]), 0);
            flagPanel.addComponent(flagCombo, 0);
            flagPanel.addStretch(100);

            fourthPanel.addComponent(new JLabel(TEXTS[0]), 0);
            fourthPanel.addComponent(rateField, 0);
            fourthPanel.createGapLabel(10);
            fourthPanel.addComponent(usageCombo, 0);
            fourthPanel.createGapLabel(10);
            fourthPanel.addComponent(new JLabel(DelayModelPage.TEXTS[16]), 0);
            fourthPanel.addComponent(entryList, 0);
            addButton = fourthPanel.createButton(TEXTS[21], this, 0);
            fourthPanel.addStretch(100);
            ArrayList<String> entryStrings = RefractionUtils.availableNames();
            entryStrings.add(0, TEXTS[6]);
            entryList.setStringArray(entryStrings);

            initCombo(usageCombo);

            thirdPanel.addComponent(new JLabel(TEXTS[4]), 0);
            thirdPanel.addComponent(lowFreqField, 0);
            thirdPanel.addComponent(new JLabel(TEXTS[11]), 0);
            thirdPanel.addComponent(highFreqField, 0);
            thirdPanel.addStretch(100);

            secondPanel.addComponent(new JLabel(TEXTS[18]), 0);
            secondPanel.addComponent(firstRangeField, 0);
            secondPanel.addComponent(new JLabel(TEXTS[15]), 0);
            secondPanel.addComponent(secondRangeField, 0);
            secondPanel.createGapLabel(10);
            secondPanel.addComponent(secondCombo, 0);
            secondPanel.addStretch(100);

            initCombo(secondCombo);

            firstPanel.addComponent(new JLabel(TEXTS[13]), 0);
            firstPanel.addComponent(valueField, 0);
            firstPanel.createGapLabel(10);
            firstPanel.addComponent(modeCombo, 0);
            firstPanel.addStretch(100);
            initCombo(modeCombo);

            cards.setLayout(cardLayout);

            DefaultListModel<String> pages = new DefaultListModel<>();

            pages.addElement(this.model.valuePageName);
            pages.addElement(this.model.rangePageName);
            pages.addElement(this.model.ratePageName);
            pages.addElement(this.model.flagPageName);
            pages.addElement(this.model.sourcePageName);

            cards.add(firstPanel, this.model.valuePageName);
            cards.add(secondPanel, this.model.rangePageName);
            cards.add(fourthPanel, this.model.ratePageName);
            cards.add(flagPanel, this.model.flagPageName);
            cards.add(sourcePanel, this.model.sourcePageName);
            cards.add(thirdPanel, this.model.frequencyPageName);

            modeList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            modeList.getSelectionModel().addListSelectionListener(this);
            modeList.setModel(pages);

            LinearLayoutWidget listPanel = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
            listPanel.addComponent(new JLabel(TEXTS[1]), 0);
            listPanel.addComponent(new JScrollPane(modeList), 10);

            createGapLabel(30);

            addComponent(cards, 10);

            modeList.setSelectedIndex(0);
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ArrayList<String> strings;

        try {
            Table_Abstract shots = dataProvider.getShotTable();
            Table_Abstract receivers = dataProvider.getReceiverTable();

            if (ev.getSource() == addButton) {
                strings = RefractionUtils.namesFromTables(shots, receivers);
                strings.add(0, TEXTS[2]);
                entryList.setStringArray(strings);
            } else if (ev.getSource() == refreshButton) {
                sourceList.setStringArray(RefractionUtils.namesFromTables(shots, receivers));
            }

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void onShow() {

        try {
            model.settings = RefractionSession.getInstance().getDisplay();

            modeCombo.setVisible(model.settings.hasPolygons());
            usageCombo.setVisible(model.settings.hasPolygons());
            secondCombo.setVisible(model.settings.hasPolygons());

            if (!model.settings.hasPolygons()) {
                modeCombo.setSelectedIndex(0);
                usageCombo.setSelectedIndex(0);
                secondCombo.setSelectedIndex(0);
            }
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public GenericObjectListener getObjectListener() {
        return null;
    }

    protected void initCombo(JComboBox<String> combo) {
        try {
            combo.addItem(TEXTS[19]);
            combo.addItem(TEXTS[5]);
            combo.addItem(TEXTS[14]);

            combo.setSelectedIndex(0);

            combo.setVisible(model.settings.hasPolygons());
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent ev) {

        try {
            if (updating)
                return;

            model.selectedPage = modeList.getSelectedValue();
            cardLayout.show(cards, this.model.selectedPage);
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    protected PolygonUsage usageOf(JComboBox<String> combo) {

        try {
            if (combo.getSelectedIndex() == 1)
                return PolygonUsage.Inside;

            if (combo.getSelectedIndex() == 2)
                return PolygonUsage.Outside;

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return PolygonUsage.NotUsed;
    }

    protected class UsageCombo extends JComboBox<String> {

        private static final String[] LABELS;

        static {
            String[] labels = new String[3];
            unpack("", '\u000f', 26, new int[] {61, 79, 22, 109, 100, 65, 49}, labels, 0);
            LABELS = labels;
        }

        public UsageCombo() {
            addItem(LABELS[1]);
            addItem(LABELS[2]);
            addItem(LABELS[0]);
        }

        public PolygonUsage getUsage() {
            return PolygonUsage.values()[getSelectedIndex()];
        }

    }

    @Override
    public boolean canAdvance() {
        return true;
    }

    @Override
    public void onLeave() {
        try {
            model.sourceName = sourceList.getSelectedString();
            model.flagFirstSelected = flagCombo.getSelectedIndex() == 0;

            model.rate = Tools_Widget.extractDouble(rateField, 1000, 1, 100000);
            model.rateUsage = usageOf(usageCombo);
            model.useEntry = entryList.getSelectedIndex() >= 1;
            model.entryName = entryList.getSelectedString();
            model.rangeStart = Tools_Widget.extractDouble(firstRangeField, 0, -1e20, 1e20);
            model.rangeEnd = Tools_Widget.extractDouble(secondRangeField, 0, -1e20, 1e20);
            model.rangeUsage = usageOf(secondCombo);
            model.value = Tools_Widget.extractDouble(valueField, 0, -1e20, 1e20);
            model.valueUsage = usageOf(modeCombo);

            model.lowFrequency = Tools_Widget.extractDouble(lowFreqField, 1000, 100, 20000);
            model.highFrequency = Tools_Widget.extractDouble(highFreqField, 1000, 100, 20000);
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void reset() {
        try {
            updating = true;
            int row = modeList.getSelectedIndex();
            DefaultListModel<String> model = new DefaultListModel<>();
            model.addElement(this.model.valuePageName);
            model.addElement(this.model.rangePageName);
            model.addElement(this.model.ratePageName);
            model.addElement(this.model.flagPageName);
            model.addElement(this.model.sourcePageName);
            row = Math.min(row, 4);

            modeList.setModel(model);
            modeList.setSelectedIndex(row);

            this.model.selectedPage = modeList.getSelectedValue();
            cardLayout.show(cards, this.model.selectedPage);
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }

        updating = false;
    }

    // Splits length-prefixed chunks out of packed text and unscrambles each with the seed and key values.
    private static int unpack(String packed, int firstLength, int seed, int[] keys, String[] out, int start) {
        int count = start;
        int length = firstLength;
        int index = -1;
        if (packed.length() == 0) return count;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + length).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ (seed ^ keys[pos % 7]));
            }
            out[count++] = new String(chars).intern();
            if ((index += length) >= packed.length()) {
                return count;
            }
            length = packed.charAt(index);
        }
    }

    static {
        String[] texts = new String[22];
        int count = unpack("", '\u0017', 90, TEXT_KEYS, texts, 0);
        unpack("", '\u0019', 70, TEXT_KEYS, texts, count);
        TEXTS = texts;
    }

}
