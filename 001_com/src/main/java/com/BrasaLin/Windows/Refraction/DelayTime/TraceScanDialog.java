/*
 * Shows a modal dialog with four check boxes that choose which outlier-masking rules run over the
 * session's trace table, then runs the masking with this dialog as the progress monitor. Each
 * action event re-enables the scan button only while at least one box is ticked. A scan copies the
 * four box states into an OutlierMasker, scans the table, prints the mask count and closes the
 * dialog. The dialog is application-modal and made visible inside its constructor, so the
 * constructor returns only after the dialog is disposed, and callers read completed after that.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.OutlierMasker;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.Picking.TracePickDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

public class TraceScanDialog extends JDialog
		implements
		ActionListener,
		GenericObjectListener.Listener,
		ITraceTableScannerMonitor {

	protected RefractionSession session;
	protected DelayTimeSettings model;
	protected DelayTimeList steps;

	protected JCheckBox includeBox;
	protected JProgressBar progressBar = new JProgressBar();

	protected JCheckBox selectedBox;
	protected JCheckBox extraBox;
	protected JCheckBox flagBox;

	protected JButton scanButton = new JButton(labels[6]);
	protected JButton cancelButton = new JButton(labels[4]);
	protected JButton pickButton = new JButton(labels[3]);
	/**
	 * Set only after a scan returns without throwing; cancel and closing the window leave it
	 * false.
	 */
	public boolean completed = false;

	public TraceScanDialog() {
		super();
		try {
			session = RefractionSession.getInstance();
			model = session.getDelayTimeSettings();
			steps = model.getDelayTimeList();

			Container pane = getContentPane();
			pane.setLayout(new BorderLayout());

			LinearLayoutWidget spin = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 3, null);

			includeBox = new JCheckBox(labels[10]);
			spin.addComponent(includeBox, 0);
			selectedBox = new JCheckBox(labels[5]);
			spin.addComponent(selectedBox, 0);
			extraBox = new JCheckBox(labels[11]);
			spin.addComponent(extraBox, 0);
			flagBox = new JCheckBox(labels[8]);
			spin.addComponent(flagBox, 0);
			includeBox.addActionListener(this);
			selectedBox.addActionListener(this);
			extraBox.addActionListener(this);
			flagBox.addActionListener(this);

			LinearLayoutWidget lin = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 3, null);
			lin.addComponent(cancelButton, 0);
			lin.addComponent(scanButton, 0);
			lin.addStretch(10);
			lin.addComponent(pickButton, 0);

			// Matches setPercentDone, which multiplies the percent by 10, so the bar counts tenths
			// of a percent.
			progressBar.setMaximum(1000);
			scanButton.addActionListener(this);
			cancelButton.addActionListener(this);
			pickButton.addActionListener(this);

			// Starts disabled; actionPerformed enables it once any box is ticked.
			scanButton.setEnabled(false);

			spin.addComponent(progressBar, 0);

			pane.add(spin, labels[9]);
			pane.add(lin, labels[7]);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			setTitle(labels[0]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	/**
	 * Disables the scan button, then checks list entries from index 1 up to the layer count and
	 * re-enables the button only if every checked entry is valid. Index 0 is never checked, so a
	 * count of 1 enables the button at once, while a count below 1 returns false and leaves it
	 * off. With a null session array and a count of 2 or more, entry 1 alone decides the result.
	 */
	protected boolean runSteps() {
		RefractionSession[] sessions = ApplicationRegistry.getSessions();
		try {
			scanButton.setEnabled(false);
			int count = steps.getLayerCount();
			if (count < 1) {
				return false;
			}
			for (int index = 1; index < count; index++) {
				boolean outcome = steps.isEntryValid(index);
				if (sessions == null) {
					return outcome;
				}
				if (!outcome) {
					return false;
				}
			}
			scanButton.setEnabled(true);
			return true;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
		return false;
	}

	@Override
	public void setPercentDone(double val) {
		try {
			// Clamping to 0..99.99 keeps the scaled value in 0..999, below the maximum of 1000;
			// for example, 42.5 becomes 425.
			val = Math.max(val, 0);
			val = Math.min(val, 99.99);
			progressBar.setValue((int) (10 * val));
			// The scan runs on the event thread from actionPerformed, so a normal repaint would
			// wait until it ends; this paints the bar's top-left area at once.
			progressBar.paintImmediately(0, 0, 500, 30);
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	public void setMessage(String s) {

	}

	@Override
	public void handleGenericObjectListener(Object source, Object newValue) {
		try {
			// Only events from this dialog's delay time list trigger a recheck.
			if (source != steps) {
				return;
			}
			this.runSteps();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			{
				// Recomputed on every action event, from check boxes and buttons alike, so the
				// scan button tracks whether any of the four boxes is ticked.
				JButton jb = scanButton;
				boolean en = selectedBox.isSelected()
						|| includeBox.isSelected() || flagBox.isSelected()
						|| extraBox.isSelected();
				jb.setEnabled(en);
			}
			if (e.getSource() == pickButton) {
				TracePickDialog dialog = TracePickDialog.getInstance();
				dialog.showDialog(null);
				return;
			}
			if (e.getSource() == scanButton) {
				ITraceTable traces = RefractionSession.getInstance().getTraceData()
						.traceTable();
				// Each check box sets one masker flag, and the masker gets this dialog as its
				// progress monitor.
				OutlierMasker masker = new OutlierMasker(traces, labels[2]);
				masker.maskAlways = selectedBox.isSelected();
				masker.checkDeviation = includeBox.isSelected();
				masker.maskIfFlagG = flagBox.isSelected();
				masker.maskIfFlagF = extraBox.isSelected();
				masker.scan(traces, this);
				System.out.println(labels[1] + masker.maskCount);
				completed = true;
				this.dispose();
				return;
			}
			if (e.getSource() == cancelButton) {
				this.dispose();
				return;
			}
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	private static final String[] labels;
	// Decodes the label strings from two length-prefixed, XOR-masked blocks.
	static {
		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = '"';
		int pos = -1;
		int key = 59;
		boolean last = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
				case 0:
					mask = 30;
					break;
				case 1:
					mask = 25;
					break;
				case 2:
					mask = 22;
					break;
				case 3:
					mask = 26;
					break;
				case 4:
					mask = 106;
					break;
				case 5:
					mask = 16;
					break;
				default:
					mask = 78;
					break;
				}
				// Each character is XORed with key ^ mask, where mask cycles through seven values
				// by the character's position in the chunk.
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (last) {
				break;
			}
			// After the first block, the loop moves to the second block with its own key and first
			// chunk length, and stops at that block's end.
			data = "";
			dataLength = data.length();
			chunkLength = '4';
			pos = -1;
			key = 124;
			last = true;
		}
		labels = decoded;
	}
}
