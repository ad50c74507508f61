/*
 * Adds a menu with three items to a given menu bar and dispatches their clicks in actionPerformed.
 * The component item asks the application's component manager to show the BasemapSplitPane
 * component. The new item prompts for a name and strips its spaces. It rejects the name when a
 * path of that name already exists under the session's data directory, and otherwise runs a
 * NewModelAction on the RefractionSession with the name and two boolean parameters set. The about
 * item opens an information dialog, and all visible texts and parameter keys come from a label
 * table decoded once in the static initializer.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class HybridGliMenu
	implements ActionListener
	{
	protected JMenu		menu;
	protected JMenuItem	aboutItem;
	protected JMenuItem	newItem;
	protected JMenuItem	componentItem;

	
	public HybridGliMenu(
		JMenuBar							menuBar)
		{
		// Created outside the try, so the field is set even if adding it to the bar fails.
		this.menu = new JMenu(HybridGliMenu.labels[12]);
		try
			{
			menuBar.add(this.menu);
			
			// add menu items
			this.componentItem = this.addItem(this.menu, HybridGliMenu.labels[7]);
			this.newItem = this.addItem(this.menu, HybridGliMenu.labels[14]);
			this.aboutItem = this.addItem(this.menu, HybridGliMenu.labels[2]);
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
			
	protected JMenuItem addItem(
		JMenu			parent,
		String			text)
		{
		// Stays null when creation or registration fails; a null field then matches no event
		// source in actionPerformed.
		JMenuItem			out = null;
		try
			{
			out = new JMenuItem(text);
			parent.add(out);
			out.addActionListener(this);
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex); out = null;}
		
		return out;
		}

	public void actionPerformed(
		ActionEvent		e)
		{
		IComponentManager	manager;
		String				name;
		
		try
			{
			// Fetched on every click before dispatch, even for items that do not use it.
			manager = SharedApplicationData.singleton().getComponentManager();
			
			if (e.getSource() == this.componentItem)
				{
				name = BasemapSplitPane.class.getName();
				manager.showComponent(name, HybridGliMenu.labels[4], HybridGliMenu.labels[13], true);
				return;
				}
			if (e.getSource() == this.newItem)
				{
				this.promptAndCreate();
				return;
				}
			// Events from any other source are ignored.
			if (e.getSource() != this.aboutItem) return;
			this.showAbout();
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
		
	protected void promptAndCreate()
		{
		String				input;
		RefractionSession	rkt;
		String				dataPath;
		com.BrasaLin.Action.Refraction.HybridGliDt.NewModelAction				action;
		ParameterTree		parameters;
		
		try
			{
			input = JOptionPane.showInputDialog(null, HybridGliMenu.labels[1],
				HybridGliMenu.labels[14], JOptionPane.PLAIN_MESSAGE);
			// A null result means the input dialog was cancelled or closed.
			if (input == null) return;
			if (input.length() < 1) return;
			//	remove spaces from the name
			input = Tools_Strings.removeSpace(input);
			if (input.length() < 1) return;

			//	make sure directory doesn't exist
			rkt = RefractionSession.getInstance();
			// The name is appended directly to the data directory string; no separator is added
			// here.
			dataPath = rkt.getDataDirectory() + "" + input;
			// An existing path aborts with an error message, so an existing directory is never
			// handed to the action.
			if (Tools_FileSystem.exists_path(dataPath))
				{
				JOptionPane.showMessageDialog(null, HybridGliMenu.labels[6], HybridGliMenu.labels[11], JOptionPane.ERROR_MESSAGE);
				return;
				}
			
			//	do the action to create the new model
			action = new com.BrasaLin.Action.Refraction.HybridGliDt.NewModelAction();
			// The action's own parameter tree is filled in place before runAction receives the
			// action; the name goes under the same key that nameKey returns.
			parameters = action.parameters;
			parameters.bool_put(HybridGliMenu.labels[5], false);
			parameters.bool_put(HybridGliMenu.labels[10], false);
			parameters.string_put(HybridGliMenu.labels[3], input);
			rkt.runAction(action);
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
		
	/** the parameter key under which {@link #promptAndCreate()} hands the model name to the new-model action */
	public static String nameKey()
		{
		return HybridGliMenu.labels[3];
		}

	/**<span>
	 * A dialog box is displayed to show the user information about this
	 * application.
	 * </span>
	 */
	protected void showAbout()
		{
		JOptionPane			optPane;
		String				message;
		JDialog				dlg;
		
		try
			{
			// The message is the concatenation of three label entries in this order.
			message = HybridGliMenu.labels[9];
			message += "" + HybridGliMenu.labels[0];
			message += HybridGliMenu.labels[8];
			optPane = new JOptionPane();
			optPane.setMessage(message);  
			optPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			// createDialog returns a modal dialog, so setVisible blocks until the user dismisses
			// it.
			dlg = optPane.createDialog(null, HybridGliMenu.labels[2]);
			dlg.setVisible(true);
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
		
	static private final String[]	labels;
	//	decode the label table, stored in two enciphered parts
	static
		{
		String[]		decoded = new String[15];
		int				count = 0;
		String			source = "";
		int				sourceLength = "".length();
		int				chunkLength = 52;
		int				position = -1;
		int				key = 90;
		boolean			secondPart = false;
		char[]			chars;
		int				mask;
		
		// Each pass XORs one chunk with key ^ mask, the mask chosen by character index modulo
		// seven; the character after a chunk gives the next chunk's length, and when a part runs
		// out the loop switches once to the second part with its own key and first length.
		while (sourceLength > 0)
			{
			position++;
			chars = source.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
				{
				switch (k % 7)
					{
					case 0: mask = 84; break;
					case 1: mask = 107; break;
					case 2: mask = 46; break;
					case 3: mask = 52; break;
					case 4: mask = 28; break;
					case 5: mask = 85; break;
					default: mask = 96; break;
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
			chunkLength = 6;
			position = -1;
			key = 57;
			secondPart = true;
			}
		// Entries the loop does not fill stay null.
		labels = decoded;
		}
	}
