/*
 * Builds a closable help window as a tabbed pane whose tab labels and window texts come from the
 * string table t, which the static block fills once. The constructor adds five tabs in order:
 * exception monitor, system properties, environment, a scrolling list backed by the shared change
 * log's model, and a delay-time panel.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Flatirons;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimePanel2;
import com.BrasaLin.Windows.Shared.EnvironmentTable;
import com.BrasaLin.Windows.Shared.SystemPropertiesTable;
import com.BrasaLin.Windows.Shared.ExceptionMonitorPanel;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class HelpTabbedPane extends JTabbedPane implements ApplicationFrame 
{
    private static final String[] t;

	/**
	 * Runs once at class load; each char of a chunk is XORed with key ^ mask, and the mask cycles
	 * every seven chars, so index 8 uses mask 4 and, with key 26, is XORed by 30.
	 */
	static
	{
		String[] strings = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0016';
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
						mask = 93;
						break;
					case 1:
						mask = 4;
						break;
					case 2:
						mask = 62;
						break;
					case 3:
						mask = 37;
						break;
					case 4:
						mask = 83;
						break;
					case 5:
						mask = 10;
						break;
					default:
						mask = 115;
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
			
			// After the first packed text is used up, a second pass starts with its own key and
			// first chunk length, and lastPart ends the loop after that pass.
			packed = "";
			packedLength = packed.length();
			chunkLength = '\n';
			position = -1;
			key = 49;
			lastPart = true;
		}
		
		t = strings;
	}

 /**METHODS*/
	
	@Override
	public String getTitle() {
		return t[4];
	}
	
	@Override
	public String getDescription() {
		return t[2];
	}

	@Override
	public String getSubtitle() {
		return t[5];
	}
	
	@Override
	public boolean isClosable() {
		return true;
	}
	
	/**CONSTRUCTOR*/
	public HelpTabbedPane()
	{
		// A single try covers every tab, so an exception while building one tab skips all later
		// tabs and is only printed.
		try 
		{
			//Tab 1
			addTab(t[0], new ExceptionMonitorPanel());
			
			//Tab 2
			addTab(t[1], new SystemPropertiesTable());
			
			//Tab 3
			addTab(t[7], new EnvironmentTable());
			
			//Tab 4
			ChangeLog_Flatirons log = ChangeLog_Flatirons.singleton();
			DefaultListModel<String> lm = log.getListModel();
			
			//Create list, set model, add to scroll pane, add scroll pane to tabbed pane
			JList<String> list = new JList<>();
			// The list shares the change log's model, so entries added to that model appear in the
			// tab.
			list.setModel(lm);
			
			JScrollPane scroll = new JScrollPane();
			scroll.getViewport().setView(list);
			
			addTab(t[6], scroll);
			
			//Tab 5
			addTab(t[3], new DelayTimePanel2());
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
}
