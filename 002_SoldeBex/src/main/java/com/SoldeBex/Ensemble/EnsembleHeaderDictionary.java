package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class EnsembleHeaderDictionary implements Serializable {
	protected ArrayList<Entry> removedEntries;
	protected ArrayList<Entry> entries;
	
	public EnsembleHeaderDictionary () {
		this.entries = new ArrayList<>();
		this.removedEntries = new ArrayList<>();
	}
	
	protected EnsembleHeaderDictionary(EnsembleHeaderDictionary sampleDictionary, ArrayList<Entry> headerList) throws Exception {
		int flag = Ensemble.getPrimaryFlowFlag();
		
		try {
			this.entries = new ArrayList<>();
			this.removedEntries = new ArrayList<>();
			
			Iterator<Entry> itr = headerList.iterator();
			boolean interrupted = false;
			
			while (itr.hasNext()) {
				Entry entry = itr.next();
				try { 
					addEntry(entry.name, entry.value, entry.type, entry.priority);
					if (flag != 0) {
						interrupted = true;
						break;
					}
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			
			// An interrupted copy goes on indexing the remaining header entries
			if (!interrupted)
				itr = this.entries.iterator();
			
			while (itr.hasNext()) {
				Entry en = itr.next();
				try {
					en.index = sampleDictionary.getEntryIndex(en.name, en.value);
					if (flag != 0)
						return;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public int size( ) {
		return this.entries.size( );
	}
	
	public void print( ) {
		int flag = Ensemble.getPrimaryFlowFlag();
		
		try {
			for (int i = 0; i < this.entries.size(); i++) {
				Entry entry = getEntry(i);
				System.out.println(strings[3] + i + strings[6] + entry.name + strings[4] + entry.value + strings[4] + entry.type);
				if (flag != 0)
					break;
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);	
			e.printStackTrace();
		}
	}
	
	public Entry getEntry(int index) throws Exception {
		try {
			return this.entries.get(index);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public void clear( ) {
		int flag = Ensemble.getSecondaryFlowFlag();
		
		try {
			this.removedEntries.clear();
			
			for (Entry entry : this.entries) {
				try {
					this.removedEntries.add(entry);
					if (flag == 0)
						return;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			
			this.entries.clear();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public EnsembleHeaderDictionary createExactCopy() throws Exception { 
		try {
			return new EnsembleHeaderDictionary(this, this.entries);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public boolean compare(EnsembleHeaderDictionary headerDictionary)  {
		int flag = Ensemble.getSecondaryFlowFlag();
		
		try {
			if (headerDictionary == null)
				return false;
			
			for (Entry fromList : this.entries) {
				try {
					if (flag == 0)
						break;
					if (headerDictionary.containsEntry(fromList.name, fromList.value) == false)
						return false;
					if (headerDictionary.getEntryIndex(fromList.name, fromList.value) != 
						this.getEntryIndex(fromList.name, fromList.value))
						return false;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			
			ArrayList<Entry> headerList = headerDictionary.getList();
			
			for (Entry entry : headerList) {
				try {
					boolean contained = this.containsEntry(entry.name, entry.value);
					if (flag == 0)
						return contained;
					if (contained == false)
						return false;
					if (headerDictionary.getEntryIndex(entry.name, entry.value) != 
						this.getEntryIndex(entry.name, entry.value))
						return false;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			return true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	protected ArrayList<Entry> getList() {
		return this.entries;
	}
	
	public ArrayList<Entry> getListOfColumns(String tableName) throws Exception {
		int flag = Ensemble.getPrimaryFlowFlag();
		
		try {
			ArrayList<Entry> entryList = new ArrayList<>();
			
			for (Entry entry : this.entries) {
				try {
					if (tableName.equals(entry.name)) {
                       entryList.add(entry);
					}
					if (flag != 0)
						break;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			return entryList;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public ArrayList<String> getListOfColumnNames(String tableName, String prefix) throws Exception {
		int flag = Ensemble.getSecondaryFlowFlag();
		
		try {
			ArrayList<String> columnNames = new ArrayList<>();
			
			prefix = prefix.toUpperCase();
			
			for (Entry entry : this.entries) {
				try {
					if (flag == 0)
						return columnNames;
					if (tableName.equals(entry.name)) {
						try {
                           if (entry.value.toUpperCase().startsWith(prefix)) {
                               columnNames.add(entry.value);
                           }
						}
						catch (Exception e) {
							throw passException(e);
						}
					}  
					if (flag == 0)
						break;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			Collections.sort(columnNames);
			return columnNames;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public ArrayList<String> getListOfColumnNames(String tableName) throws Exception {
		int flag = Ensemble.getSecondaryFlowFlag();
		
		try {
			ArrayList<String> columnNames = new ArrayList<>();
			
			for (Entry entry : this.entries) {
				try {
					if (flag == 0)
						return columnNames;
					if (tableName.equals(entry.name)) {
                       columnNames.add(entry.value);
					}
					if (flag == 0)
						break;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			Collections.sort(columnNames);
			return columnNames;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public ArrayList<String> getListOfFirstBreakNames( ) throws Exception {
		int flag = Ensemble.getPrimaryFlowFlag();
		
		try {
			ArrayList<String> columnNames = new ArrayList<>();
			
			for (Entry entry : this.entries) {

				try {
					if (flag != 0)
						return columnNames;
					if (entry.name.equalsIgnoreCase(strings[1])){
						try {
                           if (entry.value.startsWith(strings[5]))
                               columnNames.add(entry.value);
						}
						catch (Exception e) {
							throw passException(e);
						}
					} 
					if (flag != 0)
						break;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			Collections.sort(columnNames);
			return columnNames;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public ArrayList<String> getListOfTableNames( ) throws Exception {
		int flag = Ensemble.getSecondaryFlowFlag();
		
		try {
			ArrayList<String> tableNames = new ArrayList<>();

			HashMap<String, String> dictionary = new HashMap<>();

			for (Entry entry : this.entries) {
				try {
					if (flag == 0)
						return tableNames;
					if (entry.name.equalsIgnoreCase(strings[0])) {
						continue;
					}
					else {
						try {
                           if (dictionary.containsKey(entry.name) == false) {
                               dictionary.put(entry.name, entry.name);
                               tableNames.add(entry.name);
                           }
						}
						catch (Exception e) {
							throw passException(e);
						}
					}
					if (flag == 0)
						break;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			
			Collections.sort(tableNames);
			return tableNames;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public boolean containsEntry(String name, String value) throws Exception {
		int flag = Ensemble.getPrimaryFlowFlag();
		
		try {
			try {
				if (name == null || value == null)
					return false;
			}
			catch (Exception e) {
				throw passException(e);
			}

			for (Entry en : this.entries) {
				try {
					boolean nameMatches = name.equalsIgnoreCase(en.name);
					if (flag != 0)
						return nameMatches;
					if (nameMatches) {
						try {
                           if (value.equalsIgnoreCase(en.value))
                               return true;
						}
						catch (Exception e) {
							throw passException(e);
						}
					}
					if (flag != 0)
						return false;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			return false;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public int addEntry(String name, String value, DataType type) throws Exception {
		return addEntry(name, value, type, 1);
	}
	
	public int addEntry(String name, String value, DataType type, int priority) throws Exception {
		int flag = Ensemble.getSecondaryFlowFlag();
		
		try {
			if (type == DataType.Long){
				int i;
				i = 0;
				i++;
			}
			try {
				if (name.length() < 1)
					throw new Exception(strings[8]);
				
				if (value.length() < 1)
					throw new Exception(strings[8]);
			}
			catch (Exception e) {
				throw passException(e);
			}
			
			Iterator<Entry> itr = this.entries.iterator();
			boolean qualify = false;
			boolean candidatePending = false;
			
			while (itr.hasNext()) {
				Entry entry = itr.next();
				try {
					qualify = name.equalsIgnoreCase(entry.name);
					if (flag == 0) {
						candidatePending = true;
						break;
					}
					if (qualify) {
						try { 
							if (value.equalsIgnoreCase(entry.value))
								return entry.index;
						}
						catch (Exception e) {
							throw passException(e);
						}
					}
				}
				catch (Exception e) {
					throw passException(e);
				}
			}

			// Otherwise look for a previously removed entry that can be restored
			if (!candidatePending) {
				itr = this.removedEntries.iterator();
				qualify = itr.hasNext();
			}
			
			while (qualify) {
				Entry entry = itr.next();
				if (flag == 0) {
					this.entries.add(entry);
					return entry.index;
				}
				try {
					if (name.equalsIgnoreCase(entry.name) && value.equalsIgnoreCase(entry.value) && type == entry.type) {
						entry.index = this.entries.size();
						this.entries.add(entry);
						removedEntries.remove(entry);
						return entry.index;
					}
				}
				catch (Exception e) {
					throw passException(e);
				}
				qualify = itr.hasNext();
			}
			
			Entry entry = new Entry(name, value, type, this.entries.size(), priority);
			this.entries.add(entry);
			return entry.index;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public DataType getPreferredType(String name, String value) throws Exception {
		int flag = Ensemble.getPrimaryFlowFlag();
		
		try {
			for (Entry entry : this.entries) {

				try {
					if (name.equalsIgnoreCase(entry.name)) {
					    if (value.equalsIgnoreCase(entry.value))
					    	return entry.type;
					}
					if (flag != 0) {
						throw new Exception(strings[2]);
					}
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			throw new Exception(strings[2]);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);			
			throw e;
		}
	}
	
	public int getEntryIndex(String name, String value) throws Exception {
		int flag = Ensemble.getSecondaryFlowFlag();
		
		try {
			for (Entry en : this.entries) {
				try {
					if (name.equalsIgnoreCase(en.name)) {
						try {
							if (value.equalsIgnoreCase(en.value))
								return en.index;
						}
						catch (Exception e) {
							throw passException(e);
						}						
					}
					if (flag == 0)
						break;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			throw new Exception(strings[7]);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public int getIndexInListArray(String name, String value) throws Exception {
		int flag = Ensemble.getPrimaryFlowFlag();
		
		try {
			for (int i = 0; i < this.entries.size(); i++) {
				Entry entry = this.entries.get(i);
				try {
					if (name.equalsIgnoreCase(entry.name)) {
					    if (value.equalsIgnoreCase(entry.value))
					    	return i;
					}
					if (flag != 0) {
						throw new Exception(strings[7]);
					}
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			throw new Exception(strings[7]);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);			
			throw e;
		}
	}
	
	public int getEntryIndex_ReturnInvalid(String name, String value) throws Exception {
		int flag = Ensemble.getPrimaryFlowFlag();
		
		try {
			for (Entry entry : this.entries) {
				try {
					boolean nameMatches = name.equalsIgnoreCase(entry.name);
					if (flag != 0)
						return nameMatches ? 1 : 0;
					if (nameMatches) {
					    if (value.equalsIgnoreCase(entry.value)) 
					    	return entry.index;
					}
					if (flag != 0)
						return -9999;
				}
				catch (Exception e) {
					throw passException(e);
				}
			}
			return -9999;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	private static Exception passException(Exception exception) { 
		return exception;
	}
	
	public static class Entry implements Serializable {
		public String name;
		public String value;
		public DataType type;
		public int index = -999999;
		
		public DataType alternateType;
		public int unusedOffset = -999;
		
		public int priority = 1;
		
		public Entry(String name, String value, DataType type, int index) { 
			this.name = name; 
			this.value = value;
			this.type = type; 
			this.index = index;

			boolean priorityFriendly = false;
			
			if (this.value.equals(labels[3]))
				priorityFriendly = true;
			else if (this.value.equals(labels[1]))
				priorityFriendly = true;
			
			if (!priorityFriendly) {
				priority = 1;
			}
		}
		
		public Entry(String name, String value, DataType type, int index, int priority) { 
			this.name = name; 
			this.value = value;
			this.type = type; 
			this.index = index; 
			this.priority = priority;

			boolean priorityFriendly = false;
			
			if (this.value.equals(labels[0]))
				priorityFriendly = true;
			else if (this.value.equals(labels[2]))
				priorityFriendly = true;
			
			if (!priorityFriendly) {
				priority = 1;
			}
		}

		public Entry createExactCopy() { 
			return new Entry(this.name, this.value, this.type, this.index, this.priority);
		}
		
		private static final String[] labels;
		
		static {
			String[] decoded = new String[4];
			int count = 0;
			String source = "";
			int sourceLength = "".length();
			char chunkLength = '\t';
			int position = -1;
			outer:
			while (sourceLength > 0) {
				int key = 50;
				position++;
				String chunk = source.substring(position, position + chunkLength);
				int mode = -1;
				while (true) {
					char[] chars = chunk.toCharArray();
					int charCount = chars.length;
					int index = 0;
					while (true) {
						if (charCount <= index) {
							String text = new String(chars).intern();
							switch (mode) {
								case 0:
									decoded[count++] = text;
									if ((position += chunkLength) < sourceLength) {
										chunkLength = source.charAt(position);
										break;
									}
									break outer;
								default:
									decoded[count++] = text;
									if ((position += chunkLength) < sourceLength) {
										chunkLength = source.charAt(position);
										continue outer;
									}
									source = "";
									sourceLength = "".length();
									chunkLength = '\r';
									position = -1;
									break;
							}
							key = 77;
							position++;
							chunk = source.substring(position, position + chunkLength);
							mode = 0;
							break;
						}
						int mask;
						switch (index % 7) {
							case 0:
								mask = 115;
								break;
							case 1:
								mask = 66;
								break;
							case 2:
								mask = 88;
								break;
							case 3:
								mask = 12;
								break;
							case 4:
								mask = 21;
								break;
							case 5:
								mask = 76;
								break;
							default:
								mask = 39;
								break;
						}
						chars[index] = (char) (chars[index] ^ (key ^ mask));
						index++;
					}
				}
			}
			labels = decoded;
		}
	}
	
	private final static String[] strings;
	
	static {
		String[] decoded = new String[9];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		outer:
		while (sourceLength > 0) {
			int key = 121;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String text = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[count++] = text;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									break;
								}
								break outer;
							default:
								decoded[count++] = text;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									continue outer;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\u0014';
								position = -1;
								break;
						}
						key = 83;
						position++;
						chunk = source.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 113;
							break;
						case 1:
							mask = 105;
							break;
						case 2:
							mask = 84;
							break;
						case 3:
							mask = 31;
							break;
						case 4:
							mask = 108;
							break;
						case 5:
							mask = 67;
							break;
						default:
							mask = 85;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
		strings = decoded;
	}
}
