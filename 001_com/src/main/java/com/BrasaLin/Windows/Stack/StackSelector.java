package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.StackLibrary;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Tools.ToolButtonFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class StackSelector extends LinearLayoutWidget implements ActionListener, ItemListener, GenericObjectListener.Listener, StackLibrary.Listener
{
	// label and dialog texts, decoded once at class load
	private static final String[] dialogStrings;

	static
	{
		String[] decoded = new String[7];
		int index = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u000e';
		int position = -1;
		outer: while (true)
		{
			if (packedLength == 0) { dialogStrings = decoded; break; }
			int key = 65;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while (true)
				{
					if (charCount <= charIndex)
					{
						String value = new String(chars).intern();
						switch (pass)
						{
							case 0:
								decoded[index++] = value;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									break;
								}
								dialogStrings = decoded;
								break outer;
							default:
								decoded[index++] = value;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '\f';
								position = -1;
								break;
						}
						key = 15;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (charIndex % 7)
					{
						case 0:
							mask = 98;
							break;
						case 1:
							mask = 59;
							break;
						case 2:
							mask = 88;
							break;
						case 3:
							mask = 43;
							break;
						case 4:
							mask = 30;
							break;
						case 5:
							mask = 15;
							break;
						default:
							mask = 41;
							break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}

	protected StackLibrary stackManager;

	// stack name combo and its buttons
	protected ComboStringListWrapper stringCombo = new ComboStringListWrapper();
	protected JButton refreshButton;
	protected JButton newButton;
	
	protected GenericObjectListener listeners = new GenericObjectListener();
	
	public StackSelector(GenericObjectListener.Listener listener)
	{
		// create linear layout left, center. right
		super(Direction.Horizontal, 3, dialogStrings[2]);
		
		try
		{
			this.listeners.addListener(listener);
			
			this.stackManager = RefractionSession.getInstance().getStackLibrary();
			this.stackManager.addListener(this);
			
			this.addComponent(this.stringCombo, 100);
			this.stringCombo.listener().addListener(this);
			
			this.refreshButton = ToolButtonFactory.createButton(this, ButtonDirection.Refresh, this);
			this.newButton = ToolButtonFactory.createButton(this, ButtonDirection.FileNew, this);
			
			this.refreshStacks();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// interface StackLibrary.Listener
	@Override
	public void onStackEvent(String stackName, StackLibrary.StackEvent stackEvent)
	{
		try
		{
			if (stackEvent != StackLibrary.StackEvent.VersionAdded)
				return;
			
			this.refreshStacks();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public String getSelectedStack()
	{
		try
		{
			return this.stringCombo.getSelectedString();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return null;
	}
	
	public void refreshStacks()
	{
		try
		{
			ArrayList<String> stackNames = this.stackManager.getStackNames();
			
			this.stringCombo.setStringArray(stackNames);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// interface GenericObjectListener.Listener
	@Override
	public void handleGenericObjectListener(Object source, Object message)
	{
		try
		{
			if (source == this.stringCombo)
				this.listeners.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	// interface ItemListener
	@Override
	public void itemStateChanged(ItemEvent itemEvent)
	{
	}
	
	// interface ActionListener
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == this.refreshButton)
			{
				this.refreshStacks();
				return;
			}

			if (event.getSource() == this.newButton)
			{
				String string = JOptionPane.showInputDialog(null, dialogStrings[6], dialogStrings[5], JOptionPane.PLAIN_MESSAGE);
				
				// if cancelled
				if (string == null)
					return;
				
				// if zero length
				if (string.length() < 1)
				{
					JOptionPane.showMessageDialog(null, dialogStrings[4], dialogStrings[0], JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// make sure string is alphanumeric
				if (!Tools_Strings.isAlphaNumeric(string, true, true))
				{
					JOptionPane.showMessageDialog(null, dialogStrings[3], dialogStrings[1], JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// create the new stack, and push the combo to select it
				string = this.stackManager.createStack(string);
				this.stringCombo.setPreferredSelected(string);
				
				// broadcast an event that the stack selection has changed
				this.listeners.broadcast(this, null);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

}
