package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.RefractionController;
import com.BrasaLin.Refraction.RefractionData;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class RefractionModeComboBox extends JComboBox<String> implements ItemListener, GenericObjectListener.Listener
{
	/**
	 * A flag used to ignore item state changes triggered while the selection is set in code
	 */
	public boolean ignoreEvents;
	
	protected GenericObjectListener listener;
	public GenericObjectListener getListener() {return listener;}
	
	public RefractionModeComboBox()
	{
		super();
		this.ignoreEvents = true;
		this.listener = new GenericObjectListener();
		
		try 
		{
			//LOAD OPTIONS
			this.setEditable(false);
			for (RefractionData d : RefractionData.values()) this.addItem(d.name());
			
			//SELECT INITIAL OPTION
			this.setSelectedItem(RefractionController.getInstance().getRefractionData().name());
			
			//ADD LISTENERS AFTER SELECTIONS
			this.addItemListener(this);
			RefractionController.getInstance().getListener().addListener(this);
			
			//DONE WITH INTIALIZATION
			this.ignoreEvents = false;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
	
	public void handleGenericObjectListener(Object source, Object data)
	{
		try
		{
			//RUN ONLY IF IN REFRACTION MODE
			if (!RefractionController.getInstance().refractionMode) return;
			
			//IGNORE EVENTS
			this.ignoreEvents = true;
			
			//UPDATE SELECTION
			this.setSelectedItem(RefractionController.getInstance().getRefractionData().name());
			
			//BROADCAST TO LISTENERS
			this.listener.broadcast(this, null);
			
			//RESUME LISTENING TO EVENTS
			this.ignoreEvents = false;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		try
		{
			if (this.ignoreEvents) return;
			RefractionData[] allOptions = RefractionData.values();
			int optionIndex = this.getSelectedIndex();
			RefractionController.getInstance().setRefractionData(allOptions[optionIndex]);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
		
	} 
}
