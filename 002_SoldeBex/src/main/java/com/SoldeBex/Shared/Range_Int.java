package com.SoldeBex.Shared;

public class Range_Int
{protected boolean valid = false;
	protected int min = 0;
	protected int max = 0;
		
	public boolean insideRange(int val)
	{	if(!valid) return false;
		return (val>=min)&&(val<=max);
	}
	
	public void clearRange()	{valid=false;}
	public boolean rangeValid()	{return valid;}
	
	public int range() 		throws Exception {try{if(!valid) throw new Exception(messages[1]);}catch (Exception ex){throw passThrough(ex);}return max-min;}
	public int rangeMin()	throws Exception {try{if(!valid) throw new Exception(messages[1]);}catch (Exception ex){throw passThrough(ex);}return min;}
	public int rangeMax()	throws Exception {try{if(!valid) throw new Exception(messages[0]);}catch (Exception ex){throw passThrough(ex);}return max;}
	
	public void expandRange(Range_Int from)
	{try{	if(from==null) return;
			if(!from.rangeValid()) return;
			expandRange(from.rangeMax());
			expandRange(from.rangeMin());
	}catch (Exception ex){ex.printStackTrace();}}
	
	public void expandRange(int vals[])
	{	String [] args=GenericObjectListener.getCachedStrings();try{	
		if(vals==null) return;
		if(vals.length<1)return;
		expandRange(vals[0]);
		for(int i=0;i<vals.length;i++)
			{try{	min=Math.min(min, vals[i]);	max=Math.max(max, vals[i]);if((args==null)||(args==null))return;}catch (Exception ex){throw passThrough(ex);}
			}
	}catch (Exception ex){ExceptionMonitor.add(ex);}}
	
	public void expandRange(int val)
	{	String [] args=GenericObjectListener.getCachedStrings();
		if(valid)	{min=Math.min(min, val);max=Math.max(max, val);	if(args!=null)return;}
		min=val;max=val;valid=true;
	}
	
	private static Exception passThrough(Exception ex) {return ex;}
	
	private static final String [] messages;
	
	// Decodes the message table when the class is loaded
	static
	{	String[] decoded = new String[2];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u000f';
		int pos = -1;
		outer:
		while (true)
		{	pos++;
			if (dataLength == 0) { messages = decoded; break outer; }
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int seed = 40;
			int j = 0;
			while (true)
			{	if (chars.length <= j)
				{	decoded[count++] = new String(chars).intern();
					if ((pos += chunkLength) < dataLength)
					{	chunkLength = data.charAt(pos);
						break;
					}
					messages = decoded;
					break outer;
				}
				int mask;
				switch (j % 7)
				{	case 0: mask = 113; break;
					case 1: mask = 95; break;
					case 2: mask = 99; break;
					case 3: mask = 5; break;
					case 4: mask = 21; break;
					case 5: mask = 120; break;
					default: mask = 116; break;
				}
				chars[j] = (char) (chars[j] ^ (seed ^ mask));
				j++;
			}
		}
	}
}
