/*
 * One index entry: the (row, column) key of a block of records in the data file, the number of
 * records in that block and where it starts, counted in records. The reading constructor and
 * writeTo share one 28-byte layout: a magic int, a version int, row, column and count ints, and a
 * long offset, so whatever writeTo writes can be read back. The reading constructor also raises
 * TraceHeader's mode when RefractionSession has flags.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.RandomAccessFile;

public class SortEntry2
{		
	/**
	 * writeTo writes this first and the reading constructor checks it first, which catches a
	 * misaligned or foreign index.
	 */
	protected int magic = 9101444;
	public int row = 0;
	public int column = 0;
	public int sampleCount = 0;
	/**
	 * Stays at -9999 for entries built from (row, column) until a caller sets it.
	 */
	public long dataOffset = -9999;
	
	public SortEntry2(int row, int column)
	{
		this.row = row;
		this.column = column;
	}
	
	public SortEntry2(RandomAccessFile file) throws Exception
	{
		try
		{		
			int magic = file.readInt();
			
			if(magic != this.magic)
				throw new Exception(STRINGS[0]);
						
			int version = file.readInt();
			
			if(version == 1000)
			{
				this.row = file.readInt();
				this.column = file.readInt();
				this.sampleCount = file.readInt();
				this.dataOffset = file.readLong();
			}
			else
				throw new Exception(STRINGS[1]);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
		
		// Runs only after a complete read; a non-null flag set moves the shared mode further from
		// 0.
		if(RefractionSession.getFlags() != null)
			TraceHeader.setMode(TraceHeader.getMode() + 1);	
	}
	
	public void writeTo(RandomAccessFile file) throws Exception
	{
		try
		{
			// Only version 1000 is written, the same version the reading constructor accepts.
			int version = 1000;
			
			file.writeInt(this.magic);
			file.writeInt(version);
						
			if(version == 1000)
			{
				file.writeInt(this.row);
				file.writeInt(this.column);
				file.writeInt(this.sampleCount);
				file.writeLong(this.dataOffset);
			}			
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	// Packed string constants, decoded once when the class loads.
	private static final String[] STRINGS;
	
	/**
	 * Uses the same scheme as IndexedTraceFile's table, with a single packed string, a fixed base
	 * of 90 and its own seven-value key cycle.
	 */
	static
	{
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int partLength = 16;
		int pos = -1;
		while(packedLength > 0)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			for(int k = 0; k < chars.length; k++)
			{
				int key;
				switch(k % 7)
				{
				case 0:  key = 58;
					break;
				case 1:  key = 31;
					break;
				case 2:  key = 40;
					break;
				case 3:  key = 9;
					break;
				case 4:  key = 109;
					break;
				case 5:  key = 60;
					break;
				default: key = 46;
					break;
				}
				chars[k] = (char)(chars[k] ^ (90 ^ key));
			}
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if(pos >= packedLength)
				break;
			partLength = packed.charAt(pos);
		}
		STRINGS = decoded;
	}
}
