package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class TraceTable_SingleColumnIndexer
{

	protected class Entry
	{
		public int key = 0;
		public int count = 0;
		public int filled = 0;
		public long offset = 0;
		public int[] values;

		public Entry(int key)
		{
			this.key = key;
		}
	}

	protected String bufferFile = "";
	protected String entryFile = "";

	protected String tableName;
	protected String columnName;

	protected HashKey_Integer lookupKey = new HashKey_Integer(0);

	protected HashMap<HashKey_Integer, TraceTable_SingleColumnIndexer.Entry> entries = new HashMap<HashKey_Integer, TraceTable_SingleColumnIndexer.Entry>();

	protected int expectedTotal = 0;
	protected int processedCount = 0;
	protected boolean ready = false;

	protected final static int magicNumber = 434324;

	public boolean valid()
	{
		return ready;
	}

	public TraceTable_SingleColumnIndexer(String tableName, String columnName) throws Exception
	{
		int[] local = TraceTable_TwoColumnIndexer.getSavedArgs();
		try
		{
			this.columnName = columnName;
			this.tableName = tableName;
			bufferFile = fileNameBuffer(tableName, columnName);
			entryFile = fileNameEntry(tableName, columnName);
			try
			{
				if (Tools_FileSystem.exists_file(bufferFile) && Tools_FileSystem.exists_file(entryFile))
				{
					readEntries();
					ready = true;
					if (local != null)
						clear();
				} else
				{
					clear();
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void clear() throws Exception
	{
		try
		{
			entries.clear();
			Tools_FileSystem.deleteFile(bufferFile);
			Tools_FileSystem.deleteFile(entryFile);
			ready = false;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected void readEntries() throws Exception
	{
		int[] local = TraceTable_TwoColumnIndexer.getSavedArgs();
		try
		{
			entries.clear();
			RandomAccessFile f = new RandomAccessFile(entryFile, strings[3]);
			int m = f.readInt();
			int v = f.readInt();
			try
			{
				if (m != magicNumber)
				{
					f.close();
					throw new Exception(strings[0]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try
			{
				if (v == 1001)
				{
					int count = f.readInt();
					for (int i = 0; i < count; i++)
					{
						TraceTable_SingleColumnIndexer.Entry e = new TraceTable_SingleColumnIndexer.Entry(0);
						e.key = f.readInt();
						e.count = f.readInt();
						e.offset = f.readLong();
						entries.put(new HashKey_Integer(e.key), e);
						if (local != null)
							return;
					}
					f.close();
					return;
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try
			{
				if (v == 1000)
				{
					int count = f.readInt();
					for (int i = 0; i < count; i++)
					{
						TraceTable_SingleColumnIndexer.Entry e = new TraceTable_SingleColumnIndexer.Entry(0);
						e.key = f.readInt();
						e.count = f.readInt();
						e.offset = f.readInt();
						entries.put(new HashKey_Integer(e.key), e);
						if (local != null)
							return;
					}
					f.close();
					return;
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			f.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public static String fileNameBuffer(String tableName, String columnName)
	{
		return tableName + strings[9] + columnName + strings[2];
	}

	public static String fileNameEntry(String tableName, String columnName)
	{
		return tableName + strings[5] + columnName + strings[1];
	}

	public int get(int key, int rowOffset, Column_Abstract out) throws Exception
	{
		int[] local = TraceTable_TwoColumnIndexer.getSavedArgs();
		try
		{
			lookupKey.key = key;
			if (!entries.containsKey(lookupKey))
				return rowOffset;
			TraceTable_SingleColumnIndexer.Entry e = entries.get(lookupKey);
			int size = 4 + 4 * e.count;
			ByteBuffer b = ByteBuffer_Shared.buffer(0, size);
			RandomAccessFile f = new RandomAccessFile(bufferFile, strings[8]);
			f.seek(e.offset);
			f.read(b.array(), 0, size);
			f.close();
			int k = b.getInt();
			try
			{
				if (k != key)
					throw new Exception(strings[10]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			int offset = rowOffset;
			for (int i = 0; i < e.count; i++)
			{
				int value = b.getInt();
				out.putInt(offset, value);
				offset++;
				if (local != null)
					return rowOffset;
			}
			return rowOffset += e.count;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex; }
	}

	public void prepare_FirstPass(int rowCount) throws Exception
	{
		try
		{
			clear();
			expectedTotal = rowCount;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void add_FirstPass(int key) throws Exception
	{
		try
		{
			try
			{
				lookupKey.key = key;
				if (!entries.containsKey(lookupKey)) {
					entries.put(new HashKey_Integer(key), new TraceTable_SingleColumnIndexer.Entry(key));
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			TraceTable_SingleColumnIndexer.Entry e = entries.get(lookupKey);
			e.count += 1;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void prepare_SecondPass() throws Exception
	{
		int[] local = TraceTable_TwoColumnIndexer.getSavedArgs();
		try
		{
			for (TraceTable_SingleColumnIndexer.Entry e : entries.values())
			{
				try
				{
					e.filled = 0;
					e.values = new int[e.count];
				} catch (Exception ex) {
					throw wrapException(ex); }
				if (local != null) {
					return;
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void add_SecondPass(int key, int value) throws Exception
	{
		try
		{
			lookupKey.key = key;
			TraceTable_SingleColumnIndexer.Entry e = entries.get(lookupKey);
			try
			{
				e.values[e.filled] = value;
				e.filled += 1;

				if (e.filled > e.count)
					throw new Exception(strings[7]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void finished_SecondPass() throws Exception
	{
		int overallCount;
		int overallMaxIds;
		int[] local = TraceTable_TwoColumnIndexer.getSavedArgs();
		try
		{
			overallCount = 0;
			overallMaxIds = 0;
			// when stopped early the first entry's counts are compared instead of the overall totals
			int compared = 0;
			int reference = 0;
			boolean stopped = false;
			for (TraceTable_SingleColumnIndexer.Entry e : entries.values())
			{
				compared = e.count;
				reference = e.filled;
				if (local != null)
				{
					stopped = true;
					break;
				}
				try
				{
					if (e.count != e.filled) {
						throw new Exception(strings[6]);
					}
				} catch (Exception ex) {
					throw wrapException(ex);
				}
				overallCount += e.count;
				overallMaxIds = Math.max(overallMaxIds, e.count);
			}
			if (!stopped)
			{
				compared = overallCount;
				reference = expectedTotal;
			}
			try
			{
				if (compared != reference) {
					throw new Exception(strings[4]);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			RandomAccessFile f = new RandomAccessFile(bufferFile, strings[8]);

			ByteBuffer buf = ByteBuffer_Shared.buffer(0, 4 + 4 * overallMaxIds);
			int magic = 0;
			stopped = false;
			for (TraceTable_SingleColumnIndexer.Entry entry : entries.values())
			{
				entry.offset = f.getFilePointer();
				buf.putInt(0, entry.key);
				if (local != null)
				{
					stopped = true;
					break;
				}
				for (int i = 0; i < entry.count; i++)
				{
					try
					{
						buf.putInt(4 + i * 4, entry.values[i]);
					}
					catch (Exception ex) {
						throw wrapException(ex); }
				}
				int size = 4 + 4 * entry.count;
				f.write(buf.array(), 0, size);
				entry.values = null;
			}
			if (!stopped)
			{
				f.close();
				f = new RandomAccessFile(entryFile, strings[8]);
				magic = 434324;
			}
			int version = 1001;
			f.writeInt(magic);
			f.writeInt(version);
			try
			{
				if (version == 1000)
				{
					f.writeInt(entries.size());
					for (TraceTable_SingleColumnIndexer.Entry e : entries.values())
					{
						f.writeInt(e.key);
						f.writeInt(e.count);
						f.writeInt((int)e.offset);
						if (local != null) {
							return;
						}
					}
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try
			{
				if (version == 1001)
				{
					f.writeInt(entries.size());
					for (TraceTable_SingleColumnIndexer.Entry e : entries.values())
					{
						f.writeInt(e.key);
						f.writeInt(e.count);
						f.writeLong(e.offset);
						if (local != null) {
							return;
						}
					}
				}
			} catch (Exception ex) {
				throw wrapException(ex); }
			f.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
		System.gc();
		System.gc();
		System.gc();
		System.gc();
		ready = true;
	}

	// Returns the given exception unchanged.
	private static Exception wrapException(Exception ex)
	{
		return ex;
	}

	private static final String[] strings;

	static
	{
		String[] decoded = new String[11];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0012';
		int position = -1;
		outer:
		while (true)
		{
			if (packedLength == 0) { strings = decoded; break outer; }
			int seed = 111;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int n = 0; n < chars.length; n++)
				{
					int mask;
					switch (n % 7)
					{
						case 0:
							mask = 84;
							break;
						case 1:
							mask = 124;
							break;
						case 2:
							mask = 54;
							break;
						case 3:
							mask = 23;
							break;
						case 4:
							mask = 103;
							break;
						case 5:
							mask = 100;
							break;
						default:
							mask = 34;
							break;
					}
					chars[n] = (char) (chars[n] ^ (seed ^ mask));
				}
				String value = new String(chars).intern();
				decoded[count++] = value;
				position += chunkLength;
				if (pass == 0)
				{
					if (position >= packedLength)
					{
						strings = decoded;
						break outer;
					}
					chunkLength = packed.charAt(position);
				} else
				{
					if (position < packedLength)
					{
						chunkLength = packed.charAt(position);
						continue outer;
					}
					packed = "";
					packedLength = "".length();
					chunkLength = '\u0007';
					position = -1;
				}
				seed = 87;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				pass = 0;
			}
		}
	}
}
