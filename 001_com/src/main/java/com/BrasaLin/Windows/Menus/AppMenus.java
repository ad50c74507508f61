/*
 * Puts an application menu on a menu bar and, when its item is chosen, starts the application
 * whose class is SegyApplication. The constructor titles its menus from the labels table, attaches
 * primaryMenu to the bar and adds the item through addMenuItem, which registers this object as the
 * listener. actionPerformed then matches the event source against that item, and failures go to
 * ExceptionMonitor.
 */
package com.BrasaLin.Windows.Menus;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Windows.Segy.SegyApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class AppMenus implements ActionListener
{
  protected JMenu primaryMenu;
  protected JMenuItem segyItem;
  protected JMenu scondaryMenu;

  public AppMenus(JMenuBar menuBar) 
  {
    primaryMenu = new JMenu(labels[1]);
    scondaryMenu = new JMenu(labels[2]);

    try 
    {
      menuBar.add(primaryMenu);
      segyItem = addMenuItem(primaryMenu, labels[0]);
    } 
    catch (Exception e) 
    {
      ExceptionMonitor.add(e);
    }
  }
  
  /**
   * Returns the new item already added to the menu and wired to this listener, or null if anything
   * fails, so an event source compared against a null field never matches.
   */
  protected JMenuItem addMenuItem(JMenu menu, String title)
  {
    try 
    {
      JMenuItem item = new JMenuItem(title);
      menu.add(item);
      item.addActionListener(this);
      return item;
    } 
    catch (Exception e) 
    {
      ExceptionMonitor.add(e);
      return null;
    }
  }
           
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Passes the class name and the value 256 to the shared application singleton, which does
      // the starting.
      if (e.getSource() == segyItem)
        SharedApplicationData.singleton().
          startAnotherApplication
            (SegyApplication.class.getName(), 256);
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
    }
  }

  

  private static final String[] labels;

  // decoded once at class load; each chunk after the first is prefixed by its length
  static
  {
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '(';
    int pos = -1;
    while (packedLength > 0)
    {
      pos++;
      // Each chunk is cut from the packed text, and every character is XORed with 6 combined with
      // a key that cycles every seven positions. Because this runs at class load, labels is filled
      // before any constructor reads it.
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        int key;
        switch (i % 7)
        {
          case 0:
            key = 87;
            break;
          case 1:
            key = 46;
            break;
          case 2:
            key = 115;
            break;
          case 3:
            key = 36;
            break;
          case 4:
            key = 122;
            break;
          case 5:
            key = 98;
            break;
          default:
            key = 79;
            break;
        }
        chars[i] = (char) (chars[i] ^ (6 ^ key));
      }
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(pos);
        continue;
      }
      break;
    }
    labels = decoded;
  }

}
