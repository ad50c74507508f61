package com.BrasaLin.Windows.Shared;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * <b>ColorCellRenderer</b> renders a Java2D Color held in a table cell as the cell background.
 * When bordered, selected and unselected cells get a matte border in the table's selection or
 * background color. The color's red, green and blue values are shown in the cell tooltip.
 */
public class ColorCellRenderer extends javax.swing.JLabel implements TableCellRenderer 
{
	public ColorCellRenderer(boolean bordered)
	{
		this.bordered=bordered;
		this.setOpaque(true);
	}
	boolean bordered=true;
	/**
	 * A matte border for unselected cells
	 */
	javax.swing.border.Border unselectedBorder=null;
	/**
	 * A matte border for selected cells
	 */
	javax.swing.border.Border selectedBorder=null;
	/**
	 * Get the cell renderer component for the given color
	 */
	@Override
	public java.awt.Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int r,int col)
	{try{
		if(value==null) return this;
		if(value instanceof java.awt.Color==false) return this;
		java.awt.Color c=(java.awt.Color)value;
		setBackground(c);
		if(bordered)
		{
			if(isSelected) 
			{if(selectedBorder==null) selectedBorder=javax.swing.BorderFactory.createMatteBorder(2,5,2,5,table.getSelectionBackground());
			 setBorder(selectedBorder);
			}else
			{if(unselectedBorder==null) unselectedBorder=javax.swing.BorderFactory.createMatteBorder(2,5,2,5,table.getBackground());
			 setBorder(unselectedBorder);
			}
		}
		int red=c.getRed();
		int green=c.getGreen();
		int blue=c.getBlue();
		setToolTipText(strings[1]+red+strings[0]+green+strings[2]+blue);
	}catch(Exception ex){ex.printStackTrace();}
		return this;
	}
	private final static String[] strings;
	// strings are stored XOR-encoded and decoded once at class load
	static
	{
		String[] decoded=new String[3];
		int count=0;
		String packed="";
		int packedLength="".length();
		char segmentLength='\u0002';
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
					case 0: mask=65; break;
					case 1: mask=57; break;
					case 2: mask=80; break;
					case 3: mask=117; break;
					case 4: mask=10; break;
					case 5: mask=4; break;
					default: mask=57; break;
				}
				chars[n]=(char)(chars[n]^(126^mask));
			}
			decoded[count++]=new String(chars).intern();
			if((pos+=segmentLength)<packedLength) segmentLength=packed.charAt(pos);
			else break;
		}
		strings=decoded;
	}
}
