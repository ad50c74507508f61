/*
 * Shows a name field, a status line and a path line in a grid, checks the proposed volume name on
 * each edit, and notifies registered listeners. Every document change runs validateName and then
 * broadcasts through the changes GenericObjectListener, to which VolumeImportDialog subscribes so
 * it can re-run its own checks. validateName fails on a name shorter than three characters, a name
 * Tools_Strings rejects as not alphanumeric, a name starting with a number, or a name whose path
 * under the volume directory already exists. Only a name that passes all four checks returns true
 * and shows a blue status.
 */
package com.BrasaLin.Windows.Volume.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Volume.VolumeManager;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class VolumeNameWidget extends GridLayoutWidget implements DocumentListener {
	/**
	 * Static slot read by validateName. The static initializer sets it to null, and setFlags
	 * changes it.
	 */
	private static int[] flags;
	private static final String[] STRINGS = new String[10];

	static {
		setFlags(null);
		// The returned count is the start index for the second block, so both blocks fill
		// consecutive slots.
		int count = unpack("", 36, 40, 0);
		unpack("", 7, 41, count);
	}

	protected GenericObjectListener changes = new GenericObjectListener();
	
	protected JTextField nameField  = new JTextField("");
	protected JLabel statusLabel    = new JLabel("",JLabel.LEFT);
	protected JLabel pathLabel      = new JLabel("",JLabel.LEFT);

	// Decodes one packed block of texts into STRINGS; the first entry has the given length,
	// every following entry is preceded by a char holding its length.
	private static int unpack(String packed, int length, int key, int index) {
		int pos = 0;
		if (packed.length() == 0) return index;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				// n restarts at zero for every entry, so the mask position counts from each
				// entry's first char.
				chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
			}
			STRINGS[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Mask with period 7: position 10 gives 10 % 7 = 3, so it returns 38.
	 */
	private static int mask(int position) {
		switch (position % 7) {
			case 0:
				return 80;
			case 1:
				return 83;
			case 2:
				return 9;
			case 3:
				return 38;
			case 4:
				return 43;
			case 5:
				return 84;
			default:
				return 125;
		}
	}
	
	public VolumeNameWidget(int border) {
		super(border,STRINGS[9]);
		
		int row;
		
		try {
			// Listening on the document means every keystroke, paste or deletion triggers a check,
			// not just pressing Enter.
			nameField.getDocument().addDocumentListener(this);
			
			row = 0;
			this.addComponent(new JLabel(STRINGS[6]),row,0,0.0,0.0);
			this.addComponent(nameField,row,1,0.0,10.0);
			
			row++;
			this.addComponent(new JLabel(STRINGS[8]),row,0);
			this.addComponent(statusLabel,row,1,1.0,10.0);
			
			row++;
			this.addComponent(new JLabel(STRINGS[2]),row,0,0.0,0.0);
			this.addComponent(pathLabel,row,1,1.0,10.0);
			Tools_FontChanger.changeSizeOfFont(pathLabel,-2);
			
			row++;
			
			// Sets the initial status; with the empty starting text this fails the length check.
			this.validateName();
			
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public GenericObjectListener getChangeListener() {
		return changes;
	}
	
	public String getEnteredName() {
		return nameField.getText();
	}
	
	public boolean validateName() {
		// Read before the try block so the fallback after the catch can use it.
		int[] currentFlags = getFlags();
		try {
			String name = nameField.getText();
			
			this.statusLabel.setText("");
			
			// Example: "ab" has length 2 and is rejected here before any other check runs.
			if (name.length() < 3) {
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText(STRINGS[0]);
				return false;
			} 
			
			if (!Tools_Strings.isAlphaNumeric(name,true,false)) {
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText(STRINGS[1]);
				return false;
			}
			
			if (Tools_Strings.startsWithNumber(name)) {
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText(STRINGS[5]);
				return false;
			}
			
			String directory = VolumeManager.getInstance().getVolumeDirectory();
			// The name is appended directly to the directory string. For example, "/data/vols/"
			// and "line42" give "/data/vols/line42", and the path is shown even if the existence
			// check then fails.
			String newPath = directory + "" + name;
			this.pathLabel.setText(newPath);
			
			if (Tools_FileSystem.exists_path(newPath)) {
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText(STRINGS[3]);
				return false;
			}
			
			this.statusLabel.setForeground(Color.blue);
			this.statusLabel.setText(STRINGS[4]);
			return true;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
		// Reached only when a check threw: the status shows a fixed text and the method returns
		// false.
		this.statusLabel.setText(STRINGS[7]);
		if (currentFlags != null) {
			// Runs only when flags was set; RefractionSession then receives a new three-element
			// array.
			RefractionSession.setFlags(new int[3]);
		}
		return false;
	}
	
	
	@Override
	public void insertUpdate(DocumentEvent arg0) {
		try {
			this.validateName();
			// The broadcast follows validation, so listeners see the updated status. The sender is
			// this widget and the message is null.
			this.changes.broadcast(this,null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}	
	}

	@Override
	public void removeUpdate(DocumentEvent arg0) {
		try {
			this.validateName();		
			this.changes.broadcast(this,null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}	
	}

	@Override
	public void changedUpdate(DocumentEvent arg0) {
		// Attribute changes take the same path as text edits.
		try {
			this.validateName();
			this.changes.broadcast(this,null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}	
	}

	public static void setFlags(int[] flags) {
		VolumeNameWidget.flags = flags;
	}

	public static int[] getFlags() {
		return flags;
	}
	
}
