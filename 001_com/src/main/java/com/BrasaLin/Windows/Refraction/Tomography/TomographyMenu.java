/*
 * Builds a top-level menu on the given menu bar and opens tool windows when its items are clicked.
 * The constructor adds the menu and three items and registers this object as each item's listener.
 * actionPerformed then matches the clicked item by reference and asks the shared component manager
 * to show the matching window class. Menu and window texts come from LABELS, which is filled once
 * when the class loads.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomographyMenu implements ActionListener
{
    protected JMenu menu;
    protected JMenuItem exportItem;
    protected JMenuItem configItem;
    protected JMenuItem refreshItem;
    protected JMenuItem traceItem;
    protected JMenuItem processItem;
    /**
     * Slots are read by fixed position in the constructor and in actionPerformed, so reordering or
     * resizing the array changes which text appears where.
     */
    private static final String[] LABELS;

    // Labels are kept encoded and unpacked once when the class loads.
    static {
        String[] labels = new String[10];
        int count = unpackLabels(labels, 0, "", 21, 103);
        unpackLabels(labels, count, "", 21, 10);
        LABELS = labels;
    }

    /**
     * Writes decoded labels into consecutive slots starting at count and returns the next free
     * slot. The first chunk is firstLength chars long, and each later chunk's length is the char
     * value just after the previous chunk. For example, with firstLength 3 and a char of value 2
     * at position 3, the second label is taken from positions 4 and 5. Empty input returns count
     * unchanged.
     */
    private static int unpackLabels(String[] labels, int count, String packed, int firstLength, int key)
    {
        int length = packed.length();
        int position = 0;
        int chunkLength = firstLength;
        if (length == 0) return count;
        while (true) {
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // The mask index restarts at zero for every chunk, so identical text in two chunks
                // decodes the same way.
                chars[index] = (char) (chars[index] ^ (key ^ labelMask(index)));
            }
            labels[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                return count;
            }
            chunkLength = packed.charAt(position);
            position++;
        }
    }

    /**
     * The mask cycles with period seven, so index 7 gets the same value as index 0.
     */
    private static int labelMask(int index)
    {
        switch (index % 7) {
            case 0:
                return 120;
            case 1:
                return 102;
            case 2:
                return 49;
            case 3:
                return 110;
            case 4:
                return 116;
            case 5:
                return 121;
            default:
                return 8;
        }
    }

    public TomographyMenu(JMenuBar menuBar)
    {
        String[] strings = LABELS;

        menu = new JMenu(strings[7]);

        // The menu goes onto the bar before its items. Any exception is passed to ExceptionMonitor
        // and stops the remaining steps, leaving later item fields null.
        try {
            menuBar.add(menu);
            configItem = createItem(menu, strings[0]);
            processItem = createItem(menu, strings[4]);
            menu.addSeparator();
            traceItem = createItem(menu, strings[1]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected JMenuItem createItem(JMenu menu, String name)
    {
        try {
            JMenuItem item = new JMenuItem(name);
            menu.add(item);
            // This routes every click on the item to actionPerformed, which tells items apart only
            // by reference.
            item.addActionListener(this);
            return item;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // Returning null lets the constructor continue. A null field never equals an event
            // source, so that item's branch is never taken.
            return null;
        }
    }

    @Override
//=====================================================================================================================
    public void actionPerformed(ActionEvent e) {
        try {
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

            // Each branch passes a window class name, two label texts and true to the shared
            // component manager. A source that matches no field does nothing.
            if (e.getSource() == traceItem) {
                String[] strings = LABELS;
                componentManager.showComponent(ModelGrid.class.getName(), strings[2], strings[5], true);
            } else if (e.getSource() == configItem) {
                String[] strings = LABELS;
                componentManager.showComponent(ModelListener.class.getName(), strings[3], strings[6], true);
            } else if (e.getSource() == processItem) {
                String[] strings = LABELS;
                componentManager.showComponent(TraceDelayUpdater.class.getName(), strings[9], strings[8], true);
            }
        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }
}
