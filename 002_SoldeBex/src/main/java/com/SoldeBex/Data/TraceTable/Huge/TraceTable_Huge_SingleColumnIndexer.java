/*
 * Builds, saves and reloads an index that maps integer keys to lists of long values for one
 * column, so that get can copy all of a key's values into a column. There are two build paths. The
 * two-pass path (prepare_FirstPass, add_FirstPass per row, prepare_SecondPass, add_SecondPass for
 * the same rows, then finished_SecondPass) counts rows per key, fills arrays, and writes the
 * values to a buffer file plus an offset table to an entry file. The new path (prepare_new,
 * add_new, finish_new) keeps each key's values as runs of consecutive numbers and writes only the
 * entry file. The constructor reloads whichever format the entry file's version holds, and
 * isNewFormat selects which map get and valid consult.
 */
package com.SoldeBex.Data.TraceTable.Huge;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class TraceTable_Huge_SingleColumnIndexer {
	
	/**
	 * A run of consecutive values start, start+1, up to start+length-1; a new run holds just its
	 * first value.
	 */
	public static class Segment{
		
		public Segment(long start) {
			this.start = start;
			this.length = 1;
		}
		
		public long start = -9999;
		public long length = 0;
	}

	/**
	 * Per-key record for the new format. count is the number of values added, even after overflow,
	 * and segments describe those values only while overflowed is false.
	 */
	public static class EntryNew{
		
		public boolean overflowed = false;
		public int count = 0;
		public int key = -9999;
		public ArrayList<Segment> segments = new ArrayList<>();
		public Segment lastSegment;
		
		public EntryNew(int key) {
			this.key = key;
		}
		
		/**
		 * Values must arrive ascending: a value equal to the last run's end extends that run, and
		 * a gap starts a new run. A value below the end, or a gap once more than ten runs exist,
		 * sets overflowed and drops the runs, so at most eleven runs are kept. Example: 5, 6, 7,
		 * 10 gives runs (5,3) and (10,1); a following 9 is below the end 11 and overflows.
		 */
		public void add(long value) {
			if(this.overflowed) return;
			
			// add_new raises count before calling here, so a count of 1 means this is the first
			// value and lastSegment does not exist yet.
			if(this.count==1) {
				this.lastSegment = new Segment(value);
				this.segments.add(this.lastSegment);
				return;
			}
			
			long end = this.lastSegment.start + this.lastSegment.length;
			
			if(value<end) {
				this.overflowed = true;
				this.segments.clear();
				return;
			}
			
			if(end==value) {
				this.lastSegment.length++;
				return;
			}
			
			if(this.segments.size()>10) {
				this.overflowed = true;
				this.segments.clear();
				return;
			}
			
			this.lastSegment = new Segment(value);
			this.segments.add(this.lastSegment);
		}
	}
	
	/**
	 * Per-key record for the two-pass format: count comes from the first pass, filled and values
	 * from the second, and offset is the key's record position in the buffer file after writing.
	 */
	protected class Entry{
		
		public Entry(int key) {this.key=key;}
		public int key;
		public int count=0;
		public int filled=0;
		public long offset=0;
		public long[] values;
	}
	
	protected HashMap<HashKey_Integer, EntryNew> newEntries = new HashMap<>();;
	public boolean isNewFormat = false;
	
	public boolean valid() {
		return this.entries.size()>0 || this.newEntries.size()>0;
	}
	
	protected String bufferFileName = "";
	protected String entryFileName = "";
	protected String baseName;
	protected String suffix;
	
	/**
	 * Reused for every lookup to avoid allocating; inserts always use a fresh HashKey_Integer,
	 * because this one's key changes on every call.
	 */
	protected HashKey_Integer lookupKey = new HashKey_Integer(0);
	
	protected HashMap<HashKey_Integer, Entry> entries = new HashMap<>();
	protected long expectedTotal = 0;
	/**
	 * Width of the values stored in the buffer file, set from the entry file's version and used by
	 * get to choose how to read them.
	 */
	protected DataType dataType = DataType.Int;
	
	protected boolean ready = false;
	
	/**
	 * Writes all values of key into ca starting at pos and returns the position after the last one
	 * written. An unknown key, or an overflowed key in the new format, writes nothing and returns
	 * pos unchanged, so callers should check valid(key) first.
	 */
	public int get(int key, int pos, Column_Abstract ca) throws Exception { 
		try {
			this.lookupKey.key = key;
			
			if(this.isNewFormat) {
				if(!this.newEntries.containsKey(this.lookupKey))
					return pos; //TODO: error
				
				EntryNew entry = this.newEntries.get(this.lookupKey);
				
				if(entry.overflowed)
					return pos;
				
				// Expands each run back into its individual values; for example, run (10,3) writes
				// 10, 11 and 12 at three consecutive positions.
				for(Segment seg : entry.segments) {
					for(long i=0;i<seg.length;i++) {
						ca.putLong(pos, seg.start+i);
						pos++;
					}
				}
				
				return pos;
			}
			
			
			
			if(!this.entries.containsKey(this.lookupKey))
				return pos; //TODO: error
			
			Entry entry = this.entries.get(this.lookupKey);
			
			
			if(this.dataType==DataType.Long) {
				// The record at entry.offset is a 4-byte key followed by count values. The key is
				// read back and compared, so a wrong offset or mismatched files raise an exception
				// instead of returning wrong data.
				ByteBuffer bb = ByteBuffer_Shared.buffer(0, 4+8*entry.count);
				RandomAccessFile raf = new RandomAccessFile(this.bufferFileName,strings[4]);
				
				raf.seek(entry.offset);
				raf.read(bb.array(), 0, 4+8*entry.count); 
				raf.close();
				
				int ik = bb.getInt();
				if(ik!=key)
					throw new Exception(strings[6]);
				
				for(int i=0;i<entry.count;i++) {
					long val = bb.getLong();
					ca.putLong(pos+i, val);
				}
				
				pos+=entry.count;
			}
			else if(this.dataType==DataType.Int) {
				// Same record layout, but with 4-byte values.
				ByteBuffer bb = ByteBuffer_Shared.buffer(0, 4+4*entry.count);
				RandomAccessFile raf = new RandomAccessFile(this.bufferFileName,strings[4]);
				
					raf.seek(entry.offset);
					raf.read(bb.array(), 0, 4+4*entry.count); 
					raf.close();
					
					int ik = bb.getInt();
					if(ik!=key)
						throw new Exception(strings[0]);
					
					for(int i=0;i<entry.count;i++) {
						int val = bb.getInt();
						ca.putInt(pos+i, val);
					}
				
					pos+=entry.count;
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
		

		return pos;
	}
	
	public void prepare_new() throws Exception{
		try {
			// Removes both files and the old-format entries so that a stale index is not reloaded
			// alongside the new one.
			this.clear();

			this.newEntries.clear();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public void add_new(int key, long value) throws Exception{
		try {
			this.lookupKey.key = key;
			
			if(!this.newEntries.containsKey(this.lookupKey))
				this.newEntries.put(new HashKey_Integer(key), new EntryNew(key));
			
			EntryNew entry = this.newEntries.get(this.lookupKey);
			
			// count is raised before the overflow check so the saved total stays correct even
			// after the runs are dropped.
			entry.count++;
			if(entry.overflowed)
				return;
			
			entry.add(value);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	/**
	 * Writes the new-format entry file: magic, version 5000, entry count, then per entry the
	 * overflow flag, key, count, run count, and each run's start and length. No buffer file is
	 * needed, because the runs hold the values themselves.
	 */
	public void finish_new() throws Exception {
		try {
			this.isNewFormat = true;
			RandomAccessFile raf = new RandomAccessFile(this.entryFileName, strings[4]);
			
			int magic = TraceTable_Huge_SingleColumnIndexer.magic;
			int version = 5000;
			
			raf.writeInt(magic);
			raf.writeInt(version);
			
			if(version==5000){
				raf.writeInt(this.newEntries.size());
				for(EntryNew entry : this.newEntries.values()) {
					raf.writeBoolean(entry.overflowed);
					raf.writeInt(entry.key);
					raf.writeInt(entry.count);
					
					raf.writeInt(entry.segments.size());
					for(Segment seg : entry.segments) {
						raf.writeLong(seg.start);
						raf.writeLong(seg.length);
					}
				}
				
				this.dataType=DataType.Long;
			}
			
			raf.close();
			this.ready = true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	/**
	 * Derives both file names. If either file exists, the index is loaded from the entry file and
	 * marked ready; otherwise any leftovers are removed and the index starts empty and not ready.
	 */
	public TraceTable_Huge_SingleColumnIndexer(String baseName, String suffix) throws Exception{
		try {
			this.suffix = suffix;
			this.baseName = baseName;
			this.bufferFileName = fileNameBuffer(baseName, suffix);
			this.entryFileName = fileNameEntry(baseName, suffix);
			
			if(Tools_FileSystem.exists_file(this.bufferFileName) || Tools_FileSystem.exists_file(this.entryFileName)) {
				this.readEntries();
				this.ready = true;
			}
			else
				this.clear();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	protected static final int magic = 434324;
	
	/**
	 * Rebuilds the maps from the entry file and throws if the magic number differs. Version 5000
	 * fills newEntries with runs. Versions 1000 to 1002 fill entries with key, count and buffer
	 * offset: 1000 stores the offset as a 4-byte int, and only 1002 marks the values as 8-byte
	 * longs. Any other version leaves both maps empty.
	 */
	protected void readEntries() throws Exception{
		try {
			this.entries.clear();
			this.newEntries.clear();
			
			RandomAccessFile raf = new RandomAccessFile(this.entryFileName, strings[8]);
			this.dataType = DataType.Int;
			
			int readMagic = raf.readInt();
			int version = raf.readInt();
			
			if(readMagic!=magic){
				raf.close();
				throw new Exception(strings[2]);
			}
			
			if(version==5000) {
				this.isNewFormat = true;
				this.dataType = DataType.Long;
				
				int entryCount = raf.readInt();
				for(int i=0;i<entryCount;i++) {
					EntryNew entry = new EntryNew(0);
					entry.overflowed = raf.readBoolean();
					entry.key = raf.readInt();
					entry.count = raf.readInt();
					
					int segmentCount = raf.readInt();
					for(int i2=0;i2<segmentCount;i2++) {
						Segment seg = new Segment(raf.readLong());
						seg.length = raf.readLong();
						entry.segments.add(seg);
					}
					
					this.newEntries.put(new HashKey_Integer(entry.key), entry);
				}
				
				raf.close();
				return;
			}
			
			
			//version 1002 stores the values as longs
			if(version==1002) {
				this.dataType=DataType.Long;
				
				int entryCount = raf.readInt();
				for(int i=0;i<entryCount;i++) {
					Entry entry = new Entry(0);
					entry.key = raf.readInt();
					entry.count = raf.readInt();
					entry.offset = raf.readLong();
					
					this.entries.put(new HashKey_Integer(entry.key), entry);
				}
				
				raf.close();
				return;
			}
			
			//version 1001 stores the offset as long
			if(version==1001) {
				int entryCount = raf.readInt();
				for(int i=0;i<entryCount;i++) {
					Entry entry = new Entry(0);
					entry.key = raf.readInt();
					entry.count = raf.readInt();
					entry.offset = raf.readLong();
					
					this.entries.put(new HashKey_Integer(entry.key), entry);
				}
				
				raf.close();
				return;
			}
			
			if(version==1000) {
				int entryCount = raf.readInt();
				for(int i=0;i<entryCount;i++) {
					Entry entry = new Entry(0);
					entry.key = raf.readInt();
					entry.count = raf.readInt();
					entry.offset = raf.readInt();
					
					this.entries.put(new HashKey_Integer(entry.key), entry);
				}
				
				raf.close();
				return;
			}
			
			raf.close();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public void prepare_FirstPass(long total) throws Exception{
		try {
			this.clear();
			
			// The number of add_FirstPass calls expected; finished_SecondPass compares the summed
			// counts against it.
			this.expectedTotal = total;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	/**
	 * The first pass only counts rows per key, so the second pass can size each array exactly.
	 */
	public void add_FirstPass(int key) throws Exception{
		try {
			this.lookupKey.key = key;
			
			if(!this.entries.containsKey(this.lookupKey))
				this.entries.put(new HashKey_Integer(key), new Entry(key));
			
			Entry entry = this.entries.get(this.lookupKey);
			
			entry.count++;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public void prepare_SecondPass() throws Exception{
		try {
			for(Entry entry : this.entries.values()) {
				entry.filled = 0;
				entry.values = new long[entry.count];
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	/**
	 * Stores data in the key's next free slot. The key must have been seen in the first pass,
	 * because no entry is created here.
	 */
	public void add_SecondPass(int key, long data) throws Exception{
		try {
			this.lookupKey.key = key;
			Entry entry = this.entries.get(this.lookupKey);
			
			entry.values[entry.filled] = data;
			entry.filled++;
			
			if(entry.filled>entry.count)
				throw new Exception(strings[1]);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	/**
	 * Checks that every entry was filled exactly and that the counts add up to expectedTotal
	 * before anything is written.
	 */
	public void finished_SecondPass() throws Exception{
		try {
			long total = 0;
			int largestCount = 0;
			
			for(Entry entry : this.entries.values()) {
				if(entry.count!=entry.filled)
					throw new Exception(strings[3]);
				
				total += entry.count;
				largestCount = Math.max(largestCount, entry.count);
			}
			
			if(total!=this.expectedTotal)
				throw new Exception(strings[10]);
			
			// Write each entry's key and values to the buffer file, remembering its offset
			RandomAccessFile raf = new RandomAccessFile(this.bufferFileName, strings[4]);
			// One buffer sized for the largest entry is reused for every record; absolute puts
			// leave its position untouched between records.
			ByteBuffer bb = ByteBuffer_Shared.buffer(0, 4+8*largestCount);
			
			for(Entry entry : this.entries.values()) {
				
				// Each record starts where the previous one ended. For example, a key with 3
				// values takes 4+3*8 = 28 bytes, so the next offset is 28 higher.
				entry.offset = raf.getFilePointer();
				
				bb.putInt(0, entry.key);
				
				for(int i=0;i<entry.count;i++) {
					
					try {
						bb.putLong(4+i*8, entry.values[i]);
					}
					catch (Exception e) {
						throw e;
					}
				}
				
				raf.write(bb.array(), 0, 4+8*entry.count);
				// The values now live on disk and get reads them from there, so the array is
				// released.
				entry.values = null;
			}
			
			raf.close();
			
			raf = new RandomAccessFile(this.entryFileName, strings[4]);
			
			int magic = TraceTable_Huge_SingleColumnIndexer.magic;
			// Only the branch matching this fixed version runs. The table therefore gets 8-byte
			// offsets, and dataType becomes Long to match the 8-byte values just written.
			int version = 1002;
			
			raf.writeInt(magic);
			raf.writeInt(version);
			
			if(version==1000) {
				raf.writeInt(this.entries.size());
				for(Entry entry : this.entries.values()) {
					raf.writeInt(entry.key);
					raf.writeInt(entry.count);
					raf.writeInt((int) entry.offset);
				}
				
				this.dataType=DataType.Int;
			}
			
			if(version==1001) {
				raf.writeInt(this.entries.size());
				for(Entry entry : this.entries.values()) {
					raf.writeInt(entry.key);
					raf.writeInt(entry.count);
					raf.writeLong(entry.offset);
				}
				
				this.dataType=DataType.Long;
			}
			
			if(version==1002) {
				raf.writeInt(this.entries.size());
				for(Entry entry : this.entries.values()) {
					raf.writeInt(entry.key);
					raf.writeInt(entry.count);
					raf.writeLong(entry.offset);
				}
				
				this.dataType=DataType.Long;
			}
			
			raf.close();
			
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			
			this.ready = true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
		
	}
	
	/**
	 * Once ready, old-format indexes answer true for any key, and get then writes nothing for
	 * unknown keys. The new format also requires the key to be present and not overflowed.
	 */
	public boolean valid(int key) {
		try {
			if(!this.ready)
				return false;
			
			if(!this.isNewFormat)
				return true;
			
			this.lookupKey.key = key;
			
			if(!this.newEntries.containsKey(this.lookupKey))
				return false; //TODO: error
			
			EntryNew entry = this.newEntries.get(this.lookupKey);
			
			return !entry.overflowed;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	/**
	 * Deletes both files as well as emptying the maps, so calling it discards any previously saved
	 * index.
	 */
	public void clear() throws Exception{
		try {
			this.entries.clear();
			this.newEntries.clear();
			
			Tools_FileSystem.deleteFile(this.bufferFileName);
			Tools_FileSystem.deleteFile(this.entryFileName);

			this.ready = false;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
 	
	/**
	 * Both file names are built from baseName and suffix plus fixed parts taken from the string
	 * table.
	 */
	public static String fileNameBuffer(String baseName, String suffix){
		return baseName + strings[7] + suffix + strings[5];
	}
	
	public static String fileNameEntry(String baseName, String suffix){
		return baseName + strings[11] + suffix + strings[9];
	}
	
	private static final String[] strings;
	
	// Decodes the string table: two encoded blocks, each a sequence of length-prefixed parts
    static{
		String[] decoded = new String[12];
		int count = 0;
		
		String data = "";
		int dataLength = data.length();
		char partLength = '\u0010';
		int index = -1;
		int key = 16;
		boolean secondBlock = false;
		
		while(dataLength > 0) {
			index++;
			char[] chars = data.substring(index, index + partLength).toCharArray();
			
			// Each character is XORed with the block's key combined with one of seven masks,
			// chosen by the character's position modulo seven.
			for(int i=0;i<chars.length;i++) {
				int mask;
				switch(i % 7) {
					case 0:  mask = 108; break;
					case 1:  mask = 65; break;
					case 2:  mask = 95; break;
					case 3:  mask = 80; break;
					case 4:  mask = 110; break;
					case 5:  mask = 70; break;
					default: mask = 59; break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			
			decoded[count++] = new String(chars).intern();
			
			// The character after a part gives the next part's length. When the first block is
			// used up, the loop switches to the second block with its own starting length and key,
			// and it stops after the second block.
			if((index += partLength) < dataLength) {
				partLength = data.charAt(index);
				continue;
			}
			
			if(secondBlock)
				break;
			
			data = "";
			dataLength = data.length();
			partLength = '\u0018';
			index = -1;
			key = 112;
			secondBlock = true;
		}
		
		strings = decoded;
    }
}
