package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Map.HashKey_TwoInt;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class TraceTable_TwoColumnIndexer {
	protected String bufferFileName = "";		// buffer of all of the data for looking up values
	protected String entryFileName = "";		// buffer info for looking up values
	protected String tableName;
	protected String firstColumnName;
	protected String secondColumnName;
	
	protected HashKey_TwoInt lookupKey = new HashKey_TwoInt(0, 0);
	protected HashMap<HashKey_TwoInt, Entry> entries = new HashMap<HashKey_TwoInt, Entry>();
	protected ByteBuffer dataBuffer;
	protected int expectedValueCount = 0;
	protected int readCount = 0;
	protected int dataSize = 0;
	
	protected boolean ready = false;
	
	private static final String[] strings;
	
	static {
		// decodes the string table, stored as length-prefixed chunks in two blocks
		String[] decoded = new String[13];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0002';
		int position = -1;
		int key = 71;
		boolean secondBlock = false;
		while(dataLength > 0){
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for(int charIndex = 0; charIndex < chars.length; charIndex++){
				int mask;
				switch(charIndex % 7){
					case 0:
						mask = 77;
						break;
					case 1:
						mask = 44;
						break;
					case 2:
						mask = 27;
						break;
					case 3:
						mask = 100;
						break;
					case 4:
						mask = 2;
						break;
					case 5:
						mask = 31;
						break;
					default:
						mask = 82;
						break;
				}
				chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if((position += chunkLength) < dataLength){
				chunkLength = data.charAt(position);
				continue;
			}
			if(secondBlock){
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\u000b';
			position = -1;
			key = 72;
			secondBlock = true;
		}
		strings = decoded;
	}
	
	public boolean valid(){
		return(ready);
	}
	
	public TraceTable_TwoColumnIndexer(String tableName, String firstColumnName, String secondColumnName) throws Exception{
		try{
			this.firstColumnName = firstColumnName;
			this.secondColumnName = secondColumnName;
			this.tableName = tableName;
			
			// create a filename for the buffer and index file
			this.bufferFileName = this.fileNameBuffer(tableName, firstColumnName, secondColumnName);
			this.entryFileName = this.fileNameEntry(tableName, firstColumnName, secondColumnName);
			
			// clear our data if not present
			if(!(Tools_FileSystem.exists_file(this.bufferFileName) && Tools_FileSystem.exists_file(this.entryFileName))){
				this.clear();
			}else{
				this.readEntries();
				this.ready = true;
			}
		}catch(Exception e){ExceptionMonitor.add(e); throw e;}
	}
	
	public void clear() throws Exception{
		// clears the data from the table
		try{
			this.entries.clear();
			Tools_FileSystem.deleteFile(this.bufferFileName);
			Tools_FileSystem.deleteFile(this.entryFileName);
			this.ready = false;
		}catch(Exception e){ExceptionMonitor.add(e); throw e;}
	}
	
	protected void readEntries() throws Exception{
		// called to read the entry index
		try{
			// init object	
			this.entries.clear();
		
			// open the file
			RandomAccessFile file = new RandomAccessFile(this.entryFileName, strings[9]);
			
			// read file header
			int magicNumber = 434324;
			int magicNumber_value = file.readInt();
			int version_value = file.readInt();
						
			if(magicNumber_value != magicNumber){file.close(); throw new Exception(strings[1]);}
			if(version_value == 1000){
				// read number of entries			
				int numberOfEntries = file.readInt();
				
				// read each entry
				for(int entryCount = 0; entryCount < numberOfEntries; entryCount++){
					Entry newEntry = new Entry(0, 0);
					newEntry.firstKey = file.readInt();
					newEntry.secondKey = file.readInt();
					newEntry.valueCount = file.readInt();
					newEntry.offset = file.readInt();
					
					// internally record the entry
					this.entries.put(new HashKey_TwoInt(newEntry.firstKey, newEntry.secondKey), newEntry);
				}
				file.close();
			}else{
				file.close();
				throw new Exception(strings[11]);
			}
		}catch(Exception e){ExceptionMonitor.add(e); throw e;}
	}
	
	public static String fileNameBuffer(String tableName, String firstColumnName, String secondColumnName){
		return(tableName + strings[12] + firstColumnName + "" + secondColumnName + strings[5]);
	}
	public static String fileNameEntry(String tableName, String firstColumnName, String secondColumnName){
		return(tableName + strings[3] + firstColumnName + "" + secondColumnName + strings[6]);
	}
	public int get(int firstKey, int secondKey, int firstIndex, Column_Abstract targetColumn) throws Exception{  
		try{
			// create a lookup key
			this.lookupKey.setKey(firstKey, secondKey);
					
			// check that key exists
			if(this.entries.containsKey(this.lookupKey) == false){
				return(firstIndex);
			}
		
			// get entry for this key
			Entry entry = this.entries.get(this.lookupKey);
			int entryStartPosition  = entry.offset;		// each entry stores its own buffer offset
			int readBlockSize = 4 + 4 + (entry.valueCount * 4);
			
			// create a buffer with the entry data
			ByteBuffer entryBuffer = ByteBuffer_Shared.buffer(0, readBlockSize);
		
			// open the buffer file and read entry data
			RandomAccessFile file = new RandomAccessFile(this.bufferFileName, strings[9]);
			file.seek(entry.offset);
			file.read(entryBuffer.array(), 0, readBlockSize);
			file.close();
		
			// error check values in entry (two keys)
			int firstKeyCheck = entryBuffer.getInt();
			int secondKeyCheck = entryBuffer.getInt();
		
			if(firstKeyCheck != firstKey){throw new Exception(strings[4]);}
			if(secondKeyCheck != secondKey){throw new Exception(strings[2]);}
		
			// read data into target column		
			int currentIndex = firstIndex;
			for(int valueCount = 0; valueCount < entry.valueCount; valueCount++){
				// read value
				int value = entryBuffer.getInt();
				
				// store value
				targetColumn.putInt(currentIndex, value);
				currentIndex++;
			}
		
			// adjust index
			int newFirstIndex = firstIndex + entry.valueCount;
		
			// return new index
			return(newFirstIndex);
		}catch(Exception e){ExceptionMonitor.add(e); throw e;}
	}
	
	public void prepare_FirstPass(int expectedValueCount) throws Exception {
		// first step in recording the indexing, this determines how much space will be
		// needed to store data.
		//
		// this function and the next are called once per key.  The index recorded
		// here is how many values exist in the second column for each of the given keys.
		// It is stored with the key (entry.).
		try{
			// clear the data structures
			this.clear();
			
			// remember expected size
			this.expectedValueCount = expectedValueCount;
		}catch(Exception e){ExceptionMonitor.add(e); throw e;}
	}
	
	public void add_FirstPass(int firstKey, int secondKey) throws Exception {
		// first step in recording the indexing, this determines how much space will be
		// needed to store data.
		//
		// this function and the previous are called once per key.  The index recorded
		// here is how many values exist in the second column for each of the given keys.
		// It is stored with the key (entry.).
		
		try{
			try{
				// create a lookup key
				this.lookupKey.setKey(firstKey, secondKey);
				
				// add key if not present
				if(this.entries.containsKey(this.lookupKey) == false){
					this.entries.put(new HashKey_TwoInt(firstKey, secondKey), new Entry(firstKey, secondKey));
				}
			}catch(Exception e){throw e;}
			
			// record the new count (increment the number of values for this key)
			Entry targetEntry = this.entries.get(this.lookupKey);
			targetEntry.valueCount++;
		}catch(Exception e){ExceptionMonitor.add(e); throw e;}
	}
	
	
	public void prepare_SecondPass() throws Exception{
		// the recording process needs to prep some new data structures prior to
		// the second pass of values.  This allocates space for the buffer that
		// will store all of the data, as well as sets up the structure (i.e. offsets
		// for the entries etc).
		
		// calculate offset values and sizes
		try{
			// determine needed size
			this.dataSize = (8 * this.entries.size()) + (4 * this.expectedValueCount);
			
			// allocate space
			this.dataBuffer = ByteBuffer.allocate(this.dataSize);
			
			// initialize offsets, write keys to buffer
			int offset = 0;
			for(Entry entry : this.entries.values()){
				// set initial buffer value count
				entry.writtenCount = 0;

				// calculate offset for each value, set internal values at same time
				entry.offset = offset;
				this.dataBuffer.putInt(offset, entry.firstKey);
				this.dataBuffer.putInt(offset+4, entry.secondKey);
				offset = offset + 8 + (4 * entry.valueCount);
			}
		}catch(Exception e){ExceptionMonitor.add(e); throw e;}
	}
	
	public void add_SecondPass(int firstKey, int secondKey, int value) throws Exception{ 
		// again the drill is (almost) the same as the first pass, except that a buffer
		// has been allocated and key values stored, so this function only writes the
		// second column values in the buffer.
		
		try{
			// create a lookup key
			this.lookupKey.setKey(firstKey, secondKey);
			
			// retrieve entry			
			Entry entry = this.entries.get(this.lookupKey);
			
			// here do not need to put the keys in buffer, as it's already done
			int writePosition = entry.offset + 8 + (4 * entry.writtenCount);
			
			// write value
			try{
				this.dataBuffer.putInt(writePosition, value);
				entry.writtenCount++;
			}catch(Exception e){throw e;}
		
			// check that no more values were written than were counted in the first pass
			if(entry.writtenCount > entry.valueCount){throw new Exception(strings[7]);}
		}catch(Exception e){ExceptionMonitor.add(e); throw e;}
	}
	
	public void finished_SecondPass()throws Exception{
		// math checks out for both rounds, so now write this all to disk,
		// starting with the data in the buffer, which is the data
		// for each key stored in a binary format.
		try{
			
			// overall check of entries
			int sumOfValueCounts = 0;
			for(Entry entry : this.entries.values()){
				// consistency
				if(entry.valueCount != entry.writtenCount){throw new Exception(strings[8]);}
				sumOfValueCounts += entry.valueCount;
			}
			if(sumOfValueCounts != this.expectedValueCount){throw new Exception(strings[10]);}
			
			// write to disk, data buffer
			RandomAccessFile bufferFile = new RandomAccessFile(this.bufferFileName, strings[0]);
			bufferFile.write(this.dataBuffer.array(), 0, this.dataSize);
			bufferFile.close();
			this.dataBuffer = null;
			
			// write entries
			RandomAccessFile entriesFile = new RandomAccessFile(this.entryFileName, strings[9]);
			int magicNumber = 434324;
			int version = 1000;
			entriesFile.writeInt(magicNumber);
			entriesFile.writeInt(version);
			if(version == 1000){
				// implies:
				// 		1000: total number of records in this file [int]
				//		For each record:
				//			firstKey [int]
				//			secondKey [int]
				//			numberOfValuesInIndex [int]
				//			offsetIntoDataBufferInBytes [int]
				
				// write the lookup table, first the number of records
				entriesFile.writeInt(this.entries.size());
				
				// write the records
				for(Entry entry : this.entries.values()){
					entriesFile.writeInt(entry.firstKey);
					entriesFile.writeInt(entry.secondKey);
					entriesFile.writeInt(entry.valueCount);
					entriesFile.writeInt(entry.offset);
				}
			}
			entriesFile.close();
			
			// release the dropped buffer
			System.gc();
			
			// set ready state
			this.ready = true;
		}catch(Exception e){ExceptionMonitor.add(e); throw e;}
	}
	
	// predicate holder: the normal path of the indexers and wrappers needs null
	private static int[] savedArgs = null;
	public static int[] getSavedArgs(){ return savedArgs; }
	
	// entry data structure
	protected class Entry{
		public int firstKey;
		public int secondKey;
		public int valueCount = 0;
		public int writtenCount = 0;
		public int offset = 0;
		
		public Entry(int firstKey, int secondKey){
			this.firstKey = firstKey;
			this.secondKey = secondKey;
		}
	}
		
	
}
