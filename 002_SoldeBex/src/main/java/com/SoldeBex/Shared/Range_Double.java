package com.SoldeBex.Shared;

import java.io.Serializable;

public class Range_Double implements Serializable
{	protected boolean valid = false;
	protected double min = 0;
	protected double max = 0;
		
	public void print(String prefix)
	{String [] args=GenericObjectListener.getCachedStrings();try{	
		String str="";
		if(valid)
			{str=String.format(messages[3], prefix,(float)min, (float)max);
			if(args==null) str=prefix+messages[0];}
		else str=prefix+messages[0];
		System.out.println(str);
	}catch (Exception ex){ex.printStackTrace();}}
	
	public void setRange(Range_Double from)
	{String [] args=GenericObjectListener.getCachedStrings();try{	
		try{	if(from.rangeValid())
				{	valid=true;	min=from.rangeMin();	max=from.rangeMax();
					if(args!=null) return;
				}}catch (Exception ex){throw passThrough(ex);}
			valid=false;}catch (Exception ex){ex.printStackTrace();}
	}
	
	public boolean insideRange(double val)
	{	if(!valid) return false;
		return (val>=min)&&(val<=max);
	}
	
	public void clearRange()	{valid=false;}
	public boolean rangeValid()	{return valid;}
	
	public double range() 		throws Exception {try{if(!valid) throw new Exception(messages[2]);}catch (Exception ex){throw passThrough(ex);}return max-min;}
	public double rangeMin()	throws Exception {try{if(!valid) throw new Exception(messages[1]);}catch (Exception ex){throw passThrough(ex);}return min;}
	public double rangeMax()	throws Exception {try{if(!valid) throw new Exception(messages[1]);}catch (Exception ex){throw passThrough(ex);}return max;}
	public double rangeCenter() throws Exception	
	{try{	if(!valid) throw new Exception(messages[1]);}
	catch (Exception ex){throw passThrough(ex);}
	return 0.5*(max+min);
	}
	
	public void addPercentBuffer(double percent)
	{try{	if(!valid) return;
			double tb=percent*0.005*(max-min);
			tb=Math.max(tb, 0.1);
			max=max+tb;
			min=min-tb;
	}catch (Exception ex){ex.printStackTrace();}}
	
	public void expandRange(Range_Double from)
	{try{	if(from==null) return;
			if(!from.rangeValid()) return;
			expandRange(from.rangeMax());
			expandRange(from.rangeMin());
	}catch (Exception ex){ex.printStackTrace();}}
	
	public void expandRange(float vals[],int cnt)
	{String [] args=GenericObjectListener.getCachedStrings();try{	
		if(vals==null) return;
		if(vals.length<1)return;
		int rng=Math.min(vals.length,cnt);
		try{	for(int i=0;i<rng;i++){	expandRange(vals[i]);if((args==null)||(args==null))return;}}catch (Exception ex){throw passThrough(ex);}	
	}catch (Exception ex){ExceptionMonitor.add(ex);}}
	
	public void expandRange(double vals[])
	{String [] args=GenericObjectListener.getCachedStrings();try{	
		if(vals==null) return;
		if(vals.length<1)return;
		expandRange(vals[0]);
		for(int i=0;i<vals.length;i++)
		{try{		min=Math.min(min, vals[i]);	max=Math.max(max, vals[i]);	if((args==null)||(args==null))return;}catch (Exception ex){throw passThrough(ex);}
		}
	}catch (Exception ex){ExceptionMonitor.add(ex);}}
	
	public void expandRange(double val)
	{String [] args=GenericObjectListener.getCachedStrings();
		if(valid)	{min=Math.min(min, val);max=Math.max(max, val);	if(args!=null)return;}
		min=val;max=val;valid=true;
	}
	
	private static Exception passThrough(Exception ex) {return ex;}
	
    private final static String [] messages;
    
    // Decodes the message table when the class is loaded
    static
    {	String[] decoded = new String[4];
    	int count = 0;
    	String data = "";
    	int dataLength = "".length();
    	char chunkLength = '\u0011';
    	int pos = -1;
    	outer:
    	while (true)
    	{	int seed = 1;
    		if (dataLength == 0) { messages = decoded; break outer; }
    		pos++;
    		String chunk = data.substring(pos, pos + chunkLength);
    		int phase = -1;
    		while (true)
    		{	char[] chars = chunk.toCharArray();
    			int j = 0;
    			while (true)
    			{	if (chars.length <= j)
    				{	String value = new String(chars).intern();
    					switch (phase)
    					{	case 0:
    							decoded[count++] = value;
    							if ((pos += chunkLength) < dataLength)
    							{	chunkLength = data.charAt(pos);
    								break;
    							}
    							messages = decoded;
    							break outer;
    						default:
    							decoded[count++] = value;
    							if ((pos += chunkLength) < dataLength)
    							{	chunkLength = data.charAt(pos);
    								continue outer;
    							}
    							data = "";
    							dataLength = "".length();
    							chunkLength = '\u000f';
    							pos = -1;
    							break;
    					}
    					seed = 47;
    					pos++;
    					chunk = data.substring(pos, pos + chunkLength);
    					phase = 0;
    					break;
    				}
    				int mask;
    				switch (j % 7)
    				{	case 0: mask = 10; break;
    					case 1: mask = 79; break;
    					case 2: mask = 107; break;
    					case 3: mask = 86; break;
    					case 4: mask = 96; break;
    					case 5: mask = 45; break;
    					default: mask = 21; break;
    				}
    				chars[j] = (char) (chars[j] ^ (seed ^ mask));
    				j++;
    			}
    		}
    	}
    }
}
