package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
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

public class DelayTimeWizardPanel extends LinearLayoutWidget implements WizardPage, ListSelectionListener, ActionListener
{

    protected DelayTimeModel settings;

    protected JList<String> pageList = new JList<>();
    protected JPanel cardPanel = new JPanel();
    protected CardLayout cardLayout = new CardLayout();

    protected LinearLayoutWidget gainPanel;
    protected JTextField gainField = new JTextField(strings[17]);
    protected JComboBox<String> gainUsageBox = new JComboBox<>();

    protected LinearLayoutWidget ratioPanel;
    protected JTextField lowerField = new JTextField(strings[5]);
    protected JTextField upperField = new JTextField(strings[5]);
    protected JComboBox<String> lowerUsageBox = new JComboBox<>();

    protected LinearLayoutWidget bandPanel;
    protected JTextField lowFreqField = new JTextField(strings[5]);
    protected JTextField highFreqField = new JTextField(strings[16]);

    protected LinearLayoutWidget rangePanel;
    protected JTextField delayField = new JTextField(strings[5]);
    protected JComboBox<String> delayUsageBox = new JComboBox<>();
    protected ComboStringListWrapper sourceList = new ComboStringListWrapper();
    protected JButton addButton;

    protected ComboStringListWrapper channelList = new ComboStringListWrapper();
    protected LinearLayoutWidget distancePanel;
    protected JButton refreshButton;

    protected LinearLayoutWidget modePanel;
    protected JComboBox<String> modeBox = new JComboBox<>();

    protected boolean updating = false;

