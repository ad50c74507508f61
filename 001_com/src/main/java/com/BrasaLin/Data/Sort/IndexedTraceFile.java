/*
 * Gives random access to traces kept in a data file, found through an index file beside it; both
 * paths are the base path plus fixed suffixes. The constructor reads the index once and builds one
 * SortEntry2 per (row, column) key. It sets loaded only when the whole index was read. loadTraces
 * then uses an entry's record offset and count to read that block of fixed-size records and append
 * each record as a trace to an Ensemble. Failures are reported to ExceptionMonitor rather than
 * thrown.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class IndexedTraceFile
{
	public boolean isLoaded()
	{
		return this.loaded;
	}
	
	/**
	 * Index entries keyed by (row, column); the constructor fills this map from entries, and
	 * hasEntry and loadTraces query it.
	 */
	protected HashMap_Integers<SortEntry2> entriesByKey = new HashMap_Integers();	
	protected ArrayList<SortEntry2> entries = new ArrayList();
	protected String basePath= "";
	protected String dataFilePath = "";
	protected String indexFilePath = "";
	
	protected boolean loaded = false;
	/**
	 * Reused scratch array for one trace's scaled samples, shared by all calls on this instance;
	 * loadTraces swaps in a larger one when a record holds more samples than fit.
	 */
	protected float[] samples = new float[1000];
	/**
	 * Bytes per record in the data file, taken from the index header; dataOffset in each entry
	 * counts records, not bytes.
	 */
	protected int recordSize;
	protected int rowCount;
	
	public IndexedTraceFile(String path)
	{
		try
		{
			this.basePath = path;
			this.dataFilePath = (this.basePath + STRINGS[0]);
			this.indexFilePath = (this.basePath + STRINGS[4]);
			
			// If the data file or the index file is missing, the object stays unloaded with no
			// entries.
			if(!Tools_FileSystem.exists_file(this.dataFilePath))
				return;
			
			if(!Tools_FileSystem.exists_file(this.indexFilePath))
				return;
									
			RandomAccessFile file = new RandomAccessFile(this.indexFilePath, STRINGS[6]);
			int version = file.readInt();
			
			// Index layout: a version int that must be 1000, then the row count, the record size
			// and the entry count, then the entries in the form SortEntry2 reads them; for any
			// other version the file is closed and loaded stays false.
			if(version == 1000)
			{
				this.rowCount = file.readInt();
				this.recordSize = file.readInt();
				
				int count = file.readInt();							
				int i = 0;
				while(i < count)
				{
					this.entries.add(new SortEntry2(file));
					
					i++;
					// modeGuard returns 0 once TraceHeader's class setup has run, so this check
					// stops the loop only if the mode is back at 0.
					if(TraceHeader.modeGuard() != 0) {
						break;
					}
				}
				file.close();				
				
				for(SortEntry2 entry : this.entries)
				{												
					this.entriesByKey.put(entry, entry.row, entry.column);
					
					if(TraceHeader.modeGuard() != 0) {
						return;
					}
				}
				
				this.loaded = true;
			}
			else
			{
				file.close();
			}
		}
		catch(Exception ex)
		{
			// A bad magic or version in any SortEntry2 ends up here, leaving loaded false.
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Appends to group one trace per record in the block indexed under (row, col); does nothing
	 * when no such entry exists.
	 */
	public void loadTraces(Ensemble group, int row, int col)
	{		
		int guard = TraceHeader.modeGuard();		
		try
		{
			if(!hasEntry(row, col))
				return;
			
			SortEntry2 entry = (SortEntry2)this.entriesByKey.get(row, col);
			// Block length in bytes. With recordSize 1040 and sampleCount 3, 3120 bytes are read,
			// starting at byte dataOffset * 1040.
			int size = this.recordSize * entry.sampleCount;
			
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, size + 10000);
			
			RandomAccessFile file = new RandomAccessFile(this.dataFilePath, STRINGS[2]);
			long offset = entry.dataOffset * this.recordSize;
			
			file.seek(offset);
			file.read(buffer.array(), 0, size);
			file.close();									
			
			// Index of the Long header column that receives each record's timestamp.
			int timestampCol = group.dictionary().addEntry(STRINGS[5], STRINGS[3], DataType.Long);						
			
			int t = 0;
			while(t < entry.sampleCount)
			{
				// Record t starts t * recordSize bytes into the buffer, and its header fields sit
				// at the TraceHeader offsets.
				int start = t * this.recordSize;
				
				long timestamp = buffer.getInt(start + 8);
				int channel = buffer.getInt(start + 0);
				int sweep = buffer.getInt(start + 4);
				int count;
				if(guard == 0)
				{
					// Every record in the block must belong to the requested channel and sweep;
					// the first one that does not throws, which ends the loop and leaves any
					// traces already added in group.
					if((channel == row) && (sweep == col))
					{
						count = buffer.getInt(start + 16);
						
						int j = 0;
						
						// The stored value divides the raw shorts: with 100 stored, a raw 250
						// becomes 2.5.
						float scale = 1.0F / buffer.getFloat(start + 28);
						float interval = buffer.getFloat(start + 20);
						float coord = buffer.getFloat(start + 24);
						
						// Skip the 40-byte header to reach the first 16-bit sample.
						start += 40;
						
						// Grows with 100 spare slots, so slightly longer later traces can reuse
						// the array.
						if(this.samples.length < count)
							this.samples = new float[100 + count];
						
						while(j < count)
						{
							this.samples[j] = (scale * buffer.getShort(start + 2 * j));
							
							j++;
							if(guard != 0) {
								break;
							}
						}
						
						EnsembleTrace data = group.addTrace();
						
						// Only the first count values of the reused array belong to this trace.
						data.data().insertArray(this.samples, count);
						data.data().setSampleInterval(interval);
						data.data().setFirstSampleCoord(coord);						
						data.header().putLong(timestampCol, timestamp);
					}
					else
					{
						throw new Exception(STRINGS[1]);
					}
				}
				t++;
				if(guard != 0) {
					break;
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * A lookup failure is reported and answered with false.
	 */
	public boolean hasEntry(int row, int col)
	{
		try
		{
			return this.entriesByKey.containsKey(row, col);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}
	
	// Packed string constants, decoded once when the class loads.
	private static final String[] STRINGS;
	
	/**
	 * Builds STRINGS at class load. Each part of a packed string is XOR-masked with baseKey
	 * combined with a key that repeats every seven characters, and the character after a part
	 * gives the next part's length. When the first packed string ends, decoding moves to the
	 * second string, which has its own initial length and base key.
	 */
	static
	{
		String[] decoded = new String[7];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int partLength = 10;
		int baseKey = 126;
		boolean secondPart = false;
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
				case 0:  key = 127;
					break;
				case 1:  key = 23;
					break;
				case 2:  key = 23;
					break;
				case 3:  key = 26;
					break;
				case 4:  key = 97;
					break;
				case 5:  key = 56;
					break;
				default: key = 80;
					break;
				}
				chars[k] = (char)(chars[k] ^ (baseKey ^ key));
			}
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if(pos < packedLength)
			{
				partLength = packed.charAt(pos);
				continue;
			}
			if(secondPart)
				break;
			
			// The remaining constants come from a second packed string with its own key.
			secondPart = true;
			packed = "";
			packedLength = "".length();
			partLength = 5;
			baseKey = 17;
			pos = -1;
		}
		STRINGS = decoded;
	}
}
