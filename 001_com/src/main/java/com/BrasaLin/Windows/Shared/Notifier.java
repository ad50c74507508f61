/*
 * When the button is pressed it pops up a menu under itself, but only if at least one command has
 * been added. Each menu item carries its own text, and choosing it calls fire with that text,
 * which passes it on to the single listener.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button that opens a menu of commands; choosing one tells the listener which
 * ({@link Listener#onNotified}) with the command's text.
 */
public class Notifier extends JButton implements ActionListener
{
	/** gets the command the user chose */
	public interface Listener
	{
		void onNotified(Notifier source, String command);
	}

	/**
	 * Holds one item per addItem call, in the order they were added, and duplicate texts are
	 * allowed.
	 */
	protected final JPopupMenu menu = new JPopupMenu();
	/**
	 * Used only to check whether the menu has any entries; it holds the same texts as the menu
	 * items.
	 */
	protected final ArrayList<String> items = new ArrayList<String>();
	protected Listener listener;

	/**
	 * @param icon     the button's icon (may be null)
	 * @param title    the button's text
	 * @param listener who gets the chosen commands
	 */
	public Notifier(Icon icon, String title, Listener listener)
	{
		super(title, icon);
		this.listener = listener;
		addActionListener(this);
	}

	/** adds a command to the menu */
	public void addItem(String command)
	{
		try
		{
			// A null command becomes an empty item, and that empty text is also what the listener
			// receives when the item is chosen.
			final String text = command == null ? "" : command;
			JMenuItem item = new JMenuItem(text);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					fire(text);
				}
			});
			menu.add(item);
			items.add(text);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** tells the listener that the command was chosen */
	protected void fire(String command)
	{
		// An exception thrown by the listener is logged here instead of being passed on to the
		// menu item's event handling.
		try
		{
			if (listener != null) listener.onNotified(this, command);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The menu's top left corner is placed at the button's bottom left corner.
		if (e.getSource() == this && !items.isEmpty()) menu.show(this, 0, getHeight());
	}
}
