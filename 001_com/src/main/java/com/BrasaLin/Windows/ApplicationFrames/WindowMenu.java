package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class WindowMenu implements ActionListener 
{
    private static final String[] t;
    
	protected JMenu menu; //window menu
	
	//layout switching
	protected JMenuItem 
	singleLayoutItem, //switch to single layout 
	multiLayoutItem; //switch to multi layout
	
	//window closing
	protected JMenuItem 
	closeAllItem, //close all windows
	closeSelectedItem, //close selected window
	showComponentItem, //show HelpTabbedPane component
	closeLeftItem, //close window to left of selected
	closeAllLeftItem, //close all windows to left of selected
	closeRightItem, //close window to right of selected
	closeAllRightItem; //close all windows to right of selected
	
	protected JMenuItem zoomNormalItem, zoomOutItem, zoomInItem;
	
	//all layouts
	protected JCheckBoxMenuItem persistLayoutItem; //persist selected window layout upon application start
	
	static
	{
		String[] strings = new String[27];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0006';
		int position = -1;
		int key = 26;
		boolean lastPart = false;
		
		//decode the packed labels; each chunk after the first is preceded by its length
		while (packedLength > 0)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 28;
						break;
					case 1:
						mask = 105;
						break;
					case 2:
						mask = 96;
						break;
					case 3:
						mask = 54;
						break;
					case 4:
						mask = 21;
						break;
					case 5:
						mask = 30;
						break;
					default:
						mask = 87;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			
			strings[count++] = new String(chars).intern();
			
			if ((position += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			
			if (lastPart)
			{
				break;
			}
			
			packed = "";
			packedLength = packed.length();
			chunkLength = '\b';
			position = -1;
			key = 100;
			lastPart = true;
		}
		
		t = strings;
	}
	
	/**CONSTRUCTOR*/
	public WindowMenu(JMenuBar menuBar)
	{
		int[] flags = LayoutFlags.getFlags();
		menu = new JMenu(t[16]);
		persistLayoutItem = new JCheckBoxMenuItem(t[24]);
		
		try
		{
			int layout = SharedApplicationData.singleton().windowLayout();
	
			menuBar.add(menu);
			
			if (layout == SharedApplicationData.layoutSingle)
			{
				closeSelectedItem = createMenuItem(menu,
							t[9]);
                
				closeAllItem = createMenuItem(menu,
						t[6]);
				
				menu.addSeparator();
			}
			
			if (layout == SharedApplicationData.layoutDouble)
			{
				closeLeftItem = createMenuItem(menu,
						t[5]);
                
				closeRightItem = createMenuItem(menu,
						t[21]);
				
				closeAllLeftItem = createMenuItem(menu,
						t[14]);
                
				closeAllRightItem = createMenuItem(menu,
						t[15]);
			}
			
			showComponentItem = createMenuItem(menu,
					t[7]);
			
			menu.addSeparator();
			
			if (layout == SharedApplicationData.layoutSingle)
			{
				multiLayoutItem = createMenuItem(menu,
						t[20]);
			}
			
			if (layout == SharedApplicationData.layoutNone)
			{
				singleLayoutItem = createMenuItem(menu,
						t[22]);
				
				multiLayoutItem = createMenuItem(menu,
							t[26]);
			}
			
			if (layout == SharedApplicationData.layoutDouble)
			{
				singleLayoutItem = createMenuItem(menu,
						t[10]);
			}
			
			try 
			{
				Preferences p = Preferences
						.userRoot();
				
				//get persist setting - true if it does not exist
				boolean persistLayout = p.getBoolean(
						t[12], true);
                
				menu.addSeparator();
				
				//persist layout item
				persistLayoutItem.addActionListener(this);
				menu.add(persistLayoutItem);
				
				persistLayoutItem.setState(persistLayout);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			
			menu.addSeparator();
			zoomNormalItem = createMenuItem(menu, t[2]);
			zoomOutItem = createMenuItem(menu, t[1]);
			zoomInItem = createMenuItem(menu, t[4]);
			
			if (SharedApplicationData.singleton().lastLaunchId == 0)
			{
				zoomNormalItem.setText(t[23]);
			}
			
			if (SharedApplicationData.singleton().lastLaunchId == -1)
			{
				zoomOutItem.setText(t[11]);
			}
			
			if (SharedApplicationData.singleton().lastLaunchId == -2)
			{
				zoomInItem.setText(t[13]);
			}
            
			zoomNormalItem.setSelected(SharedApplicationData.singleton().lastLaunchId == 0);
			zoomOutItem.setSelected(SharedApplicationData.singleton().lastLaunchId == -1);
			zoomInItem.setSelected(SharedApplicationData.singleton().lastLaunchId == -2);
		}
		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**CONVENIENCE METHOD*/
	protected JMenuItem createMenuItem(JMenu menu, String text)
	{
		try 
		{
			JMenuItem menuItem = new JMenuItem(text);
			
			menu.add(menuItem);
			
			menuItem.addActionListener(this);
			
			return menuItem;
		} 
		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}
		
		return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try 
		{
			if (e.getSource() == persistLayoutItem)
			{
				Preferences p = Preferences.userRoot();
				boolean persistLayout = p.getBoolean(
						t[19], true);
				
				//toggle persistance setting
				p.putBoolean(t[12], !persistLayout);
				
				p.sync();

				persistLayoutItem.setState(!persistLayout);
				
				return;
			}
			
			IComponentManager mgr = SharedApplicationData.singleton().getComponentManager();
			
			Preferences pref = Preferences.userRoot();
			
			if (e.getSource() == singleLayoutItem) 
            {
                pref.putInt(t[17],
                        SharedApplicationData.layoutSingle);
            }
			
			if (e.getSource() == multiLayoutItem) 
            {
                pref.putInt(t[3],
                        SharedApplicationData.layoutDouble);
            }
			
			if (e.getSource() == zoomNormalItem)
			{
				pref.putInt(t[25], 0);
			}
			
			if (e.getSource() == zoomOutItem)
			{
				pref.putInt(t[18], -1);
			}
			
			if (e.getSource() == zoomInItem)
			{
				pref.putInt(t[18], -2);
			}
			
			pref.sync();
			pref.flush();
			
            if (e.getSource() == closeSelectedItem) 
            {
                mgr.closeSelectedComponent();
                return;
            }
			
            if (e.getSource() == closeAllItem) 
            {
                mgr.closeAllComponents();
                return;
            }
			
			if (e.getSource() == closeLeftItem) 
            {
                mgr.closeLeftSelectedComponent();
            }
			
			if (e.getSource() == closeRightItem) 
            {
				mgr.closeRightSelectedComponent();
            }
			
			if (e.getSource() == closeAllLeftItem) 
            {
				mgr.closeAllLeftComponents();
            }
			
			if (e.getSource() == closeAllRightItem) 
            {
				mgr.closeAllRightComponents();
            }
			
			if (e.getSource() == showComponentItem) 
            {
				mgr.showComponent(HelpTabbedPane.class
                        .getName(), t[8], t[0], false);
				
				return;
            }
		} catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}
	}
}
