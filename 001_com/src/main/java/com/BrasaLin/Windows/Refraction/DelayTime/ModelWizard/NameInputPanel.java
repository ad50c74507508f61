/*
 * Wizard page that asks for a name in a text field and checks it again on every document change
 * and each time the page is shown. Each check writes a red error or a blue success message into
 * the status label. canAdvance returns that same check, so the wizard moves on only while the
 * current text passes. Messages and labels come from the strings array, which the static block
 * fills from two packed blocks.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NameInputPanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage, DocumentListener {
	protected JTextField nameField = new JTextField(strings[0]);
	protected JLabel statusLabel = new JLabel("");
	protected Color statusColor = new Color(150, 150, 0);
	
	public NameInputPanel() {
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		
		try {
			nameField = createSubTextField(strings[4], strings[3], null);
			// The listener must go on the field returned by createSubTextField, because that field
			// replaces the one set up by the initializer.
			nameField.getDocument().addDocumentListener(this);
			addComponent(statusLabel, 0);
			
			addStretch(10);
			
			// Checking once here means the label already shows a status before the user types
			// anything.
			validateInput();
		} catch(Exception err) {
			com.SoldeBex.Shared.ExceptionMonitor.add(err);
		}
	}
	
	@Override
	public void onShow() {
		try {
			validateInput();
		} catch(Exception err) {
			com.SoldeBex.Shared.ExceptionMonitor.add(err);
		}
	}
	
	@Override
	public void insertUpdate(DocumentEvent e) {
		try {
			validateInput();
		} catch(Exception err) {
			com.SoldeBex.Shared.ExceptionMonitor.add(err);
		}
	}
	
	@Override
	public void removeUpdate(DocumentEvent e) {
		try {
			validateInput();
		} catch(Exception err) {
			com.SoldeBex.Shared.ExceptionMonitor.add(err);
		}
	}
	
	@Override
	public void changedUpdate(DocumentEvent e) {
		try {
			validateInput();
		} catch(Exception err) {
			com.SoldeBex.Shared.ExceptionMonitor.add(err);
		}
	}
	
	@Override
	public GenericObjectListener getObjectListener() {
		return null;
	}
	
	@Override
	public void reset() {
		
	}

	@Override
	public void onLeave() {
		
	}
	
	@Override
	public boolean canAdvance() {
		return validateInput();
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		
	}
	
	// ========================================================================================================
	//  validateInput
	// ========================================================================================================
	public boolean validateInput() {
		try {
			String text = nameField.getText();
			// Clearing the label first means it only ever shows the result of the current check.
			statusLabel.setText("");
			
			// The minimum length is 3: "ab" fails with strings[5], while "abc" goes on to the
			// character check.
			if(text.length() < 3) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[5]);
				return false;
			}
			
			// The character check runs only after the length check passes, so the user sees one
			// message at a time.
			if(!Tools_Strings.isAlphaNumeric(text, true, false)) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[1]);
				return false;
			}
			
			statusLabel.setForeground(Color.blue);
			statusLabel.setText(String.format(strings[2]));
			return true;
		} catch(Exception err) {
			com.SoldeBex.Shared.ExceptionMonitor.add(err);
			return false;
		}
	}

	private static final String[] strings;
	
	// Texts are stored in two packed, XOR-masked blocks; each segment after the first is prefixed by its length
	static {
		String[] decoded = new String[6];
		// The second block starts writing at the index the first block returned, so the slots fill
		// in order, and the array size of 6 limits the total number of segments.
		int count = unpack("", 8, 24, decoded, 0);
		unpack("", 18, 117, decoded, count);
		strings = decoded;
	}
	
	/**
	 * Returns the next free index in target; empty input returns start unchanged and writes
	 * nothing.
	 */
	private static int unpack(String packed, int firstLength, int base, String[] target, int start) {
		int count = start;
		int segmentLength = firstLength;
		int pos = 0;
		if(packed.length() == 0) return count;
		while(true) {
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for(int index = 0; index < chars.length; index++)
				chars[index] = (char) (chars[index] ^ (base ^ maskAt(index)));
			target[count++] = new String(chars).intern();
			pos += segmentLength;
			if(pos >= packed.length())
				return count;
			// The character after a segment holds the length of the next segment as its numeric
			// value.
			segmentLength = packed.charAt(pos);
			pos++;
		}
	}
	
	/**
	 * Mask constants repeat every seven positions; for example, position 9 gives 9 % 7 = 2, which
	 * returns 87.
	 */
	private static int maskAt(int position) {
		switch(position % 7) {
			case 0: return 8;
			case 1: return 31;
			case 2: return 87;
			case 3: return 125;
			case 4: return 40;
			case 5: return 80;
			default: return 13;
		}
	}
}
