/*
 * Provides a horizontal row with a read-only path field, an open button and, optionally, snapshot
 * and export buttons, and reports what the user does to registered listeners. Clicking open asks
 * Tools_Chooser for a directory, an existing file or a save file name, depending on directoryMode
 * and fileMode. A non-null choice is written to the field with Unix-style separators and broadcast
 * with the path as data. Snapshot and export clicks broadcast the static snapshotKey or exportKey
 * instead, so a listener tells them apart by comparing the data with those keys, which are set
 * when the class loads.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;

import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Tools.ToolButtonFactory;

public class FileChooserWidget extends LinearLayoutWidget implements ActionListener {
	protected GenericObjectListener listeners = new GenericObjectListener();
	protected JTextField pathField;
	protected JButton openButton;
	protected JButton snapshotButton;
	protected JButton exportButton;
	/**
	 * When true, this takes precedence over fileMode in actionPerformed.
	 */
	protected boolean directoryMode = false;
	/**
	 * true opens an existing file; false asks for a save name filtered and completed with
	 * saveSuffix.
	 */
	public boolean fileMode = true;
	public String saveSuffix = "";
	/**
	 * Static and shared by every instance; assigned from the strings table at class load.
	 */
	public static String snapshotKey;
	public static String exportKey;
	
	public GenericObjectListener getListeners() {
		return listeners;
	}
	
	/**
	 * callbackListener may be null, in which case listeners can still be added later through
	 * getListeners.
	 */
	public FileChooserWidget(boolean directoryMode, boolean allowSnapshot, int layoutMode, String title, GenericObjectListener.Listener callbackListener) {
		super(Direction.Horizontal, layoutMode, title);
		
		try {
			if(callbackListener != null) {
				this.listeners.addListener(callbackListener);
			}
			this.directoryMode = directoryMode;
			this.pathField = this.createTextField("", null, 10);
			this.pathField.setEditable(false);
			this.openButton = ToolButtonFactory.createButton(this, ButtonDirection.FileOpen, "", this);
			this.openButton.setToolTipText(strings[1]);
			if(allowSnapshot) {
				// Both extra buttons use the Snapshot icon; only their tooltips tell them apart.
				this.snapshotButton = ToolButtonFactory.createButton(this, ButtonDirection.Snapshot, "", this);
				this.snapshotButton.setToolTipText(strings[4]);
				this.exportButton = ToolButtonFactory.createButton(this, ButtonDirection.Snapshot, "", this);
				this.exportButton.setToolTipText(strings[5]);
				// With snapshots enabled, the open button gets strings[0] in place of the
				// strings[1] set above.
				this.openButton.setToolTipText(strings[0]);
			}
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Builds only the path field and the open button, without a tooltip; snapshotButton and
	 * exportButton stay null, so the comparisons with them in actionPerformed simply fail.
	 */
	public FileChooserWidget(boolean directoryMode, int layoutMode, String title, GenericObjectListener.Listener callbackListener) {
		super(Direction.Horizontal, layoutMode, title);
		
		try {
			if(callbackListener != null) {
				this.listeners.addListener(callbackListener);
			}
			this.directoryMode = directoryMode;
			this.pathField = this.createTextField("", null, 10);
			this.pathField.setEditable(false);
			this.openButton = ToolButtonFactory.createButton(this, ButtonDirection.FileOpen, "", this);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Once editable, getPath returns typed text as is, without the Unix-style conversion that
	 * setPath applies.
	 */
	public void enableEditing() {
		this.pathField.setEditable(true);
	}

	public void setPath(String value) {
		try {
			if(value != null) {
				value = Tools_FileSystem.convertToUnixFileName(value);
				this.pathField.setText(value);
			}
			else {
				// A null path clears the field instead of showing a text value.
				this.pathField.setText("");
			}
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public String getPath() {
		return this.pathField.getText();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource() == this.snapshotButton) {
				this.listeners.broadcast(this, FileChooserWidget.snapshotKey);
			}
			else if(e.getSource() == this.exportButton) {
				this.listeners.broadcast(this, FileChooserWidget.exportKey);
			}
			else if(e.getSource() == this.openButton) {
				if(this.directoryMode) {
					String pathAndName = Tools_Chooser.getDirectory("");
					if(pathAndName != null) {
						this.setPath(pathAndName);
						// The raw chooser result is broadcast, not the converted text that setPath
						// placed in the field.
						this.listeners.broadcast(this, pathAndName);
					}
				}
				else if(this.fileMode){
					String pathAndName = Tools_Chooser.getFileName();
					if(pathAndName != null) {
						this.setPath(pathAndName);
						this.listeners.broadcast(this, pathAndName);
					}
				}
				else {
					String pathAndName = Tools_Chooser.getSaveFileName(this.saveSuffix);
					if(pathAndName != null) {
						// Applied before both display and broadcast, so the field and listeners
						// see the same name.
						pathAndName = Tools_Strings.confirmSuffix(pathAndName, this.saveSuffix);
						this.setPath(pathAndName);
						this.listeners.broadcast(this, pathAndName);
					}
				}
			}
		}
		catch(Exception e2) {
			ExceptionMonitor.add(e2);
		}
	}
	
	private static final String[] strings;
	static {
		// Strings are stored as XOR-encoded chunks in two blocks with different keys;
		// every chunk after the first of a block is preceded by its length
		String[] array = new String[6];
		int s = 0;
		String str = "";
		
		int previous = 76;
		int len = str.length();
		int size = 17;
		boolean secondBlock = false;
		
		int current = -1;
		while (len > 0) {
			current++;
			String piece = str.substring(current, current + size);
			char[] chars;
			int c = (chars = piece.toCharArray()).length;
			int n = 0;
			while (n < c) {
				switch(n % 7) {
					case 0: chars[n] ^= previous ^ 0x54; break;
					case 1: chars[n] ^= previous ^ 0x50; break;
					case 2: chars[n] ^= previous ^ 0x35; break;
					case 3: chars[n] ^= previous ^ 0x62; break;
					case 4: chars[n] ^= previous ^ 0x10; break;
					case 5: chars[n] ^= previous ^ 0x79; break;
					default: chars[n] ^= previous ^ 0x0F; break;
				}
				n++;
			}
			array[s++] = new String(chars).intern();
			if ((current += size) < len) {
				size = str.charAt(current);
				continue;
			}
			// The second block is decoded only once; after it the loop ends.
			if (secondBlock) {
				break;
			}
			str = "";
			len = str.length();
			size = 64;
			current = -1;
			previous = 82;
			secondBlock = true;
		}
		strings = array;
		// Must follow the assignment above, since both keys are read from the finished table.
		FileChooserWidget.snapshotKey = strings[3];
		FileChooserWidget.exportKey = strings[2];
	}
}
