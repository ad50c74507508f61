/*
 * Modal dialog that collects a title, a source and a target text, with OK and Cancel buttons that
 * record the choice in accepted and dispose the window. showDialog resets accepted, runs
 * updateState, and then blocks in setVisible until a button or the close box ends it. The caller
 * then reads accepted and the three fields. runImport separately builds a processing-type sequence
 * worker holding an ImportSupport set to sequential mode.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Import.ImportSupport;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportSequenceDialog extends JDialog implements ActionListener {
	/**
	 * Texts for labels, buttons, field defaults, the title and the content-pane constraints, read
	 * only through getString by fixed index.
	 */
	private static final String[] STRINGS;

	protected JButton okButton = new JButton(getString(5));

	protected JButton cancelButton = new JButton(getString(3));

	protected JTextField titleField = new JTextField("");
	/**
	 * Source and target start with decoded default texts; the title field starts empty.
	 */
	protected JTextField sourceField = new JTextField(getString(9));
	protected JTextField targetField = new JTextField(getString(0));

	/**
	 * True only when OK closed the dialog; Cancel and the close box leave it at the false set by
	 * showDialog.
	 */
	public boolean accepted = false;

	public ImportSequenceDialog() {
		try {
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget mainUI = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			GridLayoutWidget grid_top = mainUI.createGridLayoutWidget(3, 0);

			grid_top.addSimple(0, new JLabel(getString(2)), titleField);
			grid_top.addSimple(1, new JLabel(getString(4)), sourceField);
			grid_top.addSimple(2, new JLabel(getString(6)), targetField);

			mainUI.addStretch(10);

			LinearLayoutWidget bottomUI = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

			bottomUI.addComponent(okButton, 0);
			bottomUI.addComponent(cancelButton, 0);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			bottomUI.addStretch(10);

			getContentPane().add(mainUI, getString(7));
			getContentPane().add(bottomUI, getString(8));

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// 1 is HIDE_ON_CLOSE, so closing the window hides it without going through
			// actionPerformed.
			setDefaultCloseOperation(1);
			pack();
			setSize(getSize().width + 100, getSize().height);
			setTitle(getString(1));
			setLocationRelativeTo(null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	private static String getString(int index) {
		return STRINGS[index];
	}

	protected void updateState() {
		try {
			// Runs on every showDialog, so OK is disabled each time the dialog opens.
			okButton.setEnabled(false);

			targetField.getText();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void showDialog() {
		try {
			accepted = false;
			updateState();
			setVisible(true);
			requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected boolean canClose() {
		return true;
	}

	public void runImport() {
		try {
			// The ImportSupport is switched to sequential mode before it is added, so it joins the
			// worker's sequence already configured.
			EnsembleWorker_Sequence ew = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Processing);

			ImportSupport importSupport = new ImportSupport();

			importSupport.setMode(ImportSupport.ImportMode.Sequential);

			ew.add(importSupport);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// OK performs no check on the fields here; it only flags acceptance and closes the
			// window.
			if (e.getSource() == okButton) {
				accepted = true;
				dispose();
			}
			if (e.getSource() == cancelButton) {
				dispose();
			}
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}

	static {
		// Decodes two blobs of length-prefixed, XOR-masked chunks; each blob has its own key
		// and the first chunk's length is given separately.
		String[] decoded = new String[10];
		int count = 0;
		String blob = "";
		int key = 47;
		int chunkLength = 7;
		int pos = -1;
		boolean secondBlob = false;
		while (blob.length() > 0) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 15;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 107;
					break;
				case 4:
					mask = 97;
					break;
				case 5:
					mask = 25;
					break;
				default:
					mask = 100;
					break;
				}
				// Each character is XORed with key ^ mask, where the mask cycles through seven
				// values by position within the chunk.
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < blob.length()) {
				// The character after each chunk gives the next chunk's length, and the pos++ at
				// the top of the loop skips it.
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (secondBlob)
				break;
			secondBlob = true;
			blob = "";
			// The second blob uses its own key and first-chunk length; when it runs out, the
			// secondBlob check ends the loop.
			key = 93;
			chunkLength = 5;
			pos = -1;
		}
		STRINGS = decoded;
	}
}
