/*
 * A button that, on a mouse press, pops up a menu of names fetched from SharedApplicationData for
 * its tableName and reports the chosen name to a listener. Control runs from mousePressed to
 * showTableMenu, which builds one TableMenuItem per name with this button as its action listener;
 * a menu choice then reaches actionPerformed, which forwards the item's tableName to the listener.
 * The listener is held only weakly, so the button never keeps it alive. An empty list shows an
 * error dialog instead of a menu.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Tools.UiFonts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class TableListButton extends JButton implements ActionListener, MouseListener
{
    /**
     * Decoded once when the class loads, with key 70, and reused for every empty-list dialog.
     */
    private static final String emptyMessage = decode("", 70);
    protected String tableName;
    /**
     * If the listener has been garbage collected, menu choices are dropped without notice.
     */
    protected WeakReference<TableSelectionListener> listenerRef;
    
    public TableListButton(final String tableName, final String selectionMessage, final TableSelectionListener listener)
    {
        try
        {
            this.tableName = tableName;
            this.setText(selectionMessage);
            // The menu opens on mouse press; the button is not registered as its own
            // ActionListener, so plain button clicks do not reach actionPerformed.
            this.addMouseListener(this);
            this.listenerRef = new WeakReference<TableSelectionListener>(listener);
        }
        catch (final Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent action)
    {
        try
        {
            // Only events from menu items are handled; any other source is ignored.
            if (action.getSource() instanceof TableListButton.TableMenuItem)
            {
                final TableListButton.TableMenuItem tmi = (TableListButton.TableMenuItem)action.getSource();
                final TableSelectionListener listener = this.listenerRef.get();
                
                if (listener != null)
                {
                    listener.onTableSelected(this, tmi.tableName);
                }
            }
        }
        catch (final Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Reacts to a press of any mouse button, since the event's button is not checked.
     */
    @Override
    public void mousePressed(MouseEvent arg0)
    {
        try
        {
            showTableMenu(arg0);
        }
        catch (final Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }
    

    protected void showTableMenu(MouseEvent event)
    {
        // Reads the static flag of DatabaseTabs, not a flag of this class.
        final boolean dryRun = DatabaseTabs.isNotInitialized();

        try
        {
            final JPopupMenu tablesMenu = new JPopupMenu();
            // The list is looked up by this button's tableName, given at construction.
            final ArrayList<String> tableNames = SharedApplicationData.singleton().getListSQL(this.tableName);
                
            if (tableNames.size() < 1)
            {
                // A null parent lets Swing place the dialog without an owner window; the title is
                // empty.
                JOptionPane.showMessageDialog(null, TableListButton.emptyMessage, "", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            for (final String tableName : tableNames)
            {
                final TableListButton.TableMenuItem tableItem = new TableListButton.TableMenuItem(tableName);
                
                // Every item shares this button as listener, and the item itself carries which
                // name was chosen.
                tableItem.addActionListener(this);
                tablesMenu.add(tableItem);
                
                if (!dryRun)
                {
                    return;
                }
                
                if (dryRun)
                {
                    continue;
                }
            }
            
            // Coordinates come from the press event, so the popup appears where the pointer was,
            // relative to the pressed component.
            tablesMenu.show(event.getComponent(), event.getX(), event.getY());
            tablesMenu.setVisible(true);
        }
        catch (final Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }
    
    /**
     * Same per-position XOR scheme as elsewhere but with its own masks; at position 0 with key 70
     * each char is XORed with 70 ^ 111 = 41.
     */
    private static String decode(final String text, final int key)
    {
        final char[] chars = text.toCharArray();
        
        for (int index = 0; index < chars.length; index++)
        {
            final int mask;
            
            switch (index % 7)
            {
                case 0:
                    mask = 111;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 55;
                    break;
                case 4:
                    mask = 113;
                    break;
                case 5:
                    mask = 68;
                    break;
                default:
                    mask = 69;
                    break;
            }
            
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        
        return new String(chars).intern();
    }
    

    /**
     * An inner class keeps the raw name in tableName so actionPerformed does not depend on the
     * displayed text or its font.
     */
    protected class TableMenuItem extends JMenuItem
    {
        public String tableName;
        
        public TableMenuItem(final String tableName)
        {
            try
            {
                this.tableName = tableName;
                this.setText(tableName);
                this.setFont(UiFonts.menuFont);
            }
            catch (final Exception exception)
            {
                ExceptionMonitor.add(exception);
            }
        }
    }
    
    /**
     * Callback receiving both the originating button and the selected name, so one listener can
     * serve several buttons.
     */
    public interface TableSelectionListener
    {
        public abstract void onTableSelected(final TableListButton button, final String tableName);
    }
}
