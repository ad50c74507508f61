/*
 * Checks the model name typed on a wizard page and stores the accepted, prefixed name in the
 * shared DelayTimeWizardData. Every text edit, a click on the confirm checkbox, showing the page
 * and the wizard's advance check all rerun validateName. validateName clears model.modelName first
 * and sets it again only when the name passes. If RefractionUtils.columnExists reports that the
 * prefixed name is already taken, it is accepted only after the confirm checkbox is ticked.
 * Leaving the page sets the model's delay mode to None.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ModelNamePanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage, DocumentListener
{
	protected DelayTimeWizardData model;
	protected JTextField nameField;
	protected JLabel messageLabel;
	protected JCheckBox confirmCheck;
	/**
	 * Message colour for a taken name the user has confirmed; new names use blue and rejections
	 * use red.
	 */
	protected Color okColor;

	public ModelNamePanel(DelayTimeWizardData model)
	{
		super(Direction.Vertical, 3, null);

		nameField		=new JTextField(labels[5]);
		messageLabel	= new JLabel("");
		confirmCheck	= new JCheckBox(labels[1]);
		okColor			= new Color(150, 150, 0);	
	
		try
		{
			this.model = model;

			// Replaces the field built above with the one createSubTextField returns, so the
			// document listener and validateName both work on the returned field.
			nameField = createSubTextField(labels[7], labels[9], null);
			nameField.getDocument().addDocumentListener(this);

			addComponent(messageLabel, 0);
			addComponent(confirmCheck, 0);
			confirmCheck.setSelected(false);
			confirmCheck.addActionListener(this);

			addStretch(10);
			// Runs once at construction so the message and model.modelName match the initial text
			// before any edit.
			validateName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void onShow()
	{
		try
		{
			validateName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == confirmCheck) {
				validateName();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	
	}

	@Override
	public boolean canAdvance()
	{
		// Advancing depends on a fresh validation, which also refreshes the message and
		// model.modelName.
		return validateName();
	}

	@Override
	public GenericObjectListener getObjectListener()
	{
		return null;
	}

	@Override
	public void onLeave()
	{
		try
		{
			// Set whether or not the name was valid, since onLeave does not consult validateName.
			model.mode = DelayTimeSettings2.DelayMode.None;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void reset()
	{
	
	}

	/**
	 * Checks in order: at least three characters, then Tools_Strings.isAlphaNumeric with the shown
	 * flags, then whether the labels[3]-prefixed name is already taken. Returns true only on
	 * acceptance. An exception is reported to ExceptionMonitor and gives false. For example, "ab"
	 * fails the length check and leaves modelName empty.
	 */
	public boolean validateName()
	{
		try
		{
			// Cleared first so that every rejecting branch, including an exception, leaves no
			// stale name in the model.
			model.modelName = "";
			String txt = nameField.getText();
			messageLabel.setText("");

			if (txt.length() < 3)
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(labels[8]);
				return false;
			}

			if (!Tools_Strings.isAlphaNumeric(txt, true, false))
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(labels[6]);
				return false;
			}

			String name = labels[3] + txt;
			boolean alreadyUsed = RefractionUtils.columnExists(name, true, true);

			// The checkbox is shown only while the prefixed name is taken, so the user can tick it
			// only in that case.
			confirmCheck.setVisible(alreadyUsed);
			if (alreadyUsed)
			{
				try
				{
					if (confirmCheck.isSelected())
					{
						model.modelName = name;
						messageLabel.setForeground(okColor);
						messageLabel.setText(String.format(labels[4], new Object[] { name }));
						return true;
					}
				}
				catch (Exception ex)	{throw passException(ex); }

				messageLabel.setForeground(Color.red);
				messageLabel.setText(String.format(labels[0], new Object[] { name }));
				return false;
			}

			model.modelName = name;
			messageLabel.setForeground(Color.blue);
			messageLabel.setText(String.format(labels[2], new Object[] { name }));

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}

	/**
	 * All three document callbacks revalidate, so the message follows every insertion, removal or
	 * attribute change.
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			validateName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			validateName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			validateName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Returns its argument unchanged so that callers can write throw passException(ex) and hand
	 * the exception to the outer catch.
	 */
	private static Exception passException(Exception exception) {
		return exception;
	}
	/**
	 * Messages and captions filled once by the static block below; indices 0 through 9 are all
	 * read by the constructor and validateName.
	 */
	private static final String[] labels;
	
	static {

		String[] decoded = new String[10];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = ' ';
		int pos = -1;
		int key = 14;
		boolean lastPart = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
				case 0:
					mask = 52;
					break;
				case 1:
					mask = 77;
					break;
				case 2:
					mask = 63;
					break;
				case 3:
					mask = 55;
					break;
				case 4:
					mask = 3;
					break;
				case 5:
					mask = 21;
					break;
				default:
					mask = 23;
					break;
				}
				chars[n] = (char)(chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			// the second encoded block uses its own key
			lastPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = '$';
			pos = -1;
			key = 99;
		}
		
		labels = decoded;
	}
}
