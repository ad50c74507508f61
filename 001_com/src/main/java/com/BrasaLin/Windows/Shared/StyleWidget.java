/*
 * Builds a titled two-column grid of style controls: enabled and show checkboxes, a color button,
 * a symbol chooser and an integer field. Each user action on these controls, including a confirmed
 * color pick, is broadcast through one GenericObjectListener with this widget as the source, so
 * callers register on getChangeListener and then read the current state back through the getters.
 * The chosen color is kept only as the button's background.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StyleWidget extends GridLayoutWidget implements java.awt.event.ActionListener,java.awt.event.ItemListener
{
	protected JCheckBox
	enabledCheck,
	showCheck;
	protected JButton colorButton;
	protected JTextField valueField=new JTextField("");
	protected com.BrasaLin.Windows.Java2D.PaintSource symbolChooser=new com.BrasaLin.Windows.Java2D.PaintSource();
	public StyleWidget(String title)
	{
		super(0,title+strings[1]);
		// These two are created outside the try, so isShowChecked and getColor have a component to
		// read even if the layout below throws.
		showCheck=new JCheckBox(strings[6]);
		colorButton=new JButton(strings[5]);
		try{
		// Each row puts a label in column 0 and its control in column 1; r++ on the control
		// advances to the next row, giving rows 0 to 3.
		int r=0,labelOrientation=1,fieldOrientation=10;
		enabledCheck=new JCheckBox(strings[0]);
		addComponent(enabledCheck,r,0,1.0,labelOrientation);
		addComponent(showCheck,r++,1,1.0,fieldOrientation);
		addComponent(new JLabel(strings[4]),r,0,1.0,labelOrientation);
		addComponent(colorButton,r++,1,1.0,fieldOrientation);
		addComponent(new JLabel(strings[3]),r,0,1.0,labelOrientation);
		addComponent(symbolChooser,r++,1,1.0,fieldOrientation);
		addComponent(new JLabel(strings[2]),r,0,1.0,labelOrientation);
		addComponent(valueField,r++,1,1.0,fieldOrientation);
		colorButton.addActionListener(this);
		enabledCheck.addActionListener(this); 
		showCheck.addActionListener(this);
		valueField.addActionListener(this);
		symbolChooser.addItemListener(this);
		// Listeners are already attached, but setSelected fires no ActionEvent, so these defaults
		// broadcast nothing.
		enabledCheck.setSelected(true);
		showCheck.setSelected(true);
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{try{
		changeListener.broadcast(this,null);
	}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	public void setColor(Color color)
	{
		colorButton.setBackground(color);
	}
	public Color getColor()
	{
		return colorButton.getBackground();
	}
	public int getIntegerValue(int low,int high)
	{
		return Tools_Widget.extractInteger(valueField,7,low,high);
	}
	public void setIntegerValue(int value)
	{
		valueField.setText(Integer.toString(value));
	}
	public boolean isShowChecked()
	{
		return showCheck.isSelected();
	}
	public void setEnabledCheck(boolean checked)
	{
		enabledCheck.setSelected(checked);
	}
	public boolean isEnabledCheck()
	{
		return enabledCheck.isSelected();
	}
	public void setSymbol(Java2D_PointSymbol selectedSymbol)
	{try{
		symbolChooser.setSelectedSymbol(selectedSymbol);
	}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	public Java2D_PointSymbol getSymbol()
	{try{
		return symbolChooser.getSelectedSymbol();
	}catch(Exception ex){ExceptionMonitor.add(ex);}
		// Returned only when the chooser throws.
		return Java2D_PointSymbol.X;
	}
	@Override
	public void actionPerformed(ActionEvent ae)
	{try{
		if(ae.getSource()==colorButton)
		{
			// showDialog returns null on cancel; returning here skips the broadcast, so a
			// cancelled pick changes nothing.
			Color c=JColorChooser.showDialog(null,"",colorButton.getBackground());
			if(c==null) return;
			colorButton.setBackground(c);
		}
		// Reached for every action source: either checkbox, Enter in valueField, or an accepted
		// color.
		changeListener.broadcast(this,null);
	}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	protected GenericObjectListener changeListener=new GenericObjectListener();
	public GenericObjectListener getChangeListener()
	{
		return changeListener;
	}
	private final static String[] strings;
	// strings are stored XOR-encoded in two packed parts and decoded once at class load
	static
	{
		String[] decoded=new String[7];
		int count=0;
		String[] packedParts={"",""};
		char[] firstLengths={'\b','\u0012'};
		int[] keys={3,31};
		for(int part=0;part<packedParts.length;part++)
		{
			String packed=packedParts[part];
			int packedLength=packed.length();
			char segmentLength=firstLengths[part];
			// pos starts at -1 so pos++ lands on 0; after a segment, pos+=segmentLength points at
			// the next length char and the next pos++ steps past it, e.g. first length 8 reads
			// chars 0 to 7, length at 8, data from 9.
			int pos=-1;
			while(packedLength>0)
			{
				pos++;
				char[] chars=packed.substring(pos,pos+segmentLength).toCharArray();
				for(int n=0;n<chars.length;n++)
				{
					int mask;
					switch(n%7)
					{
						case 0: mask=112; break;
						case 1: mask=2; break;
						case 2: mask=85; break;
						case 3: mask=104; break;
						case 4: mask=5; break;
						case 5: mask=113; break;
						default: mask=7; break;
					}
					// The XOR value depends on the part and on n%7, e.g. part 0 with n=0 uses
					// 3^112=115.
					chars[n]=(char)(chars[n]^(keys[part]^mask));
				}
				// count runs across both parts, so the second part fills the slots after the
				// first.
				decoded[count++]=new String(chars).intern();
				if((pos+=segmentLength)<packedLength) segmentLength=packed.charAt(pos);
				else break;
			}
		}
		strings=decoded;
	}
}
