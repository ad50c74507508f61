/*
 * Adds a menu to the given menu bar with two items. The menu itself registers as their click
 * listener. A click on an item opens, through the application-wide component manager, a component
 * named by its class name: the setup panel or the trace delay updater.
 */
package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.TraceDelayUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class FwiMenu implements ActionListener 
{
	protected JMenu menu;
	protected JMenuItem delayTimeItem;
	protected JMenuItem tomographyItem;
	
	public FwiMenu(JMenuBar menuBar)
	{
		// Created outside the try, so the field is set even if adding it to the bar fails.
		this.menu = new JMenu(labels[2]);
		
		try 
		{
			menuBar.add(menu);
			
			this.delayTimeItem = addMenuItem(menu, labels[4]);
			this.tomographyItem = addMenuItem(menu, labels[0]);
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	/**
	 * Creates the item, appends it to the menu and routes its clicks to actionPerformed. It
	 * returns null on failure, so that item's clicks are never matched.
	 */
	protected JMenuItem addMenuItem(JMenu menu, String string)
	{
		try 
		{
			JMenuItem menuItem = new JMenuItem(string);
			
			menu.add(menuItem);
			
			menuItem.addActionListener(this);
			
			return menuItem;
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
		
		return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try 
		{
			// Looked up on each click from the shared singleton, not cached.
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			
			// Matched by reference against the stored items; events from any other source do
			// nothing.
			if(e.getSource() ==  this.delayTimeItem)
			{
				manager.showComponent(FwiSetupPanel.class.getName(), labels[1], labels[5], true);
			}
			else if(e.getSource() == this.tomographyItem)
			{
				// labels[0] serves both as this item's caption and as an argument here.
				manager.showComponent(TraceDelayUpdater.class.getName(), labels[0], labels[3], true);
			}
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	private static final String[] labels;

	// decodes the label table
	static
	{
		// Same scheme as the other label table: six slots, a first pass with key 10, a second with
		// key 113, and a salt cycling over seven positions.
		String[] decoded = new String[6];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '\u0014';
		int offset = -1;
		outer: while (true)
		{
			if (sourceLength == 0) { labels = decoded; break outer; }
			int key = 10;
			offset++;
			String chunk = source.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true)
			{
				int currentStage = stage;
				int stageCopy = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int position = 0;
				while (true)
				{
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = remaining;
					if (remaining <= position)
					{
						String value = new String(buffer).intern();
						int countCopy = charCount;
						switch (currentStage)
						{
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(offset);
									break;
								}
								labels = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(offset);
									continue outer;
								}
								source = "";
								sourceLength = ""
										.length();
								chunkLength = '\u001a';
								offset = -1;
								break;
						}
						key = 113;
						offset++;
						chunk = source.substring(offset, offset + chunkLength);
						stage = 0;
						break;
					}
					char[] target = buffer;
					int mixKey = currentKey;
					int charIndex = position;
					char original = target[charIndex];
					int salt;
					switch (position % 7)
					{
						case 0:
							salt = 61;
							break;
						case 1:
							salt = 59;
							break;
						case 2:
							salt = 62;
							break;
						case 3:
							salt = 104;
							break;
						case 4:
							salt = 15;
							break;
						case 5:
							salt = 9;
							break;
						default:
							salt = 72;
							break;
					}
					target[charIndex] = (char) (original ^ (mixKey ^ salt));
					position++;
				}
			}
		}
	}
}
