/*
 * Lays out one radio button per name passed in, in a row or a column, and tells its listeners
 * whenever any button is clicked. The ButtonGroup keeps at most one button selected, and the
 * buttons list keeps creation order, so indices match the order of buttonNames.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class RadioButtonGroupWidget extends LinearLayoutWidget implements ActionListener {
	protected GenericObjectListener listeners;
	protected ArrayList<JRadioButton> buttons;
	protected ButtonGroup group;
	
	
	public GenericObjectListener getListeners() {
		return listeners;
	}
	
	public RadioButtonGroupWidget(Direction layoutMode, String title, String... buttonNames) {
		super(layoutMode, 0, title);
		
		this.listeners = new GenericObjectListener();
		this.buttons = new ArrayList<JRadioButton>();
		this.group = new ButtonGroup();
		
		try {
			JRadioButton button;
			for(String item: buttonNames) {
				button = new JRadioButton(item);
				this.addComponent(button, 0);
				button.addActionListener(this);
				this.group.add(button);
				this.buttons.add(button);
			}
			
			// The first button starts selected; with no names, get(0) throws and the error goes to
			// ExceptionMonitor.
			this.buttons.get(0).setSelected(true);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void select(int buttonIndex) {
		try {
			// An out-of-range index is recorded, not thrown; setSelected fires no ActionEvent, so
			// listeners are not notified.
			this.buttons.get(buttonIndex).setSelected(true);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public int getSelectedIndex() {
		try {
			for(int i = 0; i < this.buttons.size(); i++) {
				if(this.buttons.get(i).isSelected())return i;
			}
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		
		// Also returned when no button is selected, which looks the same as the first being
		// selected.
		return 0;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// No data is sent; listeners read the choice through getSelectedIndex.
			this.listeners.broadcast(this, null);
		}
		catch(Exception e2) {
			ExceptionMonitor.add(e2);
		}
	}
}
