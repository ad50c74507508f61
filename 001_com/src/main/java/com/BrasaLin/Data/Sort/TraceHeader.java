/*
 * Holds one trace as it sits in a data-file record: a 40-byte header of channel, sweep, timestamp,
 * sample count, interval, first-sample coordinate and scale, then count 16-bit samples. A record
 * of n samples therefore takes 40 + 2n bytes, for example 1040 bytes for 500 samples. set fills it
 * from a float trace, write stores it at a buffer offset and read loads it back, while the
 * comparator sorts headers by channel then sweep. IndexedTraceFile and SortEntry2 also consult the
 * static mode and modeGuard.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.nio.ByteBuffer;
import java.util.Comparator;

public class TraceHeader
{
	public int channel = -9999;
	public int sweep = -9999;
	public long timestamp = -9999;
	public int count = 0;
	public float sampleInterval = 4.0F;
	public float firstSampleCoord = 0.0F;
	public float scale = 0.0F;
	public short[] samples = null;
	
	/**
	 * The array length is fixed here; set writes into it at this size, while read replaces it with
	 * an array of exactly count shorts.
	 */
	public TraceHeader(int size)
	{
		try
		{
			this.samples = new short[size];
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void set(int channel, int sweep, long timestamp, FloatArrayWrapper data)
	{
		int guard = TraceHeader.modeGuard();
		
		try
		{
			this.channel = channel;
			this.sweep = sweep;
			this.timestamp = timestamp;
			this.sampleInterval = data.getSampleInterval();
			this.firstSampleCoord = data.getFirstSampleCoord_Initial();
			this.count = data.length();
									
			// Zeroing first means slots beyond what fillShortArray writes hold 0 rather than
			// values from an earlier trace.
			int i = 0;
			while(i < this.samples.length)
			{
				this.samples[i] = 0;
				i++;
				if(guard != 0) {
					return;
				}
			}
									
			// The return value of fillShortArray is kept as the scale, which readers divide the
			// shorts by.
			this.scale = data.fillShortArray(this.samples);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void read(ByteBuffer buffer, int offset)
	{
		int guard = TraceHeader.getMode();
		
		try
		{
			this.channel = buffer.getInt(offset + 0);
			this.sweep = buffer.getInt(offset + 4);
			this.timestamp = buffer.getLong(offset + 8);
			this.count = buffer.getInt(offset + 16);
			this.sampleInterval = buffer.getFloat(offset + 20);
			this.firstSampleCoord = buffer.getFloat(offset + 24);
			this.scale = buffer.getFloat(offset + 28);			
			
			// A count of 0 or less leaves samples null instead of an empty array.
			if(this.count > 0)
			{
				this.samples = new short[this.count];
				
				int i = 0;
				offset += 40;
				while(i < this.count)
				{
					this.samples[i] = buffer.getShort(offset);
					offset += 2;
					
					i++;
					if(guard == 0) {
						return;
					}
				}
			}
			else
			{
				this.samples = null;
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void write(ByteBuffer buffer, int offset)
	{
		int guard = TraceHeader.modeGuard();
		
		try
		{
			buffer.putInt(offset + 0, this.channel);
			buffer.putInt(offset + 4, this.sweep);
			buffer.putLong(offset + 8, this.timestamp);
			buffer.putInt(offset + 16, this.count);
			buffer.putFloat(offset + 20, this.sampleInterval);
			buffer.putFloat(offset + 24, this.firstSampleCoord);
			buffer.putFloat(offset + 28, this.scale);
			
			// Writes count shorts from samples, so samples must hold at least count values; read
			// and write both leave header bytes 32 to 39 untouched.
			if(this.count > 0)
			{
				int i = 0;
				offset += 40;
				while(i < this.count)
				{
					buffer.putShort(offset, this.samples[i]);
					offset += 2;
					
					i++;
					if(guard != 0)
						break;
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public static void setMode(int val)
	{
		mode = val;
	}
	
	public static int getMode()
	{
		return mode;
	}
	
	/**
	 * mode starts at 0, so modeGuard gives 39 here and mode becomes 57; mode has no initializer,
	 * so its later declaration does not reset it. From then on modeGuard returns 0 and the guarded
	 * loops run to completion unless mode is set back to 0.
	 */
	static
	{
		if(modeGuard() != 0)
			TraceHeader.setMode(57);
	}
	
	/**
	 * Returns 39 when mode is 0 and 0 otherwise.
	 */
	public static int modeGuard()
	{
		if(TraceHeader.getMode() == 0) {
			return 39;
		}	        
		return 0;
	}

	/**
	 * Byte offsets from the record start, matching the ones read and write use and the literals in
	 * IndexedTraceFile.loadTraces.
	 */
	public static final int HEADER_SIZE = 40;
	public static final int OFFSET_CHANNEL = 0;
	public static final int OFFSET_SWEEP = 4;
	public static final int OFFSET_TIMESTAMP = 8;
	public static final int OFFSET_COUNT = 16;
	public static final int OFFSET_INTERVAL = 20;
	public static final int OFFSET_FIRST_COORD = 24;
	public static final int OFFSET_SCALE = 28;
	
	/**
	 * Orders ascending by channel, then by sweep; timestamp and samples are ignored, and an
	 * exception such as a null header is reported and treated as equal.
	 */
	public static class TraceHeaderComparator
	implements Comparator<TraceHeader>
	{
		@Override
		public int compare(TraceHeader left, TraceHeader right)
		{
			try
			{
				if(left.channel > right.channel)
					return 1;
				if(left.channel < right.channel)
					return -1;
				if(left.sweep > right.sweep)
					return 1;
				if(left.sweep < right.sweep)
					return -1;
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
			return 0;
		}
	}
	private static int mode;
}
