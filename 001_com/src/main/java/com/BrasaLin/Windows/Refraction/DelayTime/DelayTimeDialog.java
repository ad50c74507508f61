package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModes;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class DelayTimeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    protected RefractionSession refraction;
    protected DelayTimeSettings delayTimeSettings;
    protected DelayTimeList delayTimeParameters;

    protected JTextField velocityField = new JTextField(STRINGS[0]);
    protected JTextField intervalField = new JTextField(STRINGS[35]);

    protected int traceCount = 6;
    protected ArrayList<JCheckBox> channelCheckBoxes = new ArrayList<JCheckBox>();
    protected ArrayList<JTextField> primaryTimeFields = new ArrayList<JTextField>();
    protected ArrayList<JTextField> secondaryTimeFields = new ArrayList<JTextField>();

    protected JCheckBox offsetCheckBox = new JCheckBox(STRINGS[32]);
    protected JTextField maxOffsetField = new JTextField(STRINGS[11]);
    protected JTextField frequencyField = new JTextField(STRINGS[3]);

    protected JTextField smoothingFactorField = new JTextField(STRINGS[18]);
    protected JCheckBox smoothingCheckBox = new JCheckBox(STRINGS[41]);

    protected JCheckBox defaultCheckBox = new JCheckBox(STRINGS[8]);

    protected JCheckBox staticsCheckBox = new JCheckBox(STRINGS[49]);
    protected JTextField interceptField = new JTextField("");
    protected JCheckBox applyCorrectionCheckBox = new JCheckBox(STRINGS[28]);
    protected JTextField windowField = new JTextField(STRINGS[34]);

    protected RadioButtonGroupWidget upholeMethodSelector;
    protected RadioButtonGroupWidget elevationSourceSelector;

    protected JRadioButton manualRadio = new JRadioButton(STRINGS[19]);
    protected JRadioButton automaticRadio = new JRadioButton(STRINGS[31]);
    protected ButtonGroup radioGroup = new ButtonGroup();
    protected JTextField manualDelayField = new JTextField(STRINGS[2]);
    protected JCheckBox upholeCheckBox = new JCheckBox(STRINGS[1]);
    protected JCheckBox stretchCheckBox = new JCheckBox(STRINGS[26]);
    protected JCheckBox reverseCheckBox = new JCheckBox(STRINGS[46]);

    protected JButton okButton = new JButton(STRINGS[33]);
    protected JButton cancelButton = new JButton(STRINGS[17]);

    public boolean accepted = false;

    public boolean isSmoothingEnabled()
    {
        return smoothingCheckBox.isSelected();
    }

    public double getSmoothingFactor()
    {
        return Tools_Widget.extractDouble(smoothingFactorField, 2, 1, 100);
    }

    public boolean isChannelChecked(int channelOneBased)
    {
        int index = channelOneBased - 1;
        index = Math.max(0, index);
        index = Math.min(traceCount-1, index);
        return channelCheckBoxes.get(index).isSelected();
    }

    public double getPrimaryTime(int channelOneBased)
    {
        int index = channelOneBased - 1;
        index = Math.max(0, index);
        index = Math.min(traceCount-1, index);
        return Tools_Widget.extractDouble(primaryTimeFields.get(index), 1000, 10, 30000);
    }

    public double getSecondaryTime(int channelOneBased)
    {
        int index = channelOneBased - 1;
        index = Math.max(0, index);
        index = Math.min(traceCount-1, index);
        return Tools_Widget.extractDouble(secondaryTimeFields.get(index), 1000, 10, 30000);
    }

    public Hashtable<Integer, Boolean> getChannelCheckMap()
    {
        Hashtable<Integer, Boolean> map = new Hashtable<Integer, Boolean>();
        for(int col = 0; col < traceCount; col++)
            map.put(col+1, channelCheckBoxes.get(col).isSelected());
        return map;
    }
    public Hashtable<Integer, Double> getPrimaryTimes()
    {
        Hashtable<Integer, Double> map = new Hashtable<Integer, Double>();
        for(int col = 0; col < traceCount; col++)
            map.put(col+1, getPrimaryTime(col+1));
        return map;
    }

    public Hashtable<Integer, Double> getSecondaryTimes()
    {
        Hashtable<Integer, Double> map = new Hashtable<Integer, Double>();
        for(int col = 0; col < traceCount; col++)
            map.put(col+1, getSecondaryTime(col+1));
        return map;
    }

    public boolean isDefaultChecked()
    {
        return defaultCheckBox.isSelected();
    }

    public boolean isUpholeChecked()
    {
        return upholeCheckBox.isSelected();
    }

    public boolean isReverseChecked()
    {
        return reverseCheckBox.isSelected();
    }

    public boolean isStretchChecked()
    {
        return stretchCheckBox.isSelected();
    }

    public boolean isManualSelected()
    {
        return manualRadio.isSelected();
    }

    public double getManualDelay()
    {
        return Tools_Widget.extractDouble(manualDelayField, 20, 1, 1000);
    }

    public boolean isApplyCorrection() { return applyCorrectionCheckBox.isSelected(); }

    public double getWindow() { return Tools_Widget.extractDouble(windowField, 30, 5, 1000); }

    public boolean isStaticsChecked() { return staticsCheckBox.isSelected(); }

    public double getVelocity()
    {
        return Tools_Widget.extractDouble(velocityField, 1000, 1, 20000);
    }

    public double getInterval()
    {
        return Tools_Widget.extractDouble(intervalField, 30, 1, 100);
    }

    public double getFrequency()
    {
        return Tools_Widget.extractDouble(frequencyField, 1000, 100, 8000);
    }

    public double getMaxOffset()
    {
        return Tools_Widget.extractDouble(maxOffsetField, 0, 0, 500);
    }

    public boolean isOffsetChecked() { return ((offsetCheckBox.isSelected())); }

    public DelayTimeModes.UpholeMethod getUpholeMethod()
    {
        if (upholeMethodSelector.getSelectedIndex() == 1)
            return DelayTimeModes.UpholeMethod.JustUseUpholeTime;
        else if (upholeMethodSelector.getSelectedIndex() == 2)
            return DelayTimeModes.UpholeMethod.None;
        else
            return  DelayTimeModes.UpholeMethod.SoftwareDeterminesBest;
    }

    public boolean isElevationSourceUphole() {

        try {
			return (elevationSourceSelector.getSelectedIndex() == 1);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}

    }

	public DelayTimeDialog(boolean hasUphole, boolean enableOffset, boolean enableElevationSource)
    {
        try
        {
            JTabbedPane tabbedPane = new JTabbedPane();

            // First tab
            refraction = RefractionSession.getInstance();
            delayTimeSettings = refraction.getDelayTimeSettings();
            delayTimeParameters = delayTimeSettings.getDelayTimeList();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget tab1 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            GridLayoutWidget box1 = tab1.createGridLayoutWidget(0, STRINGS[23], 0);

            int row = 0;
            box1.addSimple(row++, new JLabel(STRINGS[27]), velocityField);
            box1.addSimple(row++, new JLabel(STRINGS[12]), intervalField);

            box1.addSimple(row++, new JLabel(""), smoothingCheckBox);
            box1.addSimple(row++, new JLabel(STRINGS[22]), smoothingFactorField);

            box1 = tab1.createGridLayoutWidget(0, STRINGS[42], 0);

            box1.createLabel(STRINGS[14], 0, 1);
            box1.createLabel(STRINGS[15], 0, 2);

            // Row 0 holds the column headers
            row = 1;
            for (int col = 0; col < traceCount; col++)
            {
                String channelNum = String.valueOf(col+1);

                JCheckBox cb = new JCheckBox(STRINGS[36] + channelNum);

                JTextField primaryTime = new JTextField(STRINGS[3]);

                JTextField secondaryTime = new JTextField(STRINGS[43]);

                channelCheckBoxes.add(cb);
                primaryTimeFields.add(primaryTime);
                secondaryTimeFields.add(secondaryTime);

                box1.addComponent(cb, row, 0);
                box1.addComponent(primaryTime, row, 1);
                box1.addComponent(secondaryTime, row, 2);

                row++;
            }

            row = 0;
            box1 = tab1.createGridLayoutWidget(0, STRINGS[39], 0);

            box1.addComponent(defaultCheckBox, row++, 0);
            defaultCheckBox.setSelected(true);

            tab1.addStretch(10);
            tabbedPane.addTab(STRINGS[4], tab1);

            // Second tab
            LinearLayoutWidget tab2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            LinearLayoutWidget group1 = tab2.createVertical(0, STRINGS[13], 0);

            group1.addComponent(upholeCheckBox, 0);
            group1.addComponent(stretchCheckBox, 0);
            group1.addComponent(reverseCheckBox, 0);
            upholeCheckBox.setSelected(true);
            stretchCheckBox.setSelected(true);
            reverseCheckBox.setSelected(true);

            GridLayoutWidget offsetBox = tab2.createGridLayoutWidget(0, STRINGS[44], 0);
            offsetBox.addSimple(0, new JLabel(""), offsetCheckBox);
            offsetBox.addSimple(1, new JLabel(STRINGS[38]), maxOffsetField);
            offsetBox.addSimple(2, new JLabel(STRINGS[37]), frequencyField);

            tab2.addComponent(staticsCheckBox, 0);
            staticsCheckBox.setSelected(true);

            // Uphole Method
            upholeMethodSelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical, STRINGS[5],
                    DelayTimeModes.UpholeMethod.values()[0].Description,
                    DelayTimeModes.UpholeMethod.values()[1].Description,
                    DelayTimeModes.UpholeMethod.values()[2].Description);
            tab2.addComponent(upholeMethodSelector, 0);

            // Elevation Source
            elevationSourceSelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical, STRINGS[21],
                    STRINGS[29], STRINGS[47]);
            tab2.addComponent(elevationSourceSelector, 0);

            JLabel label = new JLabel(STRINGS[40]);

            LinearLayoutWidget group2 = tab2.createVertical(0, STRINGS[45], 0);

            group2.addComponent(label, 0);
            group2.addHorzPair(new JLabel(STRINGS[25]), 0, interceptField, 8);

            label = new JLabel(STRINGS[24]);

            LinearLayoutWidget corrGroup = tab2.createVertical(0, STRINGS[30], 0);
            corrGroup.addComponent(applyCorrectionCheckBox, 0);
            corrGroup.addComponent(label, 0);
            corrGroup.addHorzPair(new JLabel(STRINGS[9]), 0, windowField, 8);

            LinearLayoutWidget group3 = tab2.createVertical(0, STRINGS[16], 0);
            group3.addComponent(automaticRadio, 0);
            group3.addComponent(manualRadio, 0);
            group3.addHorzPair(new JLabel(STRINGS[48]), 0, manualDelayField, 5);

            radioGroup.add(manualRadio);
            radioGroup.add(automaticRadio);

            automaticRadio.setSelected(true);
            automaticRadio.addActionListener(this);
            manualRadio.addActionListener(this);
            manualDelayField.setEnabled(manualRadio.isSelected());

            tab2.addStretch(10);
            tabbedPane.addTab(STRINGS[7], tab2);

            // Buttons
            LinearLayoutWidget bottomPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            bottomPanel.addComponent(okButton, 0);
            bottomPanel.addComponent(cancelButton, 0);

            bottomPanel.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(tabbedPane, STRINGS[6]);
            getContentPane().add(bottomPanel, STRINGS[20]);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            pack();

            setTitle(STRINGS[10]);

            setLocationRelativeTo(null);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void showDialog()
    {
        try
        {
            accepted = false;

            // Load the current uphole method and intercept
            DelayTimeModes.UpholeMethod upholeMethod = refraction.getUpholeMethod();
            int index = DelayTimeModes.indexOf(upholeMethod);
            upholeMethodSelector.select(index);

            interceptField.setText(Integer.toString(refraction.getIntercept()));

            setVisible(true);

            requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object oldValue, Object newValue)
    {}

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            manualDelayField.setEnabled(manualRadio.isSelected());

            if (e.getSource() == okButton)
            {
                int upholeMethodIndex = upholeMethodSelector.getSelectedIndex();
                DelayTimeModes.UpholeMethod upholeMethod = DelayTimeModes.fromIndex(upholeMethodIndex);
                refraction.setUpholeMethod(upholeMethod);

                int intercept = Tools_Widget.extractInteger(interceptField, 4, 1, 11);
                refraction.setIntercept(intercept);

                accepted = true;
                this.dispose();
            }
            if (e.getSource() == cancelButton) this.dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

	private static final String[] STRINGS;

	// Decodes the string table used for the dialog's texts
	static {
		String[] table = new String[50];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0004';
		int pos = -1;
		outer: while (encodedLength > 0) {
			int seed = 44;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String decoded = new String(chars).intern();
						switch (stage) {
							case 0:
								table[count++] = decoded;
								if ((pos += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(pos);
									break;
								}
								break outer;
							default:
								table[count++] = decoded;
								if ((pos += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(pos);
									continue outer;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '\u001b';
								pos = -1;
								break;
						}
						seed = 84;
						pos++;
						chunk = encoded.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 98;
							break;
						case 1:
							mask = 15;
							break;
						case 2:
							mask = 21;
							break;
						case 3:
							mask = 59;
							break;
						case 4:
							mask = 104;
							break;
						case 5:
							mask = 36;
							break;
						default:
							mask = 101;
							break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ mask));
					index++;
				}
			}
		}
		STRINGS = table;
	}
}
