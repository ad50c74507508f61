/*
 * Presents a modal radio-button choice of uphole method for the shared RefractionSession and
 * writes the choice back on OK. The constructor only builds and lays out the dialog; showDialog
 * preselects the session's current method and makes it visible, and because the dialog is
 * application modal that call returns only after it is closed. actionPerformed maps the selected
 * radio index to a method, stores it and sets accepted on OK, while cancel or the window's close
 * box leaves both the session and accepted untouched. Callers read accepted after showDialog
 * returns.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModes;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * A dialog for choosing the delay time mode stored in the refraction
 * session.
 */
@SuppressWarnings("serial")
public class DelayModeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	/**
	 * Session captured once in the constructor and shared by showDialog and actionPerformed.
	 */
	protected RefractionSession model;
	protected RadioButtonGroupWidget modeSelector;
	protected JButton okButton, cancelButton;

	/**
	 * Whether the ok button was pressed to exit this dialog instead of the cancel button.
	 * If the ok button was pressed the value in the model can be used directly.
	 */
	public boolean accepted;

	/**
	 * A standard constructor.
	 *
	 */
	public DelayModeDialog() {
		okButton = new JButton(labels[0]);
		cancelButton = new JButton(labels[2]);
		accepted = false;
		try {
			model = RefractionSession.getInstance();
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget group = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			// Radio buttons come from the first three UpholeMethod constants in enum order, so
			// radio index n stands for values()[n]; DelayTimeModes.indexOf and fromIndex are
			// relied on to use the same numbering.
			modeSelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical, labels[3], DelayTimeModes.UpholeMethod.values()[0].Description, DelayTimeModes.UpholeMethod.values()[1].Description, DelayTimeModes.UpholeMethod.values()[2].Description);
			group.addComponent(modeSelector, 0);

			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addComponent(okButton, 0);
			buttonLayout.addComponent(cancelButton, 0);
			buttonLayout.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(group, labels[4]);
			getContentPane().add(buttonLayout, labels[1]);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing through the window frame only hides the dialog, so accepted stays false.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			setTitle(labels[5]);
			setLocationRelativeTo(null);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Shows the dialog with the current session setting selected. */
	public void showDialog() {
		try {
			// Reset on every show so a reused dialog does not report an earlier acceptance.
			accepted = false;
			// If the current method cannot be read or mapped, the exception is dropped and the
			// radio group keeps its previous selection, but the dialog still opens.
			try {
				DelayTimeModes.UpholeMethod value = model.getUpholeMethod();
				int index = DelayTimeModes.indexOf(value);
				modeSelector.select(index);
			} catch (Exception e) {}

			setVisible(true);
			requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			if (ae.getSource() == okButton) {
				int index = modeSelector.getSelectedIndex();
				DelayTimeModes.UpholeMethod value = DelayTimeModes.fromIndex(index);
				model.setUpholeMethod(value);

				// Set only after setUpholeMethod returns, so an exception there leaves accepted
				// false and the dialog open.
				accepted = true;
				this.dispose();
			}

			if (ae.getSource() == cancelButton)
				this.dispose();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object param) {}


	private static final String[] labels = new String[6];

	// Decodes the label strings.
	static {
		String helper = "";
		int length = helper.length();
		char delim = 4;
		int at = -1;
		int key = 88;
		int mode = -1;
		int i = 0;
		at++;
		String next = length > 0 ? helper.substring(at, at + delim) : helper;

		while (length > 0) {
			char[] work = next.toCharArray();
			// Each char is XORed with the key combined with one of seven constants chosen by j %
			// 7, repeating every seven characters.
			for (int j = 0; j < work.length; j++)
				work[j] ^= key ^ (j % 7 == 0 ? 46 : j % 7 == 1 ? 6 : j % 7 == 2 ? 4 : j % 7 == 3 ? 72 : j % 7 == 4 ? 78 : j % 7 == 5 ? 60 : 18);

			String decoded = new String(work).intern();
			labels[i++] = decoded;

			at += delim;
			// Later chunk lengths come from the char following each chunk; after the first source,
			// mode 0 switches to a second source with its own length and key, and exhausting that
			// ends the loop.
			if (at < length) {
				delim = helper.charAt(at);
			} else if (mode == 0) {
				break;
			} else {
				helper = "";
				length = helper.length();
				delim = 6;
				at = -1;
				key = 30;
				mode = 0;
			}
			at++;
			next = helper.substring(at, at + delim);
		}
	}
}
