/*
 * Builds a modal dialog with one row per delay-time layer, each row holding a label, a velocity
 * text field and an apply button, plus a centred close button. The constructor reads the layer
 * count from the session's delay-time settings, lays out the rows and shows the dialog itself, so
 * with application modality it returns only once the dialog is closed. Pressing a row's button
 * reads that row's field, names the velocity column by the 1-based row number, adds two formatted
 * messages to the session history, refreshes the session and writes a timestamped entry plus the
 * column and value to the display history. rowButtons and rowFields are filled in step, so one
 * index addresses both halves of a row.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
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
import javax.swing.JTextField;

/**
 * A dialog with one velocity field and apply button per channel. Applying a
 * row writes the velocity to the session log and the window history.
 */
@SuppressWarnings("serial")
public class ChannelVelocityDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	protected JButton closeButton;
	protected ArrayList<JButton> rowButtons;
	protected ArrayList<JTextField> rowFields;

	/**
	 * A standard constructor.
	 *
	 */
	public ChannelVelocityDialog() {
		super();

		RefractionSession[] sessions = ApplicationRegistry.getSessions();
		closeButton = new JButton(labels[4]);
		rowButtons = new ArrayList<>();
		rowFields = new ArrayList<>();
		try {
			getContentPane().setLayout(new BorderLayout());


			RefractionSession.getInstance();
			int channelCount = RefractionSession.getDelayTimeSettings().getDelayTimeList().getLayerCount();

			GridLayoutWidget grid = new GridLayoutWidget(3);
			// The loop runs i from 0 to channelCount - 1; with a count of zero no rows are built
			// and only the close button appears.
			for (int i = 0; (i + 1) <= channelCount; i++) {

				// Row labels are 1-based, so row index 0 is formatted with the number 1.
				String labelString = String.format(labels[5], (i + 1));
				JLabel label = new JLabel(labelString);
				JTextField field = new JTextField(labels[3]);
				JButton button = new JButton(labels[8]);
				button.addActionListener(this);
				rowButtons.add(button);
				rowFields.add(field);

				// Each row sits in grid row i, with label, field and button in columns 0, 1 and 2.
				grid.addComponent(label, i, 0, 1.0, 0.0);
				grid.addComponent(field, i, 1, 1.0, 2.0);
				grid.addComponent(button, i, 2, 1.0, 0.0);

				if (sessions == null)
					return;
			}


			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addStretch(10);
			buttonLayout.addComponent(closeButton, 0);
			buttonLayout.addStretch(10);
			closeButton.addActionListener(this);

			Container pane = getContentPane();
			pane.add(grid, labels[7]);
			getContentPane().add(buttonLayout, labels[1]);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			// Widens the packed size by 100 pixels while keeping the packed height.
			setSize(getSize().width + 100, getSize().height);
			setTitle(labels[0]);
			setLocationRelativeTo(null);
			// Because the dialog is application modal, this call blocks until the dialog is
			// disposed, so code after the constructor call runs only once the user closes it.
			setVisible(true);
			requestFocus();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		RefractionSession[] sessions = ApplicationRegistry.getSessions();
		try {

			RefractionSession session = RefractionSession.getInstance();
			// Scans every row to find the button that fired; the matching index i selects the
			// field from rowFields and the column number i + 1.
			for (int i = 0; i < rowButtons.size(); i++) {
				if (sessions == null)
					break;
				if (ae.getSource() == rowButtons.get(i)) {
					// Reads the row's field through Tools_Widget.extractDouble with the arguments
					// 2000, 10 and 50000.
					double value = Tools_Widget.extractDouble(rowFields.get(i), 2000, 10, 50000);
					String colName = Pecos.getColNameVel(i + 1);

					String message = String.format(labels[6], colName, value);
					// Two separate messages are built from the same column name and value, and
					// both go into the session history before the refresh.
					session.getHistory().add(message);

					message = String.format(labels[9], colName, value);
					session.getHistory().add(message);
					// The session is refreshed after both history entries are in and before the
					// display history is written.
					session.refresh();
					History history = session.getDisplay().getHistory();
					history.addWithTime(labels[2]);
					history.add(colName + labels[10] + Double.toString(value));
				}
			}

			// Checked after the row scan; an event source matches at most one button, so a single
			// event either applies a row or disposes the dialog.
			if (ae.getSource() == closeButton)
				this.dispose();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object param) {}


	private static final String[] labels = new String[11];

	// Decodes the label strings.
	static {
		String helper = "";
		int length = helper.length();
		char delim = 29;
		int at = -1;
		int key = 66;
		int mode = -1;
		int i = 0;
		at++;
		String next = length > 0 ? helper.substring(at, at + delim) : helper;

		while (length > 0) {
			char[] work = next.toCharArray();
			// Each char is XORed with the key combined with one of seven constants chosen by j %
			// 7, so the mask repeats every seven characters.
			for (int j = 0; j < work.length; j++)
				work[j] ^= key ^ (j % 7 == 0 ? 24 : j % 7 == 1 ? 62 : j % 7 == 2 ? 63 : j % 7 == 3 ? 55 : j % 7 == 4 ? 80 : j % 7 == 5 ? 88 : 101);

			String decoded = new String(work).intern();
			labels[i++] = decoded;

			at += delim;
			// Each later chunk's length is the char stored right after the previous chunk; once
			// the first source is used up, mode switches to 0 and a second source is read with its
			// own length and key, and running out of that one ends the loop.
			if (at < length) {
				delim = helper.charAt(at);
			} else if (mode == 0) {
				break;
			} else {
				helper = "";
				length = helper.length();
				delim = 27;
				at = -1;
				key = 104;
				mode = 0;
			}
			at++;
			next = helper.substring(at, at + delim);
		}
	}
}