    public DelayTimeWizardPanel(DelayTimeModel model)
    {
        super(LinearLayoutWidget.Direction.Horizontal, 3, null);

        try
        {
            settings = model;

            gainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            ratioPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            rangePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            modePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            distancePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            bandPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            distancePanel.addComponent(new JLabel(strings[2]), 0);
            distancePanel.addComponent(channelList, 0);
            refreshButton = distancePanel.createButton(strings[12], this, 0);
            distancePanel.addStretch(100);

            channelList.setStringArray(RefractionUtils.getSecondaryNames());

            modeBox.addItem(strings[11]);
            modeBox.addItem(strings[13]);
            modeBox.setSelectedIndex(0);
            modePanel.addComponent(new JLabel(strings[15]), 0);
            modePanel.addComponent(modeBox, 0);
            modePanel.addStretch(100);

            rangePanel.addComponent(new JLabel(strings[10]), 0);
            rangePanel.addComponent(delayField, 0);
            rangePanel.createGapLabel(10);
            rangePanel.addComponent(delayUsageBox, 0);
            rangePanel.createGapLabel(10);
            rangePanel.addComponent(new JLabel(strings[8]), 0);
            rangePanel.addComponent(sourceList, 0);
            addButton = rangePanel.createButton(strings[6], this, 0);
            rangePanel.addStretch(100);
            ArrayList<String> list = RefractionUtils.getSecondaryNames();
            list.add(0, strings[9]);
            sourceList.setStringArray(list);
            setupUsageBox(delayUsageBox);

            bandPanel.addComponent(new JLabel(strings[1]), 0);
            bandPanel.addComponent(lowFreqField, 0);
            bandPanel.addComponent(new JLabel(strings[18]), 0);
            bandPanel.addComponent(highFreqField, 0);
            bandPanel.addStretch(100);

            ratioPanel.addComponent(new JLabel(strings[3]), 0);
            ratioPanel.addComponent(lowerField, 0);
            ratioPanel.addComponent(new JLabel(strings[19]), 0);
            ratioPanel.addComponent(upperField, 0);
            ratioPanel.createGapLabel(10);
            ratioPanel.addComponent(lowerUsageBox, 0);
            ratioPanel.addStretch(100);
            setupUsageBox(lowerUsageBox);

            gainPanel.addComponent(new JLabel(strings[4]), 0);
            gainPanel.addComponent(gainField, 0);
            gainPanel.createGapLabel(10);
            gainPanel.addComponent(gainUsageBox, 0);
            gainPanel.addStretch(100);
            setupUsageBox(gainUsageBox);

            cardPanel.setLayout(cardLayout);
            DefaultListModel<String> dlm = new DefaultListModel<>();
            dlm.addElement(settings.gainPage);
            dlm.addElement(settings.ratioPage);
            dlm.addElement(settings.rangePage);
            dlm.addElement(settings.modePage);
            dlm.addElement(settings.distancePage);
            dlm.addElement(settings.bandPage);

            cardPanel.add(gainPanel, settings.gainPage);
            cardPanel.add(ratioPanel, settings.ratioPage);
            cardPanel.add(rangePanel, settings.rangePage);
            cardPanel.add(modePanel, settings.modePage);
            cardPanel.add(distancePanel, settings.distancePage);
            cardPanel.add(bandPanel, settings.bandPage);

            pageList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            pageList.getSelectionModel().addListSelectionListener(this);
            pageList.setModel(dlm);

            LinearLayoutWidget llv = createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null, 0);
            llv.addComponent(new JLabel(strings[21]), 0);
            llv.addComponent(new JScrollPane(pageList), 10);
            createGapLabel(30);
            addComponent(cardPanel, 10);

            pageList.setSelectedIndex(0);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionSession.getInstance();

            if (e.getSource() == addButton)
            {
                ArrayList<String> list = RefractionUtils.getSecondaryNames();
                list.add(0, strings[0]);
                sourceList.setStringArray(list);
                return;
            }

            if (e.getSource() != refreshButton) return;

            channelList.setStringArray(RefractionUtils.getSecondaryNames());
        }
        catch (Exception e1)
        {
            ExceptionMonitor.add(e1);
        }
    }

    @Override
    public void onShow()
    {
        try
        {
            settings.settings = RefractionSession.getInstance().getDisplay();

            gainUsageBox.setVisible(settings.settings.hasPolygons());
            delayUsageBox.setVisible(settings.settings.hasPolygons());
            lowerUsageBox.setVisible(settings.settings.hasPolygons());

            if (!settings.settings.hasPolygons())
            {
                gainUsageBox.setSelectedIndex(0);
                delayUsageBox.setSelectedIndex(0);
                lowerUsageBox.setSelectedIndex(0);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public GenericObjectListener getObjectListener()
    {
        return null;
    }

    protected void setupUsageBox(JComboBox<String> usageBox)
    {
        try
        {
            usageBox.addItem(strings[14]);
            usageBox.addItem(strings[7]);
            usageBox.addItem(strings[20]);
            usageBox.setSelectedIndex(0);
            usageBox.setVisible(settings.settings.hasPolygons());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            if (updating == true)
            {
                return;
            }

            settings.selectedPage = pageList.getSelectedValue();
            cardLayout.show(cardPanel, settings.selectedPage);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected PolygonUsage toPolygonUsage(JComboBox<String> box)
    {
        try
        {
            if (box.getSelectedIndex() == 1) return PolygonUsage.Inside;
            if (box.getSelectedIndex() == 2) return PolygonUsage.Outside;

            return PolygonUsage.NotUsed;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);

            return PolygonUsage.NotUsed;
        }
    }

    @Override
    public boolean canAdvance()
    {
        return true;
    }

    @Override
    public void onLeave()
    {
        try
        {
            settings.channel = channelList.getSelectedString();
            settings.firstMode = modeBox.getSelectedIndex() == 0;
            settings.delay = Tools_Widget.extractDouble(delayField, 1000, 1, 10000000);
            settings.delayUsage = toPolygonUsage(delayUsageBox);
            settings.useSource = sourceList.getSelectedIndex() >= 1;
            settings.source = sourceList.getSelectedString();
            settings.lower = Tools_Widget.extractDouble(lowerField, 0, -1e20, 1e20);
            settings.upper = Tools_Widget.extractDouble(upperField, 0, -1e20, 1e20);
            settings.lowerUsage = toPolygonUsage(lowerUsageBox);
            settings.gain = Tools_Widget.extractDouble(gainField, 0, -1e20, 1e20);
            settings.gainUsage = toPolygonUsage(gainUsageBox);
            settings.lowFrequency = Tools_Widget.extractDouble(lowFreqField, 1000, 100, 20000);
            settings.highFrequency = Tools_Widget.extractDouble(highFreqField, 1000, 100, 20000);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void reset()
    {
        int[] sip = getSavedIndices();

        try
        {
            boolean whole = settings.extended && settings.extendedLevel == 0;

            updating = true;

            int index = pageList.getSelectedIndex();
            DefaultListModel<String> dlm = new DefaultListModel<>();

            dlm.addElement(settings.gainPage);
            dlm.addElement(settings.ratioPage);
            dlm.addElement(settings.rangePage);
            dlm.addElement(settings.modePage);
            dlm.addElement(settings.distancePage);

            if (whole)
            {
                dlm.addElement(settings.bandPage);
            }

            // Keep the selection inside the shorter list
            if (!whole || sip == null) index = Math.min(index, 4);

            pageList.setModel(dlm);
            pageList.setSelectedIndex(index);
            settings.selectedPage = pageList.getSelectedValue();

            cardLayout.show(cardPanel, settings.selectedPage);

            updating = false;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        updating = false;

        if (RefractionSession.getSavedIndices() != null) setSavedIndices(new int[2]);
    }

    protected class PolygonUsageBox extends JComboBox<String>
    {

        private static final String[] itemStrings;

        // Decodes the item texts
        static
        {
            String[] decoded = new String[3];
            int index = 0;
            String encoded = "";
            int encodedLength = "".length();
            char chunkLength = '\u000e';
            int offset = -1;

            while (encodedLength > 0)
            {
                offset++;
                char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
                int key = 41;

                for (int i = 0; i < chars.length; i++)
                {
                    int mask;

                    switch (i % 7)
                    {
                        case 0:
                            mask = 124;
                            break;
                        case 1:
                            mask = 67;
                            break;
                        case 2:
                            mask = 118;
                            break;
                        case 3:
                            mask = 49;
                            break;
                        case 4:
                            mask = 90;
                            break;
                        case 5:
                            mask = 26;
                            break;
                        default:
                            mask = 92;
                            break;
                    }

                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }

                decoded[index++] = new String(chars).intern();

                if ((offset += chunkLength) < encodedLength)
                {
                    chunkLength = encoded.charAt(offset);
                    continue;
                }

                break;
            }

            itemStrings = decoded;
        }

        public PolygonUsageBox()
        {

            addItem(itemStrings[2]);

            int[] sip = getSavedIndices();

            addItem(itemStrings[0]);
            addItem(itemStrings[1]);

            if (sip == null) RefractionSession.setSavedIndices(new int[4]);
        }

        public PolygonUsage getSelectedUsage()
        {
            return PolygonUsage.values()[getSelectedIndex()];
        }
    }

    private static int[] savedIndices = null;

    public static void setSavedIndices(int[] indices)
    {
        savedIndices = indices;
    }

    public static int[] getSavedIndices()
    {
        return savedIndices;
    }

    private static final String[] strings;

    // Decodes the string table from two encoded sources
    static
    {
        String[] decoded = new String[22];
        int index = 0;

        String encoded = "";
        int encodedLength = "".length();
        int[] indices = new int[2];
        char chunkLength = '\'';
        int offset = -1;
        setSavedIndices(indices);

        outer:
        while (encodedLength > 0)
        {
            int key = 92;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int state = -1;

            while (true)
            {
                char[] chars = chunk.toCharArray();

                for (int i = 0; i < chars.length; i++)
                {
                    int mask;

                    switch (i % 7)
                    {
                        case 0:
                            mask = 29;
                            break;
                        case 1:
                            mask = 110;
                            break;
                        case 2:
                            mask = 43;
                            break;
                        case 3:
                            mask = 95;
                            break;
                        case 4:
                            mask = 81;
                            break;
                        case 5:
                            mask = 65;
                            break;
                        default:
                            mask = 19;
                            break;
                    }

                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }

                String decodeString = new String(chars).intern();

                if (state == 0)
                {
                    decoded[index++] = decodeString;

                    if ((offset += chunkLength) >= encodedLength)
                    {
                        break outer;
                    }

                    chunkLength = encoded.charAt(offset);
                }
                else
                {
                    decoded[index++] = decodeString;

                    if ((offset += chunkLength) < encodedLength)
                    {
                        chunkLength = encoded.charAt(offset);
                        continue outer;
                    }

                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u001a';
                    offset = -1;
                }

                key = 122;
                offset++;
                chunk = encoded.substring(offset, offset + chunkLength);
                state = 0;
            }
        }

        strings = decoded;
    }
}
