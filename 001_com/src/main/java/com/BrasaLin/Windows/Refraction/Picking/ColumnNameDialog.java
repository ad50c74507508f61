/*
 * Prompts for a new column name, checks it as the user types, and on OK appends a Float column to
 * the session's trace table. showDialog resets accepted and runs validateInput once before the
 * modal setVisible call, which blocks until the dialog is disposed. Every document change reruns
 * validateInput, which enables OK only when the name passes all checks. actionPerformed then adds
 * the column, first growing table memory if the table reports it must, and sets accepted so the
 * caller can tell OK from cancel. Each handler routes exceptions to ExceptionMonitor instead of
 * throwing them.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ColumnNameDialog extends JDialog implements ActionListener, DocumentListener {
	/**
	 * Dialog texts, filled once by the static initializer and read only through getString; each
	 * index is fixed at its use, so reordering the decoded entries changes which text appears
	 * where.
	 */
	private static final String[] STRINGS;

	protected JButton okButton = new JButton(getString(10));

	protected JButton cancelButton = new JButton(getString(11));

	protected JTextField nameField = new JTextField("");
	protected JLabel statusLabel = new JLabel("");

	/**
	 * Set true only after OK has appended the column; the caller reads it once the modal
	 * showDialog returns.
	 */
	public boolean accepted = false;

	public ColumnNameDialog() {
		try {
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget mainUI = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			GridLayoutWidget grid_top = mainUI.createGridLayoutWidget(3, 0);

			grid_top.addSimple(0, new JLabel(getString(6)), nameField);
			grid_top.addSimple(1, new JLabel(" "), statusLabel);

			// Listening on the document rather than for action events makes validation run on
			// every keystroke, paste or deletion.
			nameField.getDocument().addDocumentListener(this);

			mainUI.addStretch(10);

			LinearLayoutWidget bottomUI = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

			bottomUI.addComponent(okButton, 0);
			bottomUI.addComponent(cancelButton, 0);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			bottomUI.addStretch(10);

			getContentPane().add(mainUI, getString(1));
			getContentPane().add(bottomUI, getString(0));

			// Application modality makes setVisible in showDialog block until dispose, so accepted
			// is settled when showDialog returns.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// 1 is HIDE_ON_CLOSE, so the close box hides the window without reaching
			// actionPerformed, leaving accepted false.
			setDefaultCloseOperation(1);
			pack();
			setSize(getSize().width + 100, getSize().height);
			setTitle(getString(2));
			setLocationRelativeTo(null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	private static String getString(int index) {
		return STRINGS[index];
	}

	protected void validateInput() {
		try {
			// OK starts disabled and each failed check returns early, so only a name that passes
			// every check, in this order, reaches the enabling line; a two-character name, for
			// example, stops at the length test.
			okButton.setEnabled(false);

			String userValue = nameField.getText();

			statusLabel.setText("");

			if (userValue.length() < 3) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(getString(3));
				return;
			}
			if (!Tools_Strings.isAlphaNumeric(userValue, true, false)) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(getString(13));
				return;
			}
			if (Tools_Strings.startsWithNumber(userValue)) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(getString(9));
				return;
			}
			// The duplicate test uses the fixed prefix plus the typed text, so it is judged on the
			// full stored name, which is also the name shown in blue on success.
			String columnName = getString(12) + userValue;
			ITraceTable table = RefractionSession.getInstance().getTraceData().traceTable();
			if (table.column_exists(columnName)) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(getString(8));
				return;
			}

			okButton.setEnabled(true);
			statusLabel.setForeground(Color.blue);
			statusLabel.setText(getString(7) + columnName);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * All three DocumentListener callbacks rerun the same validation, because any kind of text
	 * change can alter whether the name is valid.
	 */
	public void insertUpdate(DocumentEvent e) {
		try {
			validateInput();
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}

	public void removeUpdate(DocumentEvent e) {
		try {
			validateInput();
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}

	public void changedUpdate(DocumentEvent e) {
		try {
			validateInput();
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}

	public void showDialog() {
		try {
			// Reset so that a reused dialog does not report an earlier OK; validation runs before
			// showing so OK's enabled state matches the current text.
			accepted = false;
			validateInput();
			setVisible(true);
			requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected boolean canClose() {
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == okButton) {
				String userValue = nameField.getText();

				String columnName = getString(5) + userValue;
				RefractionSession session = RefractionSession.getInstance();

				// When the table reports that a Float column needs more memory, the user must
				// confirm first; 0 is YES_OPTION for the yes/no dialog (option type 0), and any
				// other answer, including closing it, returns with this dialog still open.
				if (session.getTraceData().traceTable().needToExpandTableMemory(DataType.Float)) {
					int result = JOptionPane.showConfirmDialog(null, getString(4), "", 0);
					if (result != 0)
						return;
					// Cursor 3 is the wait cursor and 0 the default one; an exception from
					// expandTableMemory is discarded and the column is appended afterwards either
					// way.
					setCursor(Cursor.getPredefinedCursor(3));
					try {
						session.expandTableMemory();
					} catch (Exception ignored) {
					}
					setCursor(Cursor.getPredefinedCursor(0));
				}

				// The table is fetched again after the possible expansion, so the append goes to
				// whatever table the session holds at that point.
				ITraceTable table = session.getTraceData().traceTable();
				int columnIndex = table.column_append(columnName, DataType.Float);
				table.setColumnValue(columnIndex, -9999.0F);

				accepted = true;
				dispose();
			}
			// Cancel disposes without touching accepted, so it keeps the false set by showDialog.
			if (e.getSource() == cancelButton)
				dispose();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	static {
		// Decodes two blobs of length-prefixed, XOR-masked chunks; each blob has its own key
		// and the first chunk's length is given separately.
		String[] decoded = new String[14];
		int count = 0;
		String blob = "";
		int key = 28;
		int chunkLength = 5;
		int pos = -1;
		boolean secondBlob = false;
		while (blob.length() > 0) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 100;
					break;
				case 1:
					mask = 42;
					break;
				case 2:
					mask = 15;
					break;
				case 3:
					mask = 100;
					break;
				case 4:
					mask = 4;
					break;
				case 5:
					mask = 65;
					break;
				default:
					mask = 58;
					break;
				}
				// Each character is XORed with the blob's key combined with a mask that cycles
				// through seven values by position within the chunk.
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < blob.length()) {
				// The character after a chunk gives the next chunk's length; the pos++ at the top
				// of the loop steps over it.
				chunkLength = blob.charAt(pos);
				continue;
			}
			// After the first blob ends, the second is loaded with its own key and first-chunk
			// length; after the second ends, decoding stops.
			if (secondBlob)
				break;
			secondBlob = true;
			blob = "";
			key = 25;
			chunkLength = 4;
			pos = -1;
		}
		STRINGS = decoded;
	}
}
