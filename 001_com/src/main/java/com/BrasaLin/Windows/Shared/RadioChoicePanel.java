/*
 * Offers a horizontal pair of mutually exclusive radio buttons, with the first one selected at
 * start, and reports the choice as the text of the selected button. Both buttons join one
 * ButtonGroup, so selectFirst and selectSecond each clear the other button.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class RadioChoicePanel extends LinearLayoutWidget
{
	protected JRadioButton firstRadio;
	protected JRadioButton secondRadio;
	
	protected ButtonGroup optionGroup;
	
	public RadioChoicePanel(int buttonSpacing)
	{
		super(Direction.Horizontal, 0, RadioChoicePanel.labels[0]);
		
		this.firstRadio = new JRadioButton(RadioChoicePanel.labels[1]);
		this.secondRadio = new JRadioButton(RadioChoicePanel.labels[3]);
		
		this.optionGroup = new ButtonGroup();
		
		try
		{
			addComponent(this.firstRadio, 0);
			addComponent(this.secondRadio, 0);
			addStretch(10);
			
			this.optionGroup.add(this.firstRadio);
			this.optionGroup.add(this.secondRadio);
			// Selecting the first button here means the group never starts empty.
			this.firstRadio.setSelected(true);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	public void selectSecond()
	{
		try { this.secondRadio.setSelected(true); }
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	public void selectFirst()
	{
		try { this.firstRadio.setSelected(true); }
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	public String getSelectedText()
	{
		try
		{
			// Only the second button is tested, so any state in which it is not selected yields
			// the first button's text.
			if(this.secondRadio.isSelected())
				return this.secondRadio.getText();
			else
				return this.firstRadio.getText();
		}
		catch(Exception e) 
		{
			ExceptionMonitor.add(e);
			// On failure this returns the labels entry at index 2, which neither button uses for
			// its text.
			return RadioChoicePanel.labels[2];
		}
	}
	
	private static final String[] labels = new String[4];
}
