/*
 * Provides a reusable modal dialog for choosing one path. The caller constructs it, calls
 * showDialog, and after that call returns reads confirmed and selectedPath. OK stores the
 * chooser's path and closes only when that path is non-null. Cancel and the window's close box
 * leave confirmed false. Button and title texts come from STRINGS, decoded at class load by run
 * lengths and a per-position XOR.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class SegyFolderDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	protected JButton okButton;
	protected JButton cancelButton;
	protected FileChooserWidget pathField;

	/**
	 * Set only by a confirmed OK; showDialog does not clear it, so it keeps the last confirmed
	 * path.
	 */
	public String selectedPath;
	/**
	 * Reset by showDialog and set true only by OK with a non-null path.
	 */
	public boolean confirmed = false;
	private static final String[] STRINGS;

	// decodes the string table in two sections
	static {
		String[] decoded = new String[6];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = 5;
		int pos = -1;
		int seed = 6;
		boolean lastSection = false;
		// The first section starts with run length 5 and seed 6, and the second with length 6 and
		// seed 84. decoded holds six entries, so the runs must not produce more.
		while (dataLength > 0) {
			String part = data.substring(++pos, pos + partLength);
			decoded[count++] = decode(part, seed);
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (lastSection)
				break;
			data = "";
			dataLength = data.length();
			partLength = 6;
			pos = -1;
			seed = 84;
			lastSection = true;
		}
		STRINGS = decoded;
	}

	public SegyFolderDialog() {

		okButton = new JButton(STRINGS[5]);
		cancelButton = new JButton(STRINGS[4]);

		try {
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget vertLayout = LinearLayoutWidget.vert(3, null);

			pathField = new FileChooserWidget(false, 3, STRINGS[1], this);
			pathField.fileMode = true;
			vertLayout.addComponent(pathField, 0);

			LinearLayoutWidget horizLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			horizLayout.addComponent(okButton, 0);
			horizLayout.addComponent(cancelButton, 0);
			horizLayout.addStretch(10);

			// add the layouts
			getContentPane().add(vertLayout, STRINGS[3]);
			getContentPane().add(horizLayout, STRINGS[0]);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// HIDE_ON_CLOSE keeps the instance usable after the close box, as dispose does after
			// the buttons, so showDialog can be called again.
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			pack();
			setSize(new Dimension(300, 200));
			setTitle(STRINGS[2]);
			setLocationRelativeTo(null);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Because the dialog is modal, setVisible blocks until OK, Cancel or the close box ends it, so
	 * confirmed and selectedPath are final when this method returns.
	 */
	public void showDialog() {
		try {
			confirmed = false;
			setVisible(true);
			requestFocus();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent eventObj) {
		try {
			if (eventObj.getSource() == okButton) {
				// A null path keeps the dialog open with confirmed false, so the user can choose
				// again.
				if (pathField.getPath() == null) {
					confirmed = false;
					return;
				}
				selectedPath = pathField.getPath();
				confirmed = true;
				dispose();
			}

			if (eventObj.getSource() == cancelButton) {
				dispose();
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void handleGenericObjectListener(Object obj, Object param) {
	}

	/**
	 * XORs each character with seed ^ mask, where mask cycles through seven constants by position;
	 * with seed 6 at position 0 the key is 6 ^ 112 = 118.
	 */
	private static String decode(String part, int seed) {
		char[] chars = part.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 7) {
				case 0:
					mask = 112;
					break;
				case 1:
					mask = 70;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 101;
					break;
				case 4:
					mask = 90;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 118;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
		}
		return new String(chars).intern();
	}

}
