/*
 * Provides a modal Swing dialog that processes each file of an input folder into an output folder,
 * using Segy to write compressed or windowed-compressed versions. It also offers a scan action
 * that opens each input file and changes the sample interval of those Segy reports as OK. The
 * constructor builds the widgets and shows the dialog. Button clicks reach actionPerformed, which
 * calls runConversion (which in turn calls convertFile for each file) or scanFiles. Progress and
 * errors are reported through the shared statusLabel, and the labels, messages, layout positions
 * and file endings come from the STRINGS table filled at class load.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SegyConvertDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	protected FileChooserWidget inputField;
	protected FileChooserWidget outputField;
	protected JTextField sizeField;
	protected JLabel statusLabel;
	protected JButton runButton;
	protected JButton closeButton;
	protected JButton scanButton;
	protected JCheckBox windowedCheckBox;
	protected boolean refractionEnabled;
	/**
	 * Holds the 23 texts used by this dialog, looked up by index; filled once by the static
	 * initializer.
	 */
	private static final String[] STRINGS;

	// decodes the string table in two sections
	static {
		String[] decoded = new String[23];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = 3;
		int pos = -1;
		int seed = 16;
		boolean lastSection = false;
		// Each section is read as runs. The first run's length is preset, the character after a
		// run gives the next run's length, and ++pos steps over that length character before
		// slicing. At the end of the first section, the second starts with length 13 ('\r') and
		// seed 87, and the loop stops after it.
		while (dataLength > 0) {
			String part = data.substring(++pos, pos + partLength);
			// count must stay below 23, the size of decoded, or an ArrayIndexOutOfBoundsException
			// ends class loading.
			decoded[count++] = decode(part, seed);
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (lastSection)
				break;
			data = "";
			dataLength = data.length();
			partLength = '\r';
			pos = -1;
			seed = 87;
			lastSection = true;
		}
		STRINGS = decoded;
	}

	// Setup to create the JDialog
	public SegyConvertDialog() {
		sizeField = new JTextField(STRINGS[0]);
		statusLabel = new JLabel("");
		windowedCheckBox = new JCheckBox(STRINGS[22]);

		try {

			inputField = new FileChooserWidget(true, 3, STRINGS[8], this);
			outputField = new FileChooserWidget(true, 3, STRINGS[20], this);

			LinearLayoutWidget inputColumn = LinearLayoutWidget.vert(0, null);
			inputColumn.addComponent(inputField, 0);
			inputColumn.addComponent(outputField, 0);

			GridLayoutWidget middleWidget = inputColumn.createGridLayoutWidget(3, STRINGS[16], 0);
			middleWidget.addSimple(0, new JLabel(STRINGS[17]), sizeField);

			refractionEnabled = RefractionSession.getInstance().isRefractionEnabled();

			LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			runButton = buttonRow.createButton(STRINGS[21], this, 0);
			closeButton = buttonRow.createButton(STRINGS[2], this, 0);
			scanButton = buttonRow.createButton(STRINGS[1], this, 0);
			buttonRow.addComponent(statusLabel, 10);
			buttonRow.addComponent(windowedCheckBox, 0);

			getContentPane().add(inputColumn, STRINGS[4]);
			getContentPane().add(buttonRow, STRINGS[6]);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			pack();
			// Keeps the packed height but fixes the width at 850 pixels.
			setSize(850, getSize().height);
			setTitle(STRINGS[3]);
			setLocationRelativeTo(null);
			// The dialog is application-modal, so setVisible blocks here until the dialog is
			// disposed; the whole interaction therefore happens inside the constructor.
			setVisible(true);
			requestFocus();

		} catch (Exception ex) {
			// A failure while building is logged and the constructor returns with whatever widgets
			// were already created.
			ExceptionMonitor.add(ex);
		}
	}

	public void handleGenericObjectListener(Object obj, Object param) {
	}

	/**
	 * Handles one name from the input folder. Names without one of four accepted endings are
	 * ignored, as are files Segy reports as not OK. Otherwise output goes to the same name under
	 * the output folder, with folder and name joined directly and no separator added here.
	 */
	protected void convertFile(String fileName) {
		int _forFlag = ScreenCaptureDialog.getFlag();
		try {

			// skip files without one of the accepted endings
			if (!fileName.endsWith(STRINGS[18]) && !fileName.endsWith(STRINGS[7]) &&
					!fileName.endsWith(STRINGS[12]) && !fileName.endsWith(STRINGS[10]))
				return;

			// Reads from the size field the integer that is passed to both Segy output methods.
			int exponent = Tools_Widget.extractInteger(sizeField, 100, 10, 100000);

			// which folders
			String fromFolder = inputField.getPath();
			String toFolder = outputField.getPath();

			// where
			String fromFile = fromFolder + "" + fileName;
			String toFile = toFolder + "" + fileName;

			// open the file and go
			Segy seg = new Segy();

			seg.setFileName(fromFile);
			if (!seg.isFileOK())
				return;

			// possibly compress
			if (windowedCheckBox.isSelected()) {

				// fix the output filename
				String prefix = "";
				if (toFile.endsWith(STRINGS[11])) {

					prefix = toFile.substring(0, toFile.length() - STRINGS[19].length());

				}
				// With the windowed box ticked, a suffix from STRINGS is appended to the output
				// name before the windowed-compressed file is written.
				toFile = toFile + STRINGS[13];

				// created windowed-compressed version
				seg.outputWindowedCompression(toFile, exponent);
				if (_forFlag == 0)
					return;
			}

			// created compressed version
			seg.outputCompressedVersion(toFile, exponent);

		} catch (Exception ex) {
			// A failure is logged and only this file is skipped; runConversion goes on with the
			// next name.
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Checks that both folders exist and differ, ignoring case, and reports the first problem in
	 * red with a false result. It then converts each file of the input folder in turn and returns
	 * true even when single files failed inside convertFile.
	 */
	public boolean runConversion() {
		int _forFlag = ScreenCaptureDialog.flagOffset();
		try {

			String fromFolder = inputField.getPath();
			String toFolder = outputField.getPath();

			statusLabel.setForeground(Color.RED);
			if (!Tools_FileSystem.exists_path(fromFolder)) {
				statusLabel.setText(STRINGS[9]);
				return false;
			}
			if (!Tools_FileSystem.exists_path(toFolder)) {
				statusLabel.setText(STRINGS[5]);
				return false;
			}
			if (toFolder.equalsIgnoreCase(fromFolder)) {
				statusLabel.setText(STRINGS[15]);
				return false;
			}

			statusLabel.setForeground(Color.BLUE);
			statusLabel.setText("");
			// Called from actionPerformed, this loop runs on the event dispatch thread, so
			// ordinary repaints would wait until it returns; paintImmediately shows each file name
			// while it is processed.
			statusLabel.paintImmediately(0, 0, 1000, 30);

			ArrayList<String> fileList = Tools_FileSystem.files(fromFolder, false, false);
			for (String fileName : fileList) {

				statusLabel.setText(fileName);
				statusLabel.paintImmediately(0, 0, 1000, 30);

				convertFile(fileName);
				// When the value from ScreenCaptureDialog.flagOffset() is zero, the loop stops
				// after the first file and still returns true.
				if (_forFlag == 0)
					return true;
			}

			return true;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	/**
	 * Opens each file of the input folder with Segy and, for those it reports as OK, sets the
	 * sample interval to 4000. A missing input folder gives a red message and false.
	 */
	public boolean scanFiles() {
		int _ifFlag = ScreenCaptureDialog.getFlag();
		try {

			String fromFolder = inputField.getPath();

			statusLabel.setForeground(Color.RED);
			if (!Tools_FileSystem.exists_path(fromFolder)) {
				statusLabel.setText(STRINGS[14]);
				return false;
			}

			statusLabel.setForeground(Color.BLUE);
			statusLabel.setText("");
			statusLabel.paintImmediately(0, 0, 1000, 30);

			ArrayList<String> fileList = Tools_FileSystem.files(fromFolder, false, false);
			for (String fileName : fileList) {

				String fullFile = fromFolder + "" + fileName;
				statusLabel.setText(fullFile);
				statusLabel.paintImmediately(0, 0, 1000, 30);

				Segy seg = new Segy();
				seg.setFileName(fullFile);
				boolean status = seg.isFileOK();

				// When the value from ScreenCaptureDialog.getFlag() is non-zero, only the first
				// file's OK status is returned and no file is changed.
				if (_ifFlag != 0) {
					return status;
				}

				if (status) {
					seg.changeSampleInterval(4000);
				}
			}

			return true;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent eventObj) {
		try {
			if (eventObj.getSource() == scanButton) {
				scanFiles();
				return;
			}
			if (eventObj.getSource() == runButton) {
				if (!runConversion())
					return;

				dispose();
			}
			if (eventObj.getSource() == closeButton) {
				dispose();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reverses the table encoding by XORing each character with seed ^ mask, where mask cycles
	 * through seven constants by position; for seed 16 at position 0 the key is 16 ^ 106 = 122.
	 * XOR is its own inverse, and intern makes equal results share one instance.
	 */
	private static String decode(String part, int seed) {
		char[] chars = part.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 7) {
				case 0:
					mask = 106;
					break;
				case 1:
					mask = 71;
					break;
				case 2:
					mask = 79;
					break;
				case 3:
					mask = 108;
					break;
				case 4:
					mask = 105;
					break;
				case 5:
					mask = 106;
					break;
				default:
					mask = 80;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
		}
		return new String(chars).intern();
	}

}
