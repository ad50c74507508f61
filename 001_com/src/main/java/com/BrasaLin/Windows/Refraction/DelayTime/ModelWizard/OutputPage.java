/*
 * Shows the wizard's last page: a read-only summary built from three lines of the wizard data, and
 * a label with the computed statics of the first shot and the first receiver. The page takes no
 * input and only reads the shared DelayTimeWizardData. onShow fills the text, reset clears it, and
 * canAdvance decides whether the wizard may finish.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Last page of the delay-time model wizard: what will be made (the column, the base of the weathering, the datum)
 * and, as a check, the static of the first shot and the first receiver.
 */
public class OutputPage extends LinearLayoutWidget implements WizardPage {

	protected final DelayTimeWizardData model;
	protected final JTextArea summary = new JTextArea(8, 40);
	protected final JLabel checkLabel = new JLabel(" ");

	public OutputPage(DelayTimeWizardData model) {
		super(Direction.Vertical, 3, null);
		this.model = model;
		try {
			summary.setEditable(false);
			addComponent(new JLabel("The statics are written into both station tables:"), 0);
			addComponent(new JScrollPane(summary), 10);
			addComponent(checkLabel, 0);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public GenericObjectListener getObjectListener() {
		return null;
	}

	/** the wizard can finish when the statics of the first stations can be computed */
	@Override
	public boolean canAdvance() {
		try {
			// computeStatic is called here only for its failure: a thrown exception puts its
			// message into the check label and blocks finishing, and the returned values are
			// ignored. With no shots, or no receivers, that check is skipped.
			if (model.shotCount > 0)
				model.computeStatic(0, true);
			if (model.receiverCount > 0)
				model.computeStatic(0, false);
			// Even when both statics compute, finishing still needs a non-empty model name.
			return model.modelName != null && !model.modelName.isEmpty();
		} catch (Exception e) {
			checkLabel.setText(e.getMessage());
			return false;
		}
	}

	@Override
	public void reset() {
		summary.setText("");
		checkLabel.setText(" ");
	}

	@Override
	public void onShow() {
		try {
			summary.setText(model.summaryLine() + "\n" + model.detailLine() + "\n" + model.headerLine());
			StringBuilder check = new StringBuilder();
			if (model.shotCount > 0)
				check.append(String.format("First shot %.2f ms", model.computeStatic(0, true)));
			if (model.receiverCount > 0)
				check.append(String.format("   first receiver %.2f ms", model.computeStatic(0, false)));
			// A single space rather than empty text keeps the label's height when there is nothing
			// to show.
			checkLabel.setText(check.length() > 0 ? check.toString() : " ");
		} catch (Exception e) {
			checkLabel.setText(e.getMessage());
		}
	}

	@Override
	public void onLeave() {
		// the page takes no input
	}
}
