/*
 * Shows the first three or four PickPlaneEnum descriptions in enum order and tells registered
 * listeners when the selection changes. selectPlane changes the selection from code while
 * ignoreEvents drops the resulting item events, and it notifies listeners only when directed is
 * true.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class PickPlaneComboBox extends JComboBox<String> implements ItemListener 
{
	protected GenericObjectListener listeners = new GenericObjectListener();
	protected boolean ignoreEvents = false;
	
	public PickPlaneComboBox(GenericObjectListener.Listener listener, boolean twoPointPicks) 
	{
		super();
		
		try
		{
			// Two-point picking adds a fourth option.
			if (twoPointPicks) this.populate(listener, 4);
			else this.populate(listener, 3);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	public PickPlaneComboBox(GenericObjectListener.Listener listener) 
	{
		try
		{
			this.populate(listener, 3);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	protected void populate(GenericObjectListener.Listener listener, int optionCount)
	{
		try
		{
			//LISTENERS (IGNORE NULLS)
			if (listener != null) this.listeners.addListener(listener);
			
			//ADD OPTIONS
			PickPlaneEnum[] planes = PickPlaneEnum.values(); 
			// Item index equals enum ordinal, which selectPlane and getSelectedPlane rely on, so
			// optionCount must not exceed the enum's size.
			for (int i = 0; i < optionCount; i++) this.addItem(planes[i].Description);
			
			//SELECT FIRST OPTION
			this.setSelectedIndex(0);
			
			//DISABLE EDITING
			this.setEditable(false);
			
			//ADD LISTENERS
			this.addItemListener(this);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	public void selectPlane(PickPlaneEnum plane, boolean directed)
	{
		try
		{
			//IGNORE EVENTS
			this.ignoreEvents = true;
			
			//UPDATE DISPLAY
			this.setSelectedIndex(plane.ordinal());
			
			//BROADCAST TO LISTENERS
			this.ignoreEvents = false;
			// The item events from setSelectedIndex were dropped, so this explicit broadcast is
			// the only notification.
			if (directed) this.listeners.broadcast(this, null);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		
		//ENSURE EVENTS ENABLED
		this.ignoreEvents = false;
	}

	/**
	 * Swing fires both a deselect and a select event for one change, so listeners may be told
	 * twice.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		try
		{
			//IGNORE EVENTS IF SET
			if (this.ignoreEvents) return;
			
			//BROADCAST
			this.listeners.broadcast(this, null);			
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
		
	} 
	
	public GenericObjectListener getListeners() {return listeners;}
	
	public PickPlaneEnum getSelectedPlane() {return PickPlaneEnum.values()[this.getSelectedIndex()];}
}
