/*
 * Builds a Swing menu of delay-time actions and routes every click on it through one listener. The
 * constructor adds the menu to the given menu bar and creates each item through helpers that
 * register this object as its action listener. actionPerformed then compares the event source with
 * the stored item fields, opens the matching dialog, component or calculation, and returns. Menu
 * and component texts come from a string table that a static block fills once from encoded blobs
 * before any instance exists.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.RefractionStaticsDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class DelayTimeMenu implements ActionListener
{
	protected JMenu mainMenu;
	protected JMenuItem delayModeItem;
	protected JMenuItem delayValueItem;
	protected JMenuItem picksItem;
	protected JMenuItem tracesItem;
	protected JMenu subMenu;
	protected JMenuItem subMenuItem;
	protected	JMenuItem delayTimePanelItem;
	protected	JMenuItem runItem;
	protected	JMenuItem correctorItem;
	protected	JMenuItem componentEditorItem;
	protected	JMenuItem componentSettingsItem;
	protected	JMenuItem componentLogItem;
	protected	JMenuItem delayTimePanel3Item;
	protected JCheckBoxMenuItem flagItem;
	protected SettingsMenu settingsMenu;
	protected JMenuItem staticsItem;
	protected DelayTimeToolsMenu toolsMenu;
	protected DelayTimeDialog3 runner;
	/**
	 * Filled once by the static block below and read only at fixed indices by the constructor and
	 * actionPerformed; with 29 slots, the valid indices are 0 to 28.
	 */
	private static final String[] STRINGS;
	
	// The menu texts are stored encoded in two blobs; each blob is a sequence of
	// length-prefixed parts that are XOR-decoded with a per-blob key.
	static
	{
		String[] table=new String[29];
		int count=0;
		String blob="";
		int blobLength=blob.length();
		char partLength='\u001f';
		// Starts at -1 because each loop turn first increments pos: for the first part this lands
		// on 0, and for every later part it steps past the length char that precedes it.
		int pos=-1;
		int key=32;
		boolean secondBlob=false;
		
		while(blobLength>0)
		{
			pos++;
			String part=blob.substring(pos,pos+partLength);
			table[count++]=decode(part,key);
			pos+=partLength;
			
			// While pos is still inside the blob, the char at pos gives the length of the next
			// part; once the blob is used up, the code switches to the second blob with its own
			// key and first length, or stops if it has already done so.
			if(pos<blobLength)
			{
				partLength=blob.charAt(pos);
				continue;
			}
			
			if(secondBlob)
				break;
			
			blob="";
			blobLength=blob.length();
			partLength='\t';
			pos=-1;
			key=91;
			secondBlob=true;
		}
		
		STRINGS=table;
	}
	
	/**
	 * Returns the part with every char XORed by key XOR a mask, where the mask cycles through
	 * seven fixed values by position, so chars 0, 7, 14 and so on share the same mask.
	 */
	private static String decode(String part,int key)
	{
		char[] chars=part.toCharArray();
		
		for(int index=0;index<chars.length;index++)
		{
			int mask;
			
			switch(index%7)
			{
				case 0:
					mask=79;
					break;
				case 1:
					mask=93;
					break;
				case 2:
					mask=60;
					break;
				case 3:
					mask=86;
					break;
				case 4:
					mask=117;
					break;
				case 5:
					mask=108;
					break;
				default:
					mask=71;
					break;
			}
			
			// With key 32 and index 9, 9%7 is 2, so the mask is 60 and the char is XORed with
			// 32^60, which is 28.
			chars[index]=(char)(chars[index]^(key^mask));
		}
		
		// Interning lets equal decoded texts share one String instance.
		return new String(chars).intern();
	}
	
	/**
	 * The order of the add and addSeparator calls sets the visible layout of the menu; the item
	 * fields that are set here are what actionPerformed matches on.
	 */
	public DelayTimeMenu(JMenuBar menuBar)
	{
		mainMenu=new JMenu(STRINGS[27]);
		subMenu=new JMenu(STRINGS[17]);
		runner=null;
		
		try
		{
			menuBar.add(mainMenu);
			
			picksItem=createMenuItem(mainMenu,STRINGS[3]);
			tracesItem=createMenuItem(mainMenu,STRINGS[4]);
			
			mainMenu.addSeparator();
			runItem=createMenuItem(mainMenu,STRINGS[28]);
			
			mainMenu.addSeparator();
			delayModeItem=createMenuItem(mainMenu,STRINGS[0]);
			delayValueItem=createMenuItem(mainMenu,STRINGS[20]);
			
			mainMenu.addSeparator();
			mainMenu.add(subMenu);
			subMenuItem=createMenuItem(subMenu,STRINGS[7]);
			
			mainMenu.addSeparator();
			correctorItem=createMenuItem(mainMenu,STRINGS[5]);
			staticsItem=createMenuItem(mainMenu,"Apply final statics...");
			delayTimePanelItem=createMenuItem(mainMenu,STRINGS[11]);
			
			mainMenu.addSeparator();
			flagItem=createCheckBoxItem(mainMenu,STRINGS[2]);
			settingsMenu=new SettingsMenu(mainMenu);
			toolsMenu=new DelayTimeToolsMenu(mainMenu);
			
			mainMenu.addSeparator();
			componentEditorItem=createMenuItem(mainMenu,STRINGS[16]);
			delayTimePanel3Item=createMenuItem(mainMenu,STRINGS[13]);
			componentSettingsItem=createMenuItem(mainMenu,STRINGS[14]);
			componentLogItem=createMenuItem(mainMenu,STRINGS[22]);
		}
		
		catch(Exception E)
		{
			// An exception here is reported and the remaining items are not built, so their fields
			// stay null and can never equal an event source.
			ExceptionMonitor.add(E);
		}
	}
	
	protected JCheckBoxMenuItem createCheckBoxItem(JMenu menu,String label)
	{
		try
		{
			JCheckBoxMenuItem item=new JCheckBoxMenuItem(label);
			menu.add(item);
			item.addActionListener(this);
			return item;
		}
		
		catch(Exception E)
		{
			ExceptionMonitor.add(E);
		}
		
		return null;
	}
	
	/**
	 * Reports any exception and returns null instead of throwing, so the constructor keeps
	 * building the menu after a failed item.
	 */
	protected JMenuItem createMenuItem(JMenu menu,String label)
	{
		try
		{
			JMenuItem item=new JMenuItem(label);
			menu.add(item);
			item.addActionListener(this);
			return item;
		}
		
		catch(Exception E)
		{
			ExceptionMonitor.add(E);
		}
		
		return null;
	}
	
	/**
	 * Tests the event source against each item field in turn, and the first match handles the
	 * event and returns; a source that matches none does nothing.
	 */
	public void actionPerformed(ActionEvent event)
	{
		RefractionSession sessions[]=ApplicationRegistry.getSessions();
		
		try
		{
			String className;
			IComponentManager componentManager=SharedApplicationData.singleton().getComponentManager();
		
			if(event.getSource()==runItem)
			{
				// The run dialog is created on first use and kept, so later clicks show the same
				// instance.
				if(runner==null)
					runner=new DelayTimeDialog3(false);
			
				runner.showDialog();
				return;
			}
			
			if(event.getSource()==staticsItem)
			{
				new RefractionStaticsDialog();
				return;
			}
			
			if(event.getSource()==delayTimePanel3Item)
			{
				className=DelayTimePanel3.class.getName();
				componentManager.showComponent(className,STRINGS[9],STRINGS[15],true);
				return;
			}
			
			if(event.getSource()==delayValueItem)
			{
				DelayValueDialog d=new DelayValueDialog();
				d.showDialog();	
				return;
			}
		
			if(event.getSource()==delayModeItem)
			{
				DelayModeDialog d=new DelayModeDialog();
				d.showDialog();	
				return;
			}
			
			if(event.getSource()==flagItem)
			{
				// Flips the shared static flag and copies the new value into the checkbox so the
				// tick always follows the flag.
				SharedApplicationData.flagState=!SharedApplicationData.flagState;
				flagItem.setState(SharedApplicationData.flagState);
				
				// When the flag turns on, the label becomes STRINGS[18] only if sessions is
				// non-null; otherwise control falls through and the label is set to STRINGS[23].
				if(SharedApplicationData.flagState)
				{
					flagItem.setText(STRINGS[18]);
					
					if(sessions!=null)
						return;
				}
				
				flagItem.setText(STRINGS[23]);
				return;
			}
		
			if(event.getSource()==delayTimePanelItem)
			{
				className=DelayTimePanel.class.getName();
				componentManager.showComponent(className,STRINGS[6],STRINGS[10],true);
				return;
			}
	
			if(event.getSource()==subMenuItem)
			{
				DelayTimeCalculator calculator=DelayTimeCalculator.getInstance();
				calculator.calculate(2,1);
				return;
			}
			
			if(event.getSource()==correctorItem)
			{
				className=DelayTimeCorrector.class.getName();
				componentManager.showComponent(className,STRINGS[25],STRINGS[21],true);
				return;
			}
			
			if(event.getSource()==tracesItem)
			{
				// The picks and traces items open the same dialog class and differ only in the
				// kind they pass.
				new DelayTimeDialog2(DelayTimeType.DelayTimeKind.Traces,false);
				return;
			}
		
			if(event.getSource()==picksItem)
			{
				new DelayTimeDialog2(DelayTimeType.DelayTimeKind.Picks,false);
				return;
			}
			
			if(event.getSource()==componentSettingsItem)
			{
				className=ComponentSettings.class.getName();
				componentManager.showComponent(className,STRINGS[24],STRINGS[1],true);
				return;
			}
			
			if(event.getSource()==componentEditorItem)
			{
				className=ComponentEditor.class.getName();
				componentManager.showComponent(className,STRINGS[19],STRINGS[8],true);
				return;
			}	
			
			if(event.getSource()==componentLogItem)
			{
				className=ComponentLog.class.getName();
				componentManager.showComponent(className,STRINGS[26],STRINGS[12],true);
				return;
			}
		}
		
		catch(Exception E)
		{
			ExceptionMonitor.add(E);
		}
	}
}
