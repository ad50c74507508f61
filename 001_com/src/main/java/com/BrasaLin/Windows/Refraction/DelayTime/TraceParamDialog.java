package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableFit;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class TraceParamDialog extends JDialog implements ActionListener,
		GenericObjectListener.Listener, ITraceTableScannerMonitor {

	protected RefractionSession session;
	protected DelayTimeSettings model;
	protected DelayTimeList steps;

	protected JProgressBar progressBar = new JProgressBar();
	protected JTextField lengthField = new JTextField(labels[4]);
	protected JTextField distanceField = new JTextField(labels[8]);
	protected JTextField labelField = new JTextField(labels[12]);
	protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
	protected JButton okButton = new JButton(labels[11]);
	protected JButton cancelButton = new JButton(labels[5]);
	public boolean confirmed = false;

	public TraceParamDialog() {
		super();
		try {
			session = RefractionSession.getInstance();
			model = session.getDelayTimeSettings();
			steps = model.getDelayTimeList();

			Container pane = getContentPane();
			ArrayList<String> cols;
			pane.setLayout(new BorderLayout());

			GridLayoutWidget grid = new GridLayoutWidget(3, null);
			int i = 0;
			grid.addSimple(i++, new JLabel(labels[6]), columnCombo);
			grid.addSimple(i++, new JLabel(labels[0]), lengthField);
			grid.addSimple(i++, new JLabel(labels[10]), distanceField);
			grid.addSimple(i++, new JLabel(labels[9]), labelField);

			cols = session.getTraceData().traceTable().columns(labels[7]);
			columnCombo.setStringArray(cols);

			LinearLayoutWidget lin = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 3, null);

			lin.addComponent(okButton, 0);
			lin.addComponent(cancelButton, 0);
			lin.addComponent(progressBar, 10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			pane.add(grid, labels[1]);
			pane.add(lin, labels[2]);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			setTitle(labels[3]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public void setPercentDone(double val) {
		try {
			val = Math.max(val, 0);
			val = Math.min(val, 99.99);
			progressBar.setValue((int) (10 * val));
			progressBar.paintImmediately(0, 0, 500, 30);
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	public void setMessage(String s) {

	}

	@Override
	public void handleGenericObjectListener(Object source, Object newValue) {
	}

	protected void submit() {
		try {
			double dist = Tools_Widget.extractDouble(distanceField, 500.0, 100.0,
					2000.0);
			double len = Tools_Widget.extractDouble(lengthField, 140.0, 1.0, 2000.0);
			String lm = labelField.getText();
			String oid = columnCombo.getSelectedString();
			TraceTableFit fit = new TraceTableFit(session.getTraceData().traceTable(),
					oid, lm, len, dist, session.createFilter(dist, dist, dist));
			fit.scan(session.getTraceData().traceTable(), this);

		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {

			if (e.getSource() == okButton) {
				submit();
				confirmed = true;
				this.dispose();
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
		String[] decoded = new String[13];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = '\u000e';
		int pos = -1;
		int key = 9;
		boolean last = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
				case 0:
					mask = 43;
					break;
				case 1:
					mask = 99;
					break;
				case 2:
					mask = 75;
					break;
				case 3:
					mask = 21;
					break;
				case 4:
					mask = 13;
					break;
				case 5:
					mask = 98;
					break;
				default:
					mask = 116;
					break;
				}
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
			data = "";
			dataLength = data.length();
			chunkLength = '\u0007';
			pos = -1;
			key = 105;
			last = true;
		}
		labels = decoded;
	}
}
