/*
 * Shows a label and a combo box filled from a DataSource as a wizard page, and copies the chosen
 * string into the path field of EchoSettings. The constructor places the two components in one
 * grid row, registers itself as item listener and then fills the combo through refreshItems.
 * itemStateChanged writes each string selection to dialog.path. canAdvance lets the wizard move on
 * only once that path is non-empty. The other wizard and listener callbacks do nothing.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SelectionComboWidget extends LinearLayoutWidget
		implements WizardPage, ActionListener, GenericObjectListener.Listener, ItemListener
{
	/**
	 * The {@link JComboBox} listing the available items.
	 */
	JComboBox comboBox = new JComboBox();
	
	/**
	 * The {@link JLabel} selection text.
	 */
	JLabel label = new JLabel(labelText);
	
	/**
	 * Supplies the items shown in the combo box.
	 */
	DataSource itemSource;
	
	/**
	 * Receives the selected item.
	 */
	EchoSettings dialog;
	
	public SelectionComboWidget(EchoSettings dialog, DataSource itemSource)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		try
		{
		this.itemSource = itemSource;
		this.dialog = dialog;
		GridLayoutWidget gridLayout = createGridLayoutWidget(0,"",10);
		// One 200 by 40 size is set as both minimum and maximum for the label and the combo, so
		// the grid can neither stretch nor shrink them.
		Dimension dim = new Dimension(); dim.height = 40; dim.width = 200;
		label.setMaximumSize(dim);
		comboBox.setMaximumSize(dim);
		label.setMinimumSize(dim);
		comboBox.setMinimumSize(dim);
		gridLayout.addComponent(label, 0, 0);
		gridLayout.addComponent(comboBox, 0, 1);
		// The listener is registered before refreshItems fills the combo, so selections made while
		// filling also reach itemStateChanged and can seed dialog.path.
		comboBox.addItemListener(this);
		refreshItems(comboBox);
		}
		catch (Exception e)
		{
			// Failures are recorded in ExceptionMonitor instead of thrown, so construction always
			// returns, possibly with a partly built widget.
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Clears any existing {@link JComboBox} items and replaces them with those of the item source.
	 * If a string was selected before, that selection is restored when it is still present;
	 * otherwise the first item is selected.
	 */
	void refreshItems(JComboBox comboBox)
	{
		try
		{
		int count = itemSource.getCount();
		// An empty source leaves the current items and selection untouched rather than clearing
		// them.
		if (count == 0) {return;}
		// The selection is captured before removeAllItems, because clearing the model drops it.
		Object old = comboBox.getSelectedItem();
		comboBox.removeAllItems();
		for (int i=0; i<count; i++) {comboBox.addItem(itemSource.getItem(i));}
		if (old instanceof String)
		{
			String oldString = (String)old;
			int sel=-1;
			int itemCount = comboBox.getItemCount();
			for (int i=0; i<itemCount; i++)
			{
				// Items are matched by toString against the old string. If several items match,
				// the last matching index wins.
				String item = comboBox.getItemAt(i).toString();
				if (item.equals(oldString)) {sel = i;}
			}
			if (sel >= 0) {comboBox.setSelectedIndex(sel);}
		}
		// Falls back to the first item when the old selection was not a string or is gone. For
		// example, old "B" with new items [A, C] ends with index 0 selected.
		if (comboBox.getSelectedIndex() < 0)
		{
			if (comboBox.getItemCount() > 0) { comboBox.setSelectedIndex(0); }
		}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void onLeave()
	{	
	}
	
	@Override
	public void onShow()
	{
	}
	
	@Override
	public boolean canAdvance()
	{
		try
		{
		// Only a non-empty path allows advancing. A null path throws, is logged, and yields false.
		return (dialog.path.length() > 0);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	@Override
	public void reset()
	{
	}

	@Override
	public GenericObjectListener getObjectListener() 
	{
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
	}
	
	public void handleGenericObjectListener(Object sender, Object parameter)
	{
	}

/**
 * Label caption, built once at class load in the static block below. That block XORs each char
 * with 126 XOR a mask chosen by the char's index modulo 7.
 */
private static final String labelText;
static 
{
	char[] 		cs = "".toCharArray();  
	for (int i = 0, len = cs.length; i < len; i++)
	{
		int mask;
		switch (i % 7)
		{
		case 0: mask = 6; break;
		case 1: mask = 106; break;
		case 2: mask = 32; break;
		case 3: mask = 74; break;
		case 4: mask = 44; break;
		case 5: mask = 31; break;
		default: mask = 100; break;
		}
		cs[i] = (char) (cs[i] ^ (126 ^ mask));
	}
	String s = new String(cs).intern();
	labelText = s;
}
	
	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		try
		{
		// The combo's current selection is read rather than the event's item, so deselect and
		// select events of one change write the same value.
		Object selectedItem = this.comboBox.getSelectedItem();
		// Non-string selections leave dialog.path at its previous value.
		if (selectedItem instanceof String) {
			String selection = selectedItem.toString();
			dialog.path = selection;
		}
		}
		catch (Exception f)
		{
			ExceptionMonitor.add(f);
		}
	}
}
