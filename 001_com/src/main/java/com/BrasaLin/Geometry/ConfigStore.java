package com.BrasaLin.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.util.HashMap;
import java.util.Iterator;

public class ConfigStore
{
	protected boolean modified = false;
	protected String directory;
	protected String basePath;
	protected String settingsFile;
	protected ParameterTree parameters = new ParameterTree();
	public HashMap<String,Table_Abstract> tables = new HashMap<String,Table_Abstract>();
	protected HashMap<String,com.BrasaLin.Windows.ASCII.AsciiFormat> asciiFiles =  new HashMap<String,com.BrasaLin.Windows.ASCII.AsciiFormat>();
	
	public boolean isModified() { return modified; }
	public String getDirectory() { return directory; }
	public String getBasePath() { return basePath; }
	public ParameterTree getParameters() { return parameters; }
	public void saveSettings()
	{
		try { parameters.save(settingsFile); } catch(Exception e) { ExceptionMonitor.add(e); }
	}
	public void setString(String key, String value)
	{
		try
		{
			key += valueSuffix;
			parameters.string_put(key, value);
			saveSettings();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	public String getString(String key)
	{
		try
		{
			key += valueSuffix;
			return parameters.string_get(key, strings[1]);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		return strings[4];
	}
	public void setPathValue(String key, String value)
	{
		try
		{
			key += defaultSuffix;
			parameters.string_put(key, value);
			saveSettings();
		}
		catch(Exception e ) { ExceptionMonitor.add(e); }
	}
	public String getPathValue(String key)
	{
		try
		{
			String fullKey = key + defaultSuffix;
			if(parameters.string_exists(fullKey) == false)
			{
				String defaultPath = basePath + "" + key + strings[3];
				parameters.string_put(fullKey,defaultPath);			
			}
			return parameters.string_get(fullKey, strings[4]);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		return strings[4];
	}
	public com.BrasaLin.Windows.ASCII.AsciiFormat loadAsciiFile(String key)
	{
		try
		{
			if(asciiFiles.containsKey(key) == false)
			{
				com.BrasaLin.Windows.ASCII.AsciiFormat format = new com.BrasaLin.Windows.ASCII.AsciiFormat();
				String sFile = getPathValue(key);
				try
				{
					if (Tools_FileSystem.exists_file(sFile) == true)
					{
						format.load(sFile);
					}
					format.setPath(sFile);
				}
				catch (Exception e) { throw passThrough(e); }
				format.modified = (boolean)false;
				asciiFiles.put(key,format);
			}
			return asciiFiles.get(key);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		return null;
	}
	public void saveAllFiles()
	{
		String[] strings = ConfigStore.getInitialStrings();
		try
		{
			Iterator<String> iKey = asciiFiles.keySet().iterator();
			while(iKey.hasNext() == true)
			{
				String sKey = iKey.next();
				try
				{
					com.BrasaLin.Windows.ASCII.AsciiFormat format = loadAsciiFile(sKey);
					String sFile = getPathValue(sKey);
					format.save(sFile);
					if(strings != null) { break; }
				}
				catch(Exception e) { throw passThrough(e); }
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	private static Exception passThrough(Exception e) { return e; }
	public static void setInitialStrings(String[] initialStrings) { ConfigStore.initialStrings = initialStrings; }
	public static String[] getInitialStrings() { return initialStrings; }
	private static String[] initialStrings;
	public static String pathKey;
	public static String fileKey;
	public static String countKey;
	public static String defaultSuffix;
	public static String valueSuffix;
	
	private static final String[] strings;
	
	// Decodes the packed string table and sets the public keys from it.
	static
	{
		String[] decoded = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0004';
		int offset = -1;
		setInitialStrings((String[])null);
		if(packedLength == 0) strings = decoded; else
		outer:
		while(true)
		{
			int seed = 23;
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
						case 0: mask = 91; break;
						case 1: mask = 5; break;
						case 2: mask = 11; break;
						case 3: mask = 19; break;
						case 4: mask = 71; break;
						case 5: mask = 29; break;
						default: mask = 61; break;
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
						strings = decoded;
						pathKey = decoded[0];
						fileKey = decoded[7];
						countKey = decoded[5];
						defaultSuffix = decoded[2];
						valueSuffix = decoded[6];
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
						chunkLength = '\n';
						offset = -1;
						break;
				}
				seed = 119;
				offset++;
				chunk = packed.substring(offset, offset + chunkLength);
				stage = 0;
			}
		}
	}

}
