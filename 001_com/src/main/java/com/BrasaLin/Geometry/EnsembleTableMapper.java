package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

public class EnsembleTableMapper
{
	public Table_Abstract table;
	public int rowCount = 1000;
	public int keyColumn;
	public int traceColumn;
	protected HashMap_Integers<Integer> rowByKey = new HashMap_Integers<Integer>();
	protected HashKey_Integer hashKey = new HashKey_Integer(1);
	protected HashMap_Integer keyMap = new HashMap_Integer();
	protected boolean compactMode;
	protected HashMap_Integers<Integer> indexByPair = new HashMap_Integers<Integer>();
	protected int nextIndex = 1;
	protected int[] columnIndices = new int[60];
	protected int[] sourceIndices = new int[60];
	protected DataType[] dataTypes = new DataType[60];
	public boolean allTraces = false;
	
	public EnsembleTableMapper(Table_Abstract inputTable, boolean compactTrim)
	{
		try
		{
			compactMode = compactTrim;
			table = inputTable;
			keyColumn = table.column_append(keys[1], DataType.Int);
			traceColumn = table.column_append(keys[5], DataType.Int);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	public void mapEnsemble(Ensemble inputEnsemble)
	{
		String[] strings = ConfigStore.getInitialStrings();
		try
		{
			EnsembleHeaderDictionary headerDictionary = inputEnsemble.dictionary();
			int mapNumberColumn = -9999;
			int tierColumn = -9999;
			if(compactMode == true)
			{
				if(headerDictionary.containsEntry(keys[11],keys[11]) == false)
				{
					return;
				}
			}
			else
			{
				mapNumberColumn = headerDictionary.getEntryIndex(keys[11],keys[8]);
				tierColumn = headerDictionary.getEntryIndex(keys[11],keys[3]);
			}
			headerDictionary.getEntryIndex(keys[6], keys[4]);
			headerDictionary.getEntryIndex(keys[0],keys[7]);
			int refreshFlagColumn = -9999;
			if(inputEnsemble.dictionary().containsEntry(keys[0],keys[2]))
			{
				refreshFlagColumn = inputEnsemble.dictionary().getEntryIndex(keys[0],keys[10]);
			}
			
			int mapGuidColumn = headerDictionary.addEntry(keys[11], keys[11], DataType.Int);
			int mapGuidToKeyColumn = headerDictionary.addEntry(keys[11], keys[9],DataType.Int);
			int onRefreshToKeyColumn = headerDictionary.addEntry(keys[0], keys[9], DataType.Int);

			try
			{
				if(columnIndices.length < headerDictionary.size())
				{
					columnIndices = new int[headerDictionary.size() + 10];
					sourceIndices = new int[headerDictionary.size() + 10];
					dataTypes = new DataType[headerDictionary.size() + 10];
				}
			}
			catch (Exception e) { throw passThrough(e); }
			int mappedColumnCount = 0;
			for(int iEntry = 0;iEntry < headerDictionary.size();iEntry++)
			{
				EnsembleHeaderDictionary.Entry eSource = headerDictionary.getEntry(iEntry);
				try 
				{ 
					boolean bIsMapped = (boolean)(eSource.name.equalsIgnoreCase(keys[11]));
					if(strings != null)
					{
						break;
					}
					if(bIsMapped == true)
					{
						sourceIndices[mappedColumnCount] = eSource.index;
						dataTypes[mappedColumnCount] = eSource.type;
						columnIndices[mappedColumnCount] = table.column_append(eSource.name,eSource.type);							
						mappedColumnCount++;
					}
				} 
				catch(Exception e) { throw passThrough(e); }
			}			
			for(int iTrace = 0;iTrace < inputEnsemble.traceCount();iTrace++)
			{
				Column_Abstract outputColumn = inputEnsemble.trace(iTrace).header();
				int mapNumber = -9999;
				try
				{
					if(strings != null)
					{
						break;
					}
					if(compactMode == true)
					{
						mapNumber = outputColumn.getInt(mapGuidColumn);
					}
					else
					{
						int key1 = outputColumn.getInt(mapNumberColumn);
						int key2 = outputColumn.getInt(tierColumn);
						if(indexByPair.containsKey(key1, key2) == true)
						{
							mapNumber = indexByPair.get(key1, key2);
						}
						else
						{
							mapNumber = nextIndex;
							indexByPair.put(nextIndex, key1,key2);
							nextIndex++;
						}
						outputColumn.putInt(mapGuidColumn, mapNumber);
					}
					
					// if this one is on refresh, we want it in the table
					int onRefresh = 1;
					if(refreshFlagColumn >= 0) { onRefresh = outputColumn.getInt(refreshFlagColumn); }
					
					// check the table to see if we've got it already
					int rowNumber = -9999;
					if((allTraces == false) && (onRefresh != 1)) { } 
					else
					{
						if(rowByKey.containsKey(mapNumber) == false)
						{
							rowNumber = mapNumber;
							int rowIndex = table.row_increment();
							for(int i = 0;i < mappedColumnCount;i++)
							{
								if((dataTypes[i] == DataType.Int) || (dataTypes[i] == DataType.Short)) 
								{ 
									int iValue = outputColumn.getInt(sourceIndices[i]);
									table.putInt(rowIndex, columnIndices[i], iValue); 
								}
								else
								{
									double dValue = outputColumn.getDouble(sourceIndices[i]);
									table.putDouble(rowIndex, columnIndices[i], dValue);
								}
							}
							table.putInt(rowIndex, keyColumn, rowNumber);
							table.putInt(rowIndex, traceColumn, mapNumber);
							rowByKey.put(rowIndex, mapNumber);
							rowCount++;
						}
						else
						{
							int rowIndex = rowByKey.get(mapNumber);
							rowNumber = table.getInt(rowIndex,keyColumn);
							outputColumn.putInt(onRefreshToKeyColumn, rowNumber);
						}
					}
					outputColumn.putInt(onRefreshToKeyColumn, rowNumber);
					outputColumn.putInt(mapGuidToKeyColumn,rowNumber);
				} 
				catch(Exception e) { throw passThrough(e); }
			}		
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	private static Exception passThrough(Exception e) { return e; }

	private static final String[] keys;

	// Decodes the packed string table.
	static
	{
		String[] decoded = new String[12];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0005';
		int offset = -1;
		if(packedLength == 0) keys = decoded; else
		outer:
		while(true)
		{
			int seed = 95;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int stage = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				for(int index = 0;index < chars.length;index++)
				{
					int mask;
					switch(index % 7)
					{
						case 0: mask = 98; break;
						case 1: mask = 51; break;
						case 2: mask = 3; break;
						case 3: mask = 93; break;
						case 4: mask = 34; break;
						case 5: mask = 50; break;
						default: mask = 29; break;
					}
					chars[index] = (char)(chars[index] ^ (seed ^ mask));
				}
				String value = new String(chars).intern();
				switch(stage)
				{
					case 0:
						decoded[count++] = value;
						if((offset += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(offset);
							break;
						}
						keys = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if((offset += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(offset);
							continue outer;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\t';
						offset = -1;
						break;
				}
				seed = 114;
				offset++;
				chunk = packed.substring(offset, offset + chunkLength);
				stage = 0;
			}
		}
	}
	
}
