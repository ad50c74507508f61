package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Tools.ColorUtils;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class SeismicStack implements Paintable
{
	protected String path;
	protected ArrayList<SeismicLine> lines;
	protected boolean dirty;
	private static final String[] strings;

	// Decodes the class's string table
	static
	{
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		if (encodedLength == 0) strings = decoded; else
		outer: while (true)
		{
			int seed = 29;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int k = 0;
				while (true)
				{
					if (chars.length <= k)
					{
						String value = new String(chars).intern();
						switch (mode)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '0';
								position = -1;
								break;
						}
						seed = 7;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (k % 7)
					{
						case 0:
							mask = 59;
							break;
						case 1:
							mask = 102;
							break;
						case 2:
							mask = 71;
							break;
						case 3:
							mask = 110;
							break;
						case 4:
							mask = 76;
							break;
						case 5:
							mask = 115;
							break;
						default:
							mask = 8;
							break;
					}
					chars[k] = (char) (chars[k] ^ (seed ^ mask));
					k++;
				}
			}
		}
	}
	
	public SeismicStack(String pathname)
	{
		try
		{
			lines = new ArrayList<>();
			dirty = true;
			path = pathname;
			reload();
		} catch (Exception e) {ExceptionMonitor.add(e);}		
	}
	
	public int lineCount()
	{
		return lines.size();
	}
	public SeismicLine getLine(int nLine)
	{
		try
		{
			return lines.get(nLine);
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	public ArrayList<String> getLineIds()
	{
		try
		{
			ArrayList<String> ids = new ArrayList<>();
			for (SeismicLine line : lines)
				ids.add(line.getName());
			return ids;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}		
	}
	public ArrayList<String> getLineNames()
	{
		try
		{
			ArrayList<String> names = new ArrayList<>();
			for (SeismicLine line : lines)
				names.add(line.getPath());
			return names;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}		
	}
	public int nextAvailableNumber()
	{
		try
		{
			int n = 10000;
			String pathname = path+""+strings[0]+Integer.toString(n);
			while (Tools_FileSystem.exists_path(pathname))
			{
				n += 10000;
				pathname = path+""+strings[1]+Integer.toString(n);
			}
			return n;
		} catch (Exception e) {ExceptionMonitor.add(e); return 10000;}		
	}
	public String nextAvailablePath()
	{
		try
		{
			int n = 1000;
			String name = strings[1]+Integer.toString(n);
			String pathname = path+""+name;
			while (Tools_FileSystem.exists_path(pathname))
			{
				n++;
				name = strings[1]+Integer.toString(n);
				pathname = path+""+name;
			}
			return name;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}		
	}
	public boolean isValidName(String name)
	{
		try
		{
			if (name==null)
			{
				JOptionPane.showMessageDialog(null,strings[6],"",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			else if (name.length()<3)
			{
				JOptionPane.showMessageDialog(null,strings[5],"",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (!Tools_Strings.isAlphaNumeric(name,true,false))
			{
				JOptionPane.showMessageDialog(null,strings[4],"",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (Tools_Strings.startsWithNumber(name))
			{
				JOptionPane.showMessageDialog(null,strings[3],"",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String pathname = path+""+name;
			if (Tools_FileSystem.exists_path(pathname))
			{
				JOptionPane.showMessageDialog(null,strings[2],"",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		} catch (Exception e) {ExceptionMonitor.add(e); return false;}		
	}
	public String getPath()
	{
		return path;
	}
	
	public SeismicLine findNearest(double x,double y)
	{
		try
		{
			double distMin = 1.e50;
			SeismicLine nearest = null;
			for (SeismicLine line : lines)
			{
				double dist = line.distanceToNearestStation(x,y);
				if (dist<distMin)
				{
					distMin = dist;
					nearest = line;
				}
			}
			return nearest;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}		
	}
	public SeismicLine findLine(String name)
	{
		try
		{
			String pathname = path+""+name;
			return findByName(pathname);
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	public SeismicLine findByName(String pathname)
	{
		try
		{
			dirty = true;
			for (SeismicLine line : lines)
				if (line.getPath().equalsIgnoreCase(pathname))
					return line;
			return null;
		} catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	public void reload()
	{
		try
		{
			dirty = true;
			lines.clear();
			ArrayList<String> lines_raw = Tools_FileSystem.subdirectories(path,true);
			for (String line : lines_raw)
				try {lines.add(new SeismicLine(line));} catch (Exception e) {}
		} catch (Exception e) {ExceptionMonitor.add(e);}		
	}

	@Override
	public void expandBounds(Range_Double rX, Range_Double rY, int zOrder) {}
	@Override
	public void expandValueRange(Range_Double rZ, int zOrder) {}
	@Override
	public boolean needsRender(int zOrder) {return dirty;}
	@Override
	public int getPassCount(int zOrder) {return 0;}

	@Override
	public void paint(DrawContext context, int zOrder)
	{
		try
		{
			if (context.pass!=0)
				return;
			ViewTransform transform = context.transform;
			Graphics2D g = context.graphics;
			double m = transform.getScaleX();
			double b = transform.getOffsetX();
			double n = transform.getScaleY();
			double d = transform.getOffsetY();
			for (SeismicLine line : lines)
			{
				g.setColor(Color.BLACK);
				g.setStroke(ColorUtils.lineStroke);
				int x1 = (int)(m*line.getStartX()+b);
				int y1 = (int)(n*line.getStartY()+d);
				int x2 = (int)(m*line.getEndX()+b);
				int y2 = (int)(n*line.getEndY()+d);
				g.drawLine(x1,y1,x2,y2);
			}
			dirty = false;
		} catch (Exception e) {ExceptionMonitor.add(e);}
	}
	@Override
	public void prepare(DrawContext context)
	{		
	}
}
