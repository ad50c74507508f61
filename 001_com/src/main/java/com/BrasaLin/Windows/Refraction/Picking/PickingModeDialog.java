/*
 * Builds a modal dialog of three check boxes, plus two exclusive radio buttons when multiple
 * selection is asked for, and records in the public confirmed flag whether it was closed with its
 * one button. Callers construct it, call showDialog, which blocks because the dialog is
 * application modal, and then read confirmed and the public check box and radio fields. All
 * visible text comes from the static strings table that the static initializer builds with decode.
 * Exceptions in each method go to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class PickingModeDialog extends JDialog implements ActionListener
{
	/**
	 * Labels shared by every instance, looked up by fixed index, so reordering entries changes
	 * which label each control shows.
	 */
	private static final String[] strings;
	
	protected JButton okButton = new JButton(strings[8]);
	
	/**
	 * Public so the caller can read the choices after showDialog returns; in multiple-selection
	 * mode the constructor replaces all three boxes before laying them out, so these initial boxes
	 * are then discarded.
	 */
	public JCheckBox pickCheck = new JCheckBox(strings[3]);
	public JCheckBox optionCheck = new JCheckBox(strings[4]);
	public JCheckBox thirdCheck = new JCheckBox(strings[7]);
	
	public JRadioButton firstRadio = new JRadioButton(strings[6]);
	public JRadioButton secondRadio = new JRadioButton(strings[9]);
	
	protected ButtonGroup radioGroup = new ButtonGroup();
	
	/**
	 * Set only by the OK handler and reset by showDialog, so a dialog closed with the window
	 * button leaves it false.
	 */
	public boolean confirmed = false;
	
	public PickingModeDialog(boolean multipleSelection)
	{
		try
		{
			this.getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget radioLayoutWidget;
			
			// The radio pair is laid out only in this mode; otherwise firstRadio and secondRadio
			// exist but are neither grouped nor shown.
			if(multipleSelection)
			{
				radioLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
				radioLayoutWidget.addComponent(firstRadio, 0);
				radioLayoutWidget.addComponent(secondRadio, 0);
				radioLayoutWidget.addComponent(new JLabel(" "), 0);
	
				// Grouping makes the pair exclusive, and preselecting firstRadio means one of the
				// two is selected from the start.
				radioGroup.add(firstRadio);
				radioGroup.add(secondRadio);
				firstRadio.setSelected(true);
				
				pickCheck = new JCheckBox(strings[2]);
				optionCheck = new JCheckBox(strings[0]);
				thirdCheck = new JCheckBox(strings[12]);
				
				getContentPane().add(radioLayoutWidget, strings[11]);
			}
			
			LinearLayoutWidget checkLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			checkLayoutWidget.addComponent(pickCheck, 0);
			checkLayoutWidget.addComponent(optionCheck, 0);
			checkLayoutWidget.addComponent(thirdCheck, 0);
			
			LinearLayoutWidget buttonLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			// The button returned by the layout widget replaces the field, so the identity check
			// in actionPerformed matches the button actually on screen, which has this dialog as
			// its listener.
			okButton = buttonLayoutWidget.createButton(strings[13], this, 0);
			buttonLayoutWidget.addStretch(10);

			this.getContentPane().add(checkLayoutWidget, strings[1]);
			this.getContentPane().add(buttonLayoutWidget, strings[10]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			// pack runs before centring so setLocationRelativeTo(null), which centres on the
			// screen, uses the final size.
			this.pack();
			this.setTitle(strings[5]);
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
			// Reset before showing so a reused dialog does not report an earlier confirmation.
			confirmed = false;
			this.setVisible(true);
			this.requestFocus();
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
			// dispose ends the modal wait inside showDialog, so the caller resumes with confirmed
			// already true.
			if (e.getSource() == okButton)
			{
				confirmed = true;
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
		// Each character is XORed with key combined with a mask picked by its position modulo 7,
		// so for example position 9 uses the case 2 mask; applying the same key again restores the
		// input.
		char[] chars = s.toCharArray();
		for (int k = 0; k < chars.length; k++)
		{
			int mask;
			switch (k % 7)
			{
			case 0:
				mask = 54;
				break;
			case 1:
				mask = 83;
				break;
			case 2:
				mask = 72;
				break;
			case 3:
				mask = 61;
				break;
			case 4:
				mask = 24;
				break;
			case 5:
				mask = 35;
				break;
			default:
				mask = 71;
				break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ mask));
		}
		// intern returns the pooled instance, so equal labels share one String object.
		return new String(chars).intern();
	}
	
	static
	{
		// Chunks are read in sequence: the first chunk's length is n3, and the character after
		// each chunk holds the next chunk's length; when the text runs out, a second part is read
		// once with its own start length and key, and lastPart stops the loop after it.
		String[] string = new String[14];
		int n = 0;
		String fileString = "";
		int n2 = fileString.length();
		int n3 = 28;
		int key = 65;
		boolean lastPart = false;
		int i = -1;
		while (n2 > 0)
		{
			// The increment skips the length character in front of each chunk; starting i at -1
			// means the first chunk, which has none, begins at index 0.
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
				n3 = 28;
				key = 108;
				i = -1;
			}
		}
		strings = string;
	}
}
