/*
 * Builds a modal settings dialog with three numeric fields and two check boxes that enable the
 * second and third fields, records confirmation in the public confirmed flag, and separately turns
 * the field values into a QCAction run on the RefractionSession singleton. showDialog blocks until
 * OK or Cancel disposes the dialog. submitSettings reads the widgets itself and does not check
 * confirmed, so the caller decides whether to call it after showDialog. The check box listeners
 * keep each field's enabled state in step with its box and change the OK button text. Labels and
 * parameter keys come from the static strings table built by decode.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QCAction;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickingSettingsDialog extends JDialog implements ActionListener
{
	private static final String[] strings;
	
	/**
	 * Both buttons are replaced in the constructor by the ones the layout widget creates, which
	 * actionPerformed compares against.
	 */
	protected JButton okButton = new JButton(strings[3]);
	protected JButton cancelButton = new JButton(strings[15]);
	protected JTextField primaryValueField = new JTextField(strings[8]);
	protected JTextField secondaryValueField = new JTextField("");
	protected JCheckBox enableSecondaryCheck = new JCheckBox(strings[4]);
	protected JCheckBox enableThirdCheck = new JCheckBox(strings[11]);
	protected JTextField thirdValueField = new JTextField(strings[5]);
	
	/**
	 * True only after OK and reset by showDialog; Cancel and the window close button leave it
	 * false.
	 */
	public boolean confirmed = false;
	
	public PickingSettingsDialog()
	{
		try
		{
			this.getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget allLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			allLayoutWidget.createLabel(strings[7], 0, 0);
			
			GridLayoutWidget gridLayoutWidget = allLayoutWidget.createGridLayoutWidget(3, strings[1], 0);
			gridLayoutWidget.addSimple(0, new JLabel(strings[20]), primaryValueField);
			gridLayoutWidget.addSimple(1, new JLabel(""), enableSecondaryCheck);
			gridLayoutWidget.addSimple(2, new JLabel(strings[19]), secondaryValueField);
			
			// Clearing the box and syncing the field here gives, before any click, the same
			// enabled state actionPerformed would set.
			enableSecondaryCheck.setSelected(false);
			enableSecondaryCheck.addActionListener(this);
			secondaryValueField.setEnabled(enableSecondaryCheck.isSelected());
			
			gridLayoutWidget = allLayoutWidget.createGridLayoutWidget(3, strings[2], 0);
			gridLayoutWidget.addSimple(0, new JLabel(""), enableThirdCheck);
			gridLayoutWidget.addSimple(1, new JLabel(strings[0]), thirdValueField);
			enableThirdCheck.addActionListener(this);
			// enableThirdCheck keeps the Swing default of unselected, so the third field starts
			// disabled.
			thirdValueField.setEnabled(enableThirdCheck.isSelected());
			
			allLayoutWidget.addStretch(10);
			
			LinearLayoutWidget buttonLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			cancelButton = buttonLayoutWidget.createButton(strings[10], this, 0);
			okButton = buttonLayoutWidget.createButton(strings[17], this, 0);
			buttonLayoutWidget.addStretch(10);

			this.getContentPane().add(allLayoutWidget, strings[6]);
			this.getContentPane().add(buttonLayoutWidget, strings[12]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.pack();
			// Widens the packed size by 100 pixels and keeps its height, before the dialog is
			// centred.
			this.setSize(this.getSize().width + 100, this.getSize().height);
			this.setTitle(strings[16]);
			this.setLocationRelativeTo(null);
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
			confirmed = false;
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected boolean allowsClose()
	{
		return true;
	}
	
	public void submitSettings()
	{
		try
		{
			// Each field is read through Tools_Widget.extractDouble with its own three numeric
			// arguments; the secondary value is read and sent even while its field is disabled,
			// with the check state passed alongside.
			double primary = Tools_Widget.extractDouble(primaryValueField, 100, 20, 1000);

			double secondary = Tools_Widget.extractDouble(secondaryValueField, 5, 1, 50);
			
			QCAction action = new QCAction();
			
			// The third option travels in the action's own fields, whereas the other values go
			// into its parameters map under table keys.
			action.optionEnabled = enableThirdCheck.isSelected();
			action.optionValue = Tools_Widget.extractDouble(thirdValueField, 150, 50, 2000);
			
			action.parameters.double_put(strings[9], primary);
			action.parameters.double_put(strings[21], secondary);
			action.parameters.bool_put(strings[18], enableSecondaryCheck.isSelected());
			// The action runs on the singleton session, not on the sessions that actionPerformed
			// looks up.
			RefractionSession.getInstance().runAction(action);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Looked up on every event, including OK and Cancel; the result matters only when the
		// secondary box is selected.
		RefractionSession[] sessions = RefractionContext.getSessions();
		try
		{
			// Both fields are resynced on any event, so either box's click leaves both fields
			// matching their boxes.
			secondaryValueField.setEnabled(enableSecondaryCheck.isSelected());
			thirdValueField.setEnabled(enableThirdCheck.isSelected());
			
			// Selecting the box sets one OK label unless no sessions exist, in which case it falls
			// back to the label also used when the box is cleared.
			if (e.getSource() == enableSecondaryCheck)
			{
				if (enableSecondaryCheck.isSelected())
				{
					okButton.setText(strings[13]);
					if (sessions == null)
					{
						okButton.setText(strings[14]);
					}
				}
				else
				{
					okButton.setText(strings[14]);
				}
			}
			
			// dispose ends the modal wait in showDialog; Cancel disposes the same way but leaves
			// confirmed false.
			if (e.getSource() == okButton)
			{
				confirmed = true;
				this.dispose();
			}
			if (e.getSource() == cancelButton)
			{
				this.dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/** Decodes one chunk of the encoded string table. */
	private static String decode(String s, int key)
	{
		// Same scheme as decode in PickingModeDialog but with its own mask table: each character
		// is XORed with key and the mask for its position modulo 7.
		char[] chars = s.toCharArray();
		for (int k = 0; k < chars.length; k++)
		{
			int mask;
			switch (k % 7)
			{
			case 0:
				mask = 56;
				break;
			case 1:
				mask = 96;
				break;
			case 2:
				mask = 100;
				break;
			case 3:
				mask = 72;
				break;
			case 4:
				mask = 87;
				break;
			case 5:
				mask = 10;
				break;
			default:
				mask = 37;
				break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
	
	static
	{
		// Chunks are split as in PickingModeDialog: the first length comes from n3, each later
		// length from the character after a chunk, then one second part starts with length 21 and
		// key 82.
		String[] string = new String[22];
		int n = 0;
		String fileString = "";
		int n2 = fileString.length();
		int n3 = 22;
		int key = 89;
		boolean lastPart = false;
		int i = -1;
		while (n2 > 0)
		{
			i++;
			string[n++] = decode(fileString.substring(i, i + n3), key);
			i += n3;
			if (i < n2)
			{
				n3 = fileString.charAt(i);
			}
			else if (lastPart)
			{
				break;
			}
			else
			{
				lastPart = true;
				fileString = "";
				n2 = fileString.length();
				n3 = 21;
				key = 82;
				i = -1;
			}
		}
		strings = string;
	}
}
