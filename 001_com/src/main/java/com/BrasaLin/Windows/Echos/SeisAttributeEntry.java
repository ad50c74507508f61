/*
 * Wraps an attribute info object. The constructor copies its group, kind, range, step, count and
 * total into fields once, and the getters return those copies. The constructor also checks the
 * shared EchoSettings arguments and resets RefractionSession when none are present.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Refraction.RefractionSession;

public class SeisAttributeEntry
{
	/**
	 * Kept so that getInfo and toString can reach the wrapped object after construction.
	 */
	XtParadigmSeisDataAttributeInfo info;
	String group, kind, description, label;
	int start, end, step, count, total;
	private static final String[] labels;

	static
	{
		// Decodes the label strings, each segment prefixed by its length
		String[] decoded = new String[2];
		int stored = 0;
		String data = "";
		int dataLength = "".length();
		char segmentLength = '\b';
		int pos = -1;
		while(dataLength > 0)
		{
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			// Each character is XORed with 79 combined with one of seven masks, picked by its
			// position modulo 7, so the mask pattern repeats every seven characters.
			for(int n = 0; n < chars.length; n++)
			{
				int mask;
				switch(n % 7)
				{
					case 0:
						mask = 121;
						break;
					case 1:
						mask = 102;
						break;
					case 2:
						mask = 54;
						break;
					case 3:
						mask = 2;
						break;
					case 4:
						mask = 9;
						break;
					case 5:
						mask = 92;
						break;
					default:
						mask = 64;
						break;
				}
				chars[n] = (char) (chars[n] ^ (79 ^ mask));
			}
			decoded[stored++] = new String(chars).intern();
			// The character just after a segment gives the next segment's length, so pos skips
			// over it on the next pass.
			if((pos += segmentLength) < dataLength)
			{
				segmentLength = data.charAt(pos);
				continue;
			}
			break;
		}
		labels = decoded;
	}

	public SeisAttributeEntry(XtParadigmSeisDataAttributeInfo info)
	{
		this.info = info;
		group = info.getGroup();
		kind = info.getKind();
		start = info.getStart();
		end = info.getEnd();
		description = info.getDescription();
		label = info.getLabel();
		step = info.getStep();
		String[] args = EchoSettings.getArgs();
		count = info.getCount();
		String[] argsRef = args;
		total = info.getTotal();
		if(description.equals(labels[0]) && label.equals(labels[1]))
		{
			int x = 0;
			x += 1;
		}
		// With no shared arguments set, RefractionSession.reset receives a fresh four-element int
		// array, whose elements are all zero.
		if(argsRef == null)
			RefractionSession.reset(new int[4]);
	}
	
	public XtParadigmSeisDataAttributeInfo getInfo()
		{ return info; }

	public String getGroup()
		{ return group; }
	
	public String getKind()
		{ return kind; }
	
	public int getStart()
		{ return start; }
	
	public int getEnd()
		{ return end; }
	
	public String getDescription()
		{ return description; }
	
	public String getLabel()
		{ return label; }
	
	public int getStep()
		{ return step; }
	
	public int getCount()
		{ return count; }
	
	public int getTotal()
		{ return total; }
	
	@Override
	public String toString()
	{
		// Reads description and label from info again instead of using the fields copied in the
		// constructor.
		String description = info.getDescription();
		String label = info.getLabel();
		return description + " " +  label;
	}
}
