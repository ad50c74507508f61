package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DelayTimeColumnPanel extends LinearLayoutWidget implements ItemListener,WizardPage
{
	//Constructor
	public DelayTimeColumnPanel(DelayTimeModel state)
	{
		 //Call base class constructor
		 super(Direction.Vertical,3,null);
	
		 try
		 {
			 //Save parameters
			 this.state = state;
			
			 //Add gap
			 createGapLabel(10);
			
			 //Create choices
			 LinearLayoutWidget layout = 
				 createLinearLayoutWidget(Direction.Horizontal,3,null,0);
			 layout.addComponent(new JLabel(strings[3]),0);
			 layout.addComponent(choices,10);
			 choices.addItemListener(this);
		
			 //Create information label
			 createGapLabel(10);
			 addComponent(hintLabel,0);
		
			 //Populate display
			 onShow();
			
			 //Call item state changed when user makes a selection
			 choices.addItemListener(this);
		
			 //Add stretchable filler at the end of the layout
			 addStretch(10);
		
			 //Update hint text
			 updateHint();
		 }
		 
		 //Handle exceptions
		 catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//Get listener
	@Override
	public GenericObjectListener getObjectListener() { return null; }
	
	//Is complete
	@Override
	public boolean canAdvance() { return true; }
	
	//Finish step
	@Override
	public void reset() {}
	
	//Apply selection
	@Override
	public void onLeave()
	{
		try
		{
			//Save selected text
			state.selectedType = (String)choices.getSelectedItem();
			
			//Reset flags
			state.useFirstType = false;
			state.useSecondType = false;
			state.useThirdType = false;
			
			//Set flag depending on intended usage
			int index = choices.getSelectedIndex();
			if (index >= 1)
			{
				state.useFirstType = ((index-1) % 3 == 0);
				state.useSecondType = ((index-1) % 3 == 1);
				state.useThirdType = ((index-1) % 3 == 2);
				state.groupIndex = 1 + (index-1)/3;
			}
			else 
			{
				state.useFirstType = true;
				state.groupIndex = 0;
			}
		}
		
		//Handle exceptions
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//Populate choices
	@Override
	public void onShow()
	{
		try
		{
			//Prevent updating
			updating = true;
		
			//Destroy current choices
			choices.removeAllItems();
			
			//Add "no selection" item
			choices.addItem(strings[6]);
			choices.setSelectedIndex(0);
	
			//Determine if is velocity column
			boolean isVel = RefractionUtils.columnExists( Pecos.getColNameVel(0), true, true );
			
			//If is velocity column
			if (isVel)
			{
				//Add velocity options to choices
				for (int i=1; i<=state.shotCount; i++) 
				{
					choices.addItem(String.format(strings[5],i));
					choices.addItem(String.format(strings[9],i));
					choices.addItem(String.format(strings[1],i));
				}
				
				//Select correct options of velocity
				for (int i=1; i<=state.shotCount; i++) 
				{
					if (columnName.equalsIgnoreCase(Pecos.getColNameVel(i))) 
						choices.setSelectedIndex(1 + (i-1)*3); 
						
					if (columnName.equalsIgnoreCase(Pecos.getColNameElev(i))) 
						choices.setSelectedIndex(2 + (i-1)*3); 
						
					if (columnName.equalsIgnoreCase(Pecos.getColNameDT(i))) 
						choices.setSelectedIndex(3 + (i-1)*3); 
				}
			}
	
			//Allow updating
			updating = false;
			
			//Update hint
			updateHint();
		}
		
		//Handle exceptions
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	//Update hint
	protected void updateHint()
	{
		try
		{
			//Apply selection before updating hint
			onLeave();

			//Set default hint
			String hint = strings[4];
			
			//Check for second hint
			if (state.useSecondType) hint = strings[0];
			
			//Check for third hint
			if (state.useThirdType) hint = strings[2];
			
			//Check for first hint
			if (state.useFirstType)
			{
				//Determine hint
				if (state.groupIndex >= 1) hint = strings[7];
				else hint = strings[8];
			}
			
			//Display hint
			hintLabel.setText(hint);
		}
		
		//Handle exceptions
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//Item state changed
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			//Exit if updating
			if (updating) return;
			
			//Update hint
			updateHint();
		}
		
		//Handle exceptions
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//Column name changed
	public void setColumnName(String name)
	{
		try
		{
			//Save string
			columnName = name;
			
			//Check for null string
			if (columnName == null) columnName = "";
		}
		
		//Handle exceptions
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/** Delay time state */
	protected DelayTimeModel state;
	
	/** List of choices for user selection */
	protected JComboBox<String> choices = new JComboBox<String>();
	
	/** Set to true to prevent reentrancy */
	protected boolean updating = true;
	
	/** Hint label text */
	protected JLabel hintLabel = new JLabel();
	
	/** Column name of UI choice to set based on selected value */
	protected String columnName = "";
	
	/** Encrypted resource strings */
	private static final String[] strings;
	
	//Decode resource strings
	static
	{
		String[] result = new String[10];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = ']';
		int pos = -1;
		outer: while (true)
		{
			if (dataLength == 0) { strings = result; break outer; }
			int key = 118;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int length = chars.length;
				int charKey = key;
				int index = 0;
				while (true)
				{
					if (length <= index)
					{
						String decoded = new String(chars).intern();
						switch (stage)
						{
							case 0:
								result[count++] = decoded;
								if ((pos += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(pos);
									break;
								}
								strings = result;
								break outer;
							default:
								result[count++] = decoded;
								if ((pos += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = ""
										.length();
								chunkLength = '\u007f';
								pos = -1;
								break;
						}
						key = 64;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 11;
							break;
						case 1:
							mask = 119;
							break;
						case 2:
							mask = 41;
							break;
						case 3:
							mask = 1;
							break;
						case 4:
							mask = 125;
							break;
						case 5:
							mask = 113;
							break;
						default:
							mask = 103;
							break;
					}
					chars[index] = (char) (chars[index] ^ (charKey ^ mask));
					index++;
				}
			}
		}
	}
}
