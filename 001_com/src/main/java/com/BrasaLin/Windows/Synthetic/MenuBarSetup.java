/*
 * Installs one menu in a Swing menu bar with a single item that constructs a SyntheticParamsDialog
 * when chosen. The class is its own ActionListener: addMenuItem registers this on each item, and
 * actionPerformed matches the event source against openItem. Labels come from the static texts
 * array, which the static initializer fills through decode before any instance exists. Failures at
 * each step go to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MenuBarSetup
                    implements
                        ActionListener
{
    protected JMenu menu;

    protected JMenuItem openItem;

    protected JMenu otherMenu;

    public MenuBarSetup(JMenuBar menuBar)
    {
        menu = new JMenu(texts[1]);             // create menu
        otherMenu = new JMenu(texts[3]);
        try
        {
            menuBar.add(menu);                      // add menu

            // openItem is kept because actionPerformed identifies the click by comparing the event
            // source with it by reference.
            openItem = addMenuItem(menu, texts[0]);
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    protected JMenuItem addMenuItem(JMenu menu, String name)
    {
        try
        {
            JMenuItem menuItem = new JMenuItem(name);
            menu.add(menuItem);
            // Registering this routes clicks to actionPerformed; on failure null is returned, so
            // openItem stays null and no click matches.
            menuItem.addActionListener(this);

            return menuItem;
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
            return null;
        }
    }

    protected void throwError() throws Exception
    {
        try
        {
            throw new Exception(texts[2]);
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if(event.getSource() == openItem)
                new SyntheticParamsDialog();
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    private static final String[] texts;

    static
    {
        String[] decoded = new String[4];

        int count = decode("", '\u0015', 119, decoded, 0);
        // The second call starts at the count returned by the first, so both parts fill one array
        // in order.
        decode("", '\u0010', 127, decoded, count);

        texts = decoded;
    }

    // splits the data into length-prefixed parts and unmasks each part
    private static int decode(String data, char firstLength, int base, String[] target, int count)
    {
        int length = firstLength;
        int position = 0;

        if(data.length() == 0) return count;
        while(true)
        {
            char[] chars = data.substring(position, position + length).toCharArray();

            for(int index = 0; index < chars.length; index ++)
                chars[index] = (char) (chars[index] ^ (base ^ mask(index % 7)));

            target[count ++] = new String(chars).intern();

            position += length;
            if(position >= data.length())
                return count;

            // After the first part, one char gives the next part's length; e.g. a 3-char part at
            // positions 0–2 puts the next length at 3 and that part starts at 4.
            length = data.charAt(position);
            position ++;
        }
    }

    private static int mask(int index)
    {
        switch(index)
        {
            case 0:
                return 117;
            case 1:
                return 74;
            case 2:
                return 17;
            case 3:
                return 20;
            case 4:
                return 42;
            case 5:
                return 79;
            default:
                return 98;
        }
    }
}
