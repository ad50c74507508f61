/*
 * Runs a wizard page that asks for a delay-time model name and checks it whenever the text
 * changes, the overwrite checkbox is clicked, the page is shown, or the wizard asks to advance.
 * Every check goes through validateName, which clears the shared settings' model name and sets it
 * again only for an accepted name. It then writes a coloured status message. A name that already
 * exists as a column blocks advancing until the user ticks the overwrite checkbox. Leaving the
 * page only records the name kind.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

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

/**
 * Serves as its own listener for checkbox clicks and for edits to the name field's document, so
 * that all of them lead back to validateName.
 */
public class ModelNamePage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage, DocumentListener
	{
	/**
	 * Settings shared with the other wizard pages; this page writes modelName in validateName and
	 * nameKind in onLeave.
	 */
	protected DelayTimeSettings2 model;
	
	// page components
	protected JTextField nameField;
	protected JLabel statusLabel;	
	/**
	 * Shown only while the prefixed name already exists as a column; ticking it lets an existing
	 * name be accepted.
	 */
	protected JCheckBox existingCheckBox;
	
	/**
	 * Status colour used when an existing model will be overwritten, set apart from the red error
	 * text and the blue success text.
	 */
	protected Color cautionColor;
	
	// local static text constants
	private static final String[] labels;
	
	static
		{
		String[] decoded = new String[10];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		int key = 40;
		boolean lastPart = false;
		
		// each chunk follows its length character and is masked with the key and a rotating table
		while (sourceLength > 0)
			{
			position++;
			char[] chars = source.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
				{
				int mask;
				switch (index % 7)
					{
					case 0: mask = 64; break;
					case 1: mask = 102; break;
					case 2: mask = 104; break;
					case 3: mask = 52; break;
					case 4: mask = 59; break;
					case 5: mask = 28; break;
					default: mask = 87; break;
					}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				}
			decoded[count++] = new String(chars).intern();
			
			position += chunkLength;
			if (position < sourceLength)
				{
				chunkLength = source.charAt(position);
				}
			else if (lastPart)
				{
				break;
				}
			else
				{
				source = "";
				sourceLength = "".length();
				chunkLength = '\u001c';
				position = -1;
				key = 55;
				lastPart = true;
				}
			}
		labels = decoded;
		}
	
	/*-----------------------------------------------------------------*/
	public ModelNamePage(DelayTimeSettings2 model)
		{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		// createSubTextField in the try block replaces this field, and the document listener is
		// attached only to that replacement.
		nameField = new JTextField(labels[7]);
		statusLabel = new JLabel("");
		existingCheckBox = new JCheckBox(labels[6]);
		cautionColor = new Color(150,150,0);
		
		try
			{
			this.model = model;
			
			/*------------------------*/
			// ask for the model name
			/*------------------------*/
			nameField = createSubTextField(labels[3],labels[1],null);
			// Each insert, remove or attribute change in the text re-runs validateName, so the
			// status label follows the typing.
			nameField.getDocument().addDocumentListener(this);
			addComponent(statusLabel,0);
			addComponent(existingCheckBox,0);
			existingCheckBox.setSelected(false);
			existingCheckBox.addActionListener(this);
			addStretch(10);
			
			// force to validate
			validateName();
			}
		catch (Exception err)
			{ExceptionMonitor.add(err);}
		}
	
	/*-----------------------------------------------------------------*/
	@Override public void onShow()
		{
		// Runs the check again on display, so the status label, checkbox visibility and
		// model.modelName match the current text and the columns that exist now.
		try {validateName();}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}
	
	/*-----------------------------------------------------------------*/
	@Override
	public void actionPerformed(ActionEvent evt)
		{
		try
			{
			if (evt.getSource() == existingCheckBox)
				{
				/*----------------------------------------------*/
				// validate the name 
				/*----------------------------------------------*/
				validateName();
				}
			}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}

	/*-----------------------------------------------------------------*/
	@Override public void itemStateChanged(ItemEvent evt) {}
	@Override public GenericObjectListener getObjectListener() {return null;}
	/**
	 * Advancing is allowed only when validateName accepts the name, and the call also refreshes
	 * model.modelName.
	 */
	@Override public boolean canAdvance() {return validateName();}
	@Override public void reset() {}
	
	/*-----------------------------------------------------------------*/
	@Override public void onLeave()
		{
		try
			{
			// Always sets the Normal kind, whatever state the overwrite checkbox is in.
			model.nameKind = DelayTimeSettings2.NameKind.Normal;
			}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}
	
	/*-----------------------------------------------------------------*/
	public boolean validateName()
		{
		try
			{
			String entered = "";
			// Cleared first so that every rejecting path leaves the model with an empty name; only
			// the two accepting branches below store a name.
			model.modelName = "";
			
			/*------------------------*/
			// ask for the model name
			/*------------------------*/
			
			// get the name and show an okay status by default
			entered = nameField.getText();
			statusLabel.setText("");
			
			/*------------------------*/
			// validate for at least
			// three characters long
			/*------------------------*/
			if (entered.length() < 3)
				{
				// For example, "ab" has a length of 2, so it is rejected here before the
				// alphanumeric test runs.
				statusLabel.setForeground(Color.red);
				statusLabel.setText(labels[9]);
				return false;
				}
			
			/*------------------------*/
			// validate for letters
			// and numbers only
			/*------------------------*/
			else if (Tools_Strings.isAlphaNumeric(entered, true, false) == false)
				{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(labels[2]);
				return false;
				}
			
			/*----------------------------------------------*/
			// we have a valid name so see if it is already
			// in use and display a caution if so
			/*----------------------------------------------*/
			else
				{
				// add the prefix to the entered name
				entered = labels[0] + entered;
				
				// The existence check uses the prefixed name, the same string that is stored in
				// the model and shown in the status messages.
				boolean exists = RefractionUtils.columnExists(entered,true,true);
				
				try
					{
					// shows or hides the checkbox for overwriting models
					existingCheckBox.setVisible(exists);
					
					
					// There are three outcomes. An existing name with the box unticked gives red
					// text and false. An existing name with the box ticked gives caution text and
					// true. A new name hides the box, gives blue text and returns true.
					if ((exists == true) && (existingCheckBox.isSelected() == false))
						{					
						statusLabel.setForeground(Color.red);
						statusLabel.setText(String.format(labels[4],entered));
						
						// return false so the dialog does not leave the page
						return false;
						}
					else if ((exists == true) && (existingCheckBox.isSelected() == true))
						{
						model.modelName = entered;
						
						statusLabel.setForeground(cautionColor);
						statusLabel.setText(String.format(labels[5],entered));
						
						return true;
						}
					else
						{
						model.modelName = entered;					 
						
						statusLabel.setForeground(Color.blue);
						statusLabel.setText(String.format(labels[8],entered));
						return true;
						}
					
					}
				catch (Exception err) {ExceptionMonitor.add(err);}
				}
			
			// Reached only when the inner try catches an exception, so a failure in the existence
			// branch counts as a rejection.
			return false;
			}
		
		catch (Exception err)
			{ExceptionMonitor.add(err);}
		
		return false;
		}

	/*-----------------------------------------------------------------*/
	@Override
	public void insertUpdate(DocumentEvent evt)
		{
		// All three document callbacks do the same thing: they re-validate, and any error goes to
		// the exception monitor instead of the caller.
		try {validateName();}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}

	/*-----------------------------------------------------------------*/
	@Override
	public void removeUpdate(DocumentEvent evt)
		{
		try {validateName();}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}

	/*-----------------------------------------------------------------*/
	@Override
	public void changedUpdate(DocumentEvent evt)
		{
		try {validateName();}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}

	}
