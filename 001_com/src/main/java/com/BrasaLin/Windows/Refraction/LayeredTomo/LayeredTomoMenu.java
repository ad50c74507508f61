/*
 * Adds a menu with three items to a given menu bar, with labels from a static string table that
 * the class initializer fills before any instance exists. Item clicks all come to one listener,
 * which tells items apart by comparing the event source with the stored item fields. A static
 * array of refraction sessions is kept for other code to read or replace. Exceptions are passed to
 * ExceptionMonitor rather than thrown to the caller.
 */
package com.BrasaLin.Windows.Refraction.LayeredTomo;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class LayeredTomoMenu implements ActionListener
{
	protected JMenu menu;
	/**
	 * Item fields stay null if construction fails before they are assigned, so a click can then
	 * match no branch.
	 */
	protected JMenuItem firstItem, secondItem, thirdItem;

	public LayeredTomoMenu(JMenuBar menuBar)
	{
		final String[] strings = LayeredTomoMenu.strings;
		menu = new JMenu(strings[3]);
		try
		{
			menuBar.add(menu);
			// Menu order is strings[2], strings[0], a separator, then strings[1]; the field names
			// do not follow that order.
			firstItem = createMenuItem(menu, strings[2]);
			thirdItem = createMenuItem(menu, strings[0]);
			menu.addSeparator();
			secondItem = createMenuItem(menu, strings[1]);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); };
	}

	/**
	 * Registers this object as the item's listener so actionPerformed receives its clicks; returns
	 * null if anything fails.
	 */
	protected JMenuItem createMenuItem(JMenu menu, String label)
	{
		try
		{
			JMenuItem item = new JMenuItem(label);
			menu.add(item);  item.addActionListener(this);
			return item;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); return null; }
	}

	@Override public void actionPerformed(ActionEvent event)
	{
		try
		{
			SharedApplicationData.singleton().getComponentManager();
			if ( event.getSource() == secondItem )
			{
			}
			else if ( event.getSource() == firstItem )
			{
			}
			else if ( event.getSource() == thirdItem )
			{
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * The getter hands back the same array reference, so callers that store it see later writes to
	 * its elements; the setter swaps in a different array.
	 */
	private static RefractionSession[] sharedRefractions = new RefractionSession[] { null };
	public static void setSharedRefractions(RefractionSession[] shared) { sharedRefractions = shared; }
	public static RefractionSession[] getSharedRefractions() { return sharedRefractions; }
	private static final String[] strings;

	// decodes the packed string table
	static
	{
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = ':';
		int position = -1;
		outer:
		while ( true )
		{
			if ( packedLength == 0 ) { strings = decoded; break; }
			int key = 57;
			position++;
			// Each chunk's length is the char read just before it, so position must step past that
			// char first.
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while ( true )
			{
				char[] chars = chunk.toCharArray();
				for ( int index = 0; index < chars.length; index++ )
				{
					int mask;
					switch ( index % 7 )
					{
						case 0: mask = 34; break;
						case 1: mask = 107; break;
						case 2: mask = 105; break;
						case 3: mask = 16; break;
						case 4: mask = 26; break;
						case 5: mask = 50; break;
						default: mask = 117; break;
					}
					// Each char is XORed with the current key and a mask that cycles every 7
					// positions.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch ( mode )
				{
					case 0:
						decoded[count++] = value;
						if ( (position += chunkLength) < packedLength )
						{
							chunkLength = packed.charAt(position);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ( (position += chunkLength) < packedLength )
						{
							chunkLength = packed.charAt(position);
							continue outer;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\u0012';
						position = -1;
						break;
				}
				key = 33;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				mode = 0;
			}
		}
	}
}
