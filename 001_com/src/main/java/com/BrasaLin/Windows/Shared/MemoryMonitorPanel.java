/*
 * Shows the JVM's free heap in a row of bevelled labels, refreshed by a Swing timer that this
 * panel listens to itself. The constructor builds the labels and starts the timer. Each tick
 * requests garbage collection, reads free memory, writes it into the first label and colours it
 * against a 50 MB threshold.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

public class MemoryMonitorPanel extends LinearLayoutWidget implements ActionListener
{
	protected Timer refreshTimer;
	
	protected ArrayList<JLabel> memoryLabels;
	
	public MemoryMonitorPanel(int count)
	{
		super(Direction.Horizontal, 0, null);

		// Swing runs timer ticks on the event thread, so actionPerformed can update the labels
		// directly; the first tick comes one full delay after start, so the labels stay blank
		// until then.
		this.refreshTimer = new Timer(120000, this); //2 minutes
		
		this.memoryLabels = new ArrayList<JLabel>();
	
		try 
		{
			for(int i = 0; i < count; i++)
			{
				JLabel memoryLabel = new JLabel();
				memoryLabel.setBorder(BorderFactory.createRaisedBevelBorder());
				addComponent(memoryLabel, 8);
				this.memoryLabels.add(memoryLabel);
			}
			
			this.refreshTimer.start();
		}
		catch (Exception e) { ExceptionMonitor.add(e); }		
	}
	
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource() == this.refreshTimer)
			{
				long time1 = System.currentTimeMillis();
				System.gc();
				long time2 = System.currentTimeMillis();
				// Dividing by one million gives 75 for 75,000,000 free bytes, shown in blue, while
				// 49,999,999 gives 49 and turns red.
				long freeMemoryMB = Runtime.getRuntime().freeMemory() / 1000000;
				String memoryText = String.format(memoryFormat, freeMemoryMB);
				
				// With a count of zero there is no label here, so get(0) throws and the exception
				// goes to ExceptionMonitor.
				this.memoryLabels.get(0).setText(memoryText);
				if(freeMemoryMB < 50)
					this.memoryLabels.get(0).setForeground(Color.red);
				else
					this.memoryLabels.get(0).setForeground(Color.blue);
			}
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	private static final String memoryFormat = "".intern();
}
