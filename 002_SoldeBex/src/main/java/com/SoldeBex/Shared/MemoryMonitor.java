package com.SoldeBex.Shared;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class MemoryMonitor
{
	Runtime  runtime;
	MemoryMXBean memoryBean;
	
	protected static MemoryMonitor instance;
	public static MemoryMonitor singleton()
	{try{	if(instance==null)instance = new MemoryMonitor();	return instance;
	}catch (Exception ex){ex.printStackTrace();return null;}}
	protected MemoryMonitor()
	{try{	runtime = Runtime.getRuntime();
			memoryBean = ManagementFactory.getMemoryMXBean();
	}catch (Exception ex){ex.printStackTrace();}}
	
	public long used_bean()
	{try{	MemoryUsage heap = memoryBean.getHeapMemoryUsage();
			return heap.getUsed();
	}catch (Exception ex){ex.printStackTrace();return 0L;}}
	
	public long used_runtime()
	{try{	long maxMemory = runtime.totalMemory();
	        long allocatedMemory = runtime.freeMemory();
	        return maxMemory - allocatedMemory;
	}catch (Exception ex){ex.printStackTrace();return 0L;}}
	
	public void print_bean(String prefix)
	{try{		MemoryUsage heap = memoryBean.getHeapMemoryUsage();
				System.out.println(prefix+labels[10]);
						System.out.println(prefix+labels[5]+heap.getInit()/1048576L+labels[15]);
						System.out.println(prefix+labels[8]+heap.getUsed()/1048576L+labels[17]);
						System.out.println(prefix+labels[0]+heap.getCommitted()/1048576L+labels[17]);
						System.out.println(prefix+labels[11]+heap.getMax()/1048576L+labels[17]);
				MemoryUsage nonheap = memoryBean.getNonHeapMemoryUsage();
				System.out.println(prefix+labels[13]);
							System.out.println(prefix+labels[12]+nonheap.getInit()/1048576L+labels[17]);
							System.out.println(prefix+labels[6]+nonheap.getUsed()/1048576L+labels[17]);
							System.out.println(prefix+labels[4]+nonheap.getCommitted()/1048576L+labels[17]);
							System.out.println(prefix+labels[14]+((nonheap.getMax() == -1)?labels[9]:(nonheap.getMax()/1048576L+labels[17])));
	}catch (Exception ex){ex.printStackTrace();}}
	
	public void print_runtime(String prefix)
	{try{	long maxMemory = runtime.maxMemory();
	        long allocatedMemory = runtime.totalMemory();
	        long freeMemory = runtime.freeMemory();
	        long usedMemory = allocatedMemory - freeMemory;
	        
	        System.out.println(prefix+labels[1]);
	        	System.out.println(prefix+labels[16]+maxMemory/1048576L+labels[17]);
	        	System.out.println(prefix+labels[7]+allocatedMemory/1048576L+labels[17]);
	        	System.out.println(prefix+labels[2]+freeMemory/1048576L+labels[17]);
	        	System.out.println(prefix+labels[3]+usedMemory/1048576L+labels[17]);
	}catch (Exception ex){ex.printStackTrace();}}
	
	private static final String[] labels;
	
	// Decodes the label table when the class is loaded
	static
	{	String[] decoded = new String[18];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u000f';
		int pos = -1;
		outer:
		while (true)
		{	int seed = 124;
			if (dataLength == 0) { labels = decoded; break outer; }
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
								labels = decoded;
								instance = null;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength)
								{	chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u000e';
								pos = -1;
								break;
						}
						seed = 75;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						phase = 0;
						break;
					}
					int mask;
					switch (j % 7)
					{	case 0: mask = 118; break;
						case 1: mask = 105; break;
						case 2: mask = 114; break;
						case 3: mask = 58; break;
						case 4: mask = 111; break;
						case 5: mask = 79; break;
						default: mask = 89; break;
					}
					chars[j] = (char) (chars[j] ^ (seed ^ mask));
					j++;
				}
			}
		}
	}
}
