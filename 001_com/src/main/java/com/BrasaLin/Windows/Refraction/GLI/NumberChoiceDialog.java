/*
 * Modal dialog that lets the user pick a number from a combo box and, on OK, stores it in the
 * shared RefractionSession, resetting the session's GLI models first when the number changes. The
 * constructor fills the combo, lays out the panels and buttons and registers itself for button
 * clicks. When GliModelPanel reports instances, the combo gets only its first entry; otherwise it
 * gets 1 to 10 with the current number preselected. showDialog then opens the dialog and blocks
 * until OK or Cancel disposes it, after which the confirmed flag tells whether OK ended it.
 * Display strings come from a label table decoded once in the static initializer.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

public class NumberChoiceDialog
extends JDialog
implements
ActionListener,
GenericObjectListener.Listener,
IParameterWidgetListener,
ItemListener
	{
	/**
	 * Reset to false by each showDialog and set true only by the OK branch of actionPerformed, so
	 * Cancel or closing the window leaves it false.
	 */
	protected boolean		confirmed = false;
	protected JButton		okButton;
	protected JButton		cancelButton;
	protected JComboBox		numberCombo;
	
	
	public NumberChoiceDialog()
		{
		super();
		// A non-null result limits the combo to its first entry and skips the preselection below.
		RefractionSession[]		allData = GliModelPanel.getInstances();
		
		this.okButton = new JButton(NumberChoiceDialog.labels[3]);
		this.cancelButton = new JButton(NumberChoiceDialog.labels[5]);
		this.numberCombo = new JComboBox();
		
		try
			{
			//	create the panels
			//	the main panel
			this.getContentPane().setLayout(new BorderLayout());
			
			// Adds "1" through "10" so that index i-1 holds number i; the break after the first
			// add applies when allData is non-null.
			for (int i = 1; i <= 10; i++)
				{
				String numberStr = Integer.toString(i);
				// handleException returns the exception unchanged, so this rethrows to the outer
				// catch, which hands it to ExceptionMonitor and skips the remaining layout.
				try {this.numberCombo.addItem(numberStr);}
				catch (Exception ex) {throw handleException(ex);}
				if (allData != null) break;
				if (allData == null) continue;
				}
			//	the current number is only selected when the whole list was filled
			if (allData == null)
				{
				// The index is the number minus one, e.g. stored number 3 selects index 2; a
				// stored number outside 1..10 makes setSelectedIndex throw and ends setup through
				// the outer catch.
				int add = RefractionSession.getInstance().getSelectedNumber();
				this.numberCombo.setSelectedIndex(add - 1);
				}
			
			LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			LinearLayoutWidget modelPanel = mainPanel
				.createVertical(3, NumberChoiceDialog.labels[1], 0);
			
			modelPanel.add(this.numberCombo);
			
			//	the buttons
			LinearLayoutWidget buttonsPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonsPanel.addComponent(this.okButton, 0);
			buttonsPanel.addComponent(this.cancelButton, 0);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			buttonsPanel.addStretch(10);
			
			//	the dialog
			
			//	put the panels together
			this.getContentPane().add(mainPanel, NumberChoiceDialog.labels[2]);
			this.getContentPane().add(buttonsPanel, NumberChoiceDialog.labels[0]);
			
			// Application modality makes setVisible(true) in showDialog block until the dialog is
			// disposed or hidden.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			
			// Closing the window only hides it, so confirmed stays false and the same dialog can
			// be shown again.
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.setSize(350, 150);
			this.setTitle(NumberChoiceDialog.labels[4]);
			//	centered in the frame
			this.setLocationRelativeTo(null);
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
		
	public void showDialog()
		{
		try
			{
			this.confirmed = false;	//	set to true when the choice is confirmed
			// Blocks here because of the modality set in the constructor; on return, confirmed
			// tells whether OK was pressed.
			this.setVisible(true);
			this.requestFocus();
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
		
	@Override
	public void itemStateChanged(
		ItemEvent		e)
		{
		}
		
	public void actionPerformed(
		ActionEvent		evt)
		{
		int				add, cur;
		
		try
			{
			// ok button
			if (evt.getSource() == this.okButton)
				{
				// Converts the index back to the number, e.g. index 4 gives 5.
				add = this.numberCombo.getSelectedIndex() + 1;
				
				cur = RefractionSession.getInstance().getSelectedNumber();
				try
					{
					// The models are reset only when the number actually changes, and before the
					// new number is stored; if reset throws, the number is not stored and the
					// dialog stays open.
					if (cur != add)
							RefractionSession.getInstance().getGliModels()
								.reset();
					}
				catch(Exception ex)
					{throw handleException(ex);}
				
				//	put a value into the model
				RefractionSession.getInstance().setSelectedNumber(add);
				
				this.confirmed = true;
				this.dispose();
				}
			// cancel button
			try{if (evt.getSource() == this.cancelButton)
				this.dispose();}
			catch(Exception ex){throw handleException(ex);}
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
		
	public void handleGenericObjectListener(
			Object sender, Object eventArgs)
		{
		try
			{
			if (sender == this.numberCombo) {}
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
		
	public void handleParameterWidgetChanged(Object sender) {}
	
	/**
	 * Returns its argument unchanged so callers can write throw handleException(ex) and keep the
	 * compiler's flow checks satisfied.
	 */
	private static Exception handleException(
		Exception		ex)
		{
		return ex;
		}
		
	static private final String[]	labels;
	//	decode the label table, stored in two enciphered parts
	static
		{
		String[]		decoded = new String[6];
		int				count = 0;
		String			source = "";
		int				sourceLength = "".length();
		int				chunkLength = 5;
		int				position = -1;
		int				key = 61;
		boolean			secondPart = false;
		char[]			chars;
		int				mask;
		
		// Each pass XORs one chunk with key ^ mask, the mask cycling through seven values by
		// character index; the character after a chunk gives the next chunk's length, and when a
		// part is exhausted the loop switches once to the second part with its own key and first
		// length.
		while (sourceLength > 0)
			{
			position++;
			chars = source.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
				{
				switch (k % 7)
					{
					case 0: mask = 45; break;
					case 1: mask = 30; break;
					case 2: mask = 98; break;
					case 3: mask = 126; break;
					case 4: mask = 28; break;
					case 5: mask = 16; break;
					default: mask = 77; break;
					}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < sourceLength)
				{
				// The character's numeric value is used directly as the length.
				chunkLength = source.charAt(position);
				continue;
				}
			if (secondPart) break;
			source = "";
			sourceLength = "".length();
			chunkLength = 29;
			position = -1;
			key = 58;
			secondPart = true;
			}
		// Entries the loop does not fill stay null.
		labels = decoded;
		}
	}
