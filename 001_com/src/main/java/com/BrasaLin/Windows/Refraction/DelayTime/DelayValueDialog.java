/*
 * Lets the user pick an analysis method and type a delay value, both held by the shared
 * RefractionSession. The constructor builds the radio group, a labelled text field and OK/cancel
 * buttons without showing them; showDialog fills the field and selection from the session, then
 * blocks as an application-modal dialog until it is closed. On OK, actionPerformed stores the
 * selected method and then the parsed delay value, sets accepted and disposes, while cancel only
 * disposes. Callers check accepted after showDialog returns to learn whether the session was
 * updated.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.AnalysisIndexer;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A dialog for choosing the analysis method and the delay value stored in
 * the refraction session.
 */
@SuppressWarnings("serial")
public class DelayValueDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	protected RefractionSession model;
	protected RadioButtonGroupWidget modeSelector;
	protected JTextField valueField;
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
	public DelayValueDialog() {
		valueField = new JTextField(labels[4]);
		okButton = new JButton(labels[6]);
		cancelButton = new JButton(labels[0]);
		accepted = false;
		try {
			model = RefractionSession.getInstance();
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget group = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			// Radio index n stands for AnalysisMethod.values()[n] for the first three constants;
			// AnalysisIndexer.toIndex and fromIndex are relied on to use that numbering.
			modeSelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical, labels[5], AnalysisIndexer.AnalysisMethod.values()[0].Description, AnalysisIndexer.AnalysisMethod.values()[1].Description, AnalysisIndexer.AnalysisMethod.values()[2].Description);
			group.addComponent(modeSelector, 0);
			// Places the value label and its text field side by side below the radio group.
			group.addHorzPair(new JLabel(labels[2]), 0, valueField, 11);

			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addComponent(okButton, 0);
			buttonLayout.addComponent(cancelButton, 0);
			buttonLayout.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(group, labels[3]);
			getContentPane().add(buttonLayout, labels[1]);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing through the window frame only hides the dialog, leaving accepted false.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			setTitle(labels[7]);
			setLocationRelativeTo(null);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Shows the dialog with the current session settings filled in. */
	public void showDialog() {
		try {
			// Reset on each show so an earlier acceptance is not reported again.
			accepted = false;
			// Field and selection are filled in independent try blocks, so failing to read the
			// delay value does not stop the method from being preselected, and either failure
			// still lets the dialog open.
			try {
				double value = model.getDelayValue();
				valueField.setText(Double.toString(value));
			} catch (Exception e) {}
			try {
				AnalysisIndexer.AnalysisMethod value = model.getAnalysisMethod();
				int index = AnalysisIndexer.toIndex(value);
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
				AnalysisIndexer.AnalysisMethod value = AnalysisIndexer.fromIndex(index);
				// The method is stored before the value is parsed, so if extractDouble throws, the
				// new method is already in the session while accepted stays false and the dialog
				// stays open.
				model.setAnalysisMethod(value);
				// Parses the field through Tools_Widget.extractDouble with the arguments 5000, 100
				// and 12000.
				double dvalue = Tools_Widget.extractDouble(valueField, 5000, 100, 12000);
				model.setDelayValue(dvalue);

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


	private static final String[] labels = new String[8];

	// Decodes the label strings.
	static {
		String helper = "";
		int length = helper.length();
		char delim = 6;
		int at = -1;
		int key = 73;
		int mode = -1;
		int i = 0;
		at++;
		String next = length > 0 ? helper.substring(at, at + delim) : helper;

		while (length > 0) {
			char[] work = next.toCharArray();
			// Each char is XORed with the key combined with one of seven constants picked by j %
			// 7, so the mask repeats every seven characters.
			for (int j = 0; j < work.length; j++)
				work[j] ^= key ^ (j % 7 == 0 ? 123 : j % 7 == 1 ? 59 : j % 7 == 2 ? 121 : j % 7 == 3 ? 64 : j % 7 == 4 ? 24 : j % 7 == 5 ? 61 : 125);

			String decoded = new String(work).intern();
			labels[i++] = decoded;

			at += delim;
			// Later chunk lengths are read from the char after each chunk; after the first source,
			// mode 0 switches to a second source with its own length and key, and exhausting that
			// ends the loop.
			if (at < length) {
				delim = helper.charAt(at);
			} else if (mode == 0) {
				break;
			} else {
				helper = "";
				length = helper.length();
				delim = 4;
				at = -1;
				key = 64;
				mode = 0;
			}
			at++;
			next = helper.substring(at, at + delim);
		}
	}
}
