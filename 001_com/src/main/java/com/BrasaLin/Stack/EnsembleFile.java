package com.BrasaLin.Stack;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EnsembleFile
{
	private static final String[] strings;

	// Decodes the class's string table
	static
	{
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0002';
		int position = -1;
		if (encodedLength == 0) strings = decoded; else
		outer: while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int seed = 112;
			int k = 0;
			while (true)
			{
				if (chars.length <= k)
				{
					String value = new String(chars).intern();
					decoded[count++] = value;
					if ((position += chunkLength) < encodedLength)
					{
						chunkLength = encoded.charAt(position);
						break;
					}
					strings = decoded;
					break outer;
				}
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 97;
						break;
					case 1:
						mask = 38;
						break;
					case 2:
						mask = 7;
						break;
					case 3:
						mask = 95;
						break;
					case 4:
						mask = 99;
						break;
					case 5:
						mask = 18;
						break;
					default:
						mask = 30;
						break;
				}
				chars[k] = (char) (chars[k] ^ (seed ^ mask));
				k++;
			}
		}
	}

	public Ensemble read(String pathname) throws Exception
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(pathname,strings[1]);
			long size = file.length();
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0,(int)size);
			buffer.order(ByteOrder.BIG_ENDIAN);
			file.read(buffer.array(),0,(int)size);
			file.close();
			int n = 0;
			int id = buffer.getInt(n);
			if (id!=1000)
				throw new Exception(strings[2]);
			return parseEnsemble(buffer);
		}
		catch (Exception e) {ExceptionMonitor.add(e); throw e;}
	}
	protected Ensemble parseEnsemble(ByteBuffer buffer) throws Exception
	{
		try
		{
			Ensemble ensemble = new Ensemble();
			int index = 0;
			buffer.getInt(index); index += 4;
			float sampleInterval = buffer.getFloat(index); index += 4;
			float traceFirstCoord = buffer.getFloat(index); index += 4;
			int traceCount = buffer.getInt(index); index += 4;
			int sampleCount = buffer.getInt(index); index += 4;
			int dataOffset = buffer.getInt(index);
			float traceData[] = new float[sampleCount];
			for (int trace=0; trace<traceCount; trace++)
			{
				EnsembleTrace enstrace = ensemble.addTrace();
				FloatArrayWrapper data = enstrace.data();
				int traceOffset = dataOffset+4*trace*sampleCount;
				for (int i=0; i<sampleCount; i++)
				{
					traceData[i] = buffer.getFloat(traceOffset); traceOffset += 4;
				}
				data.insertArray(traceData,sampleCount);
				data.setFirstSampleCoord(traceFirstCoord);
				data.setSampleInterval(sampleInterval);
			}
			return ensemble;
		}
		catch (Exception e) {ExceptionMonitor.add(e); throw e;}		
	}
	public void write(String pathname, Ensemble ensemble, float traceFirstCoord, float sampleInterval, int sampleCount) throws Exception
	{
		try
		{
			int headerSize = 1000;
			int traceCount = ensemble.traceCount();
			int dataSize = 4*traceCount*sampleCount;
			int totalSize = headerSize+dataSize;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0,totalSize);
			buffer.order(ByteOrder.BIG_ENDIAN);
			int id = 1000;
			int index = 0;
			buffer.putInt(index,id); index += 4;
			buffer.putFloat(index,sampleInterval); index += 4;
			buffer.putFloat(index,traceFirstCoord); index += 4;
			buffer.putInt(index,traceCount); index += 4;
			buffer.putInt(index,sampleCount); index += 4;
			buffer.putInt(index,headerSize);
			float traceData[] = new float[sampleCount];
			for (int trace=0; trace<traceCount; trace++)
			{
				EnsembleTrace enstrace = ensemble.trace(trace);
				FloatArrayWrapper data = enstrace.data();
				try
				{
					if (data.length()>0)
						data.copyToArray(traceData);
					else for (int i=0; i<sampleCount; i++)
						traceData[i] = 0.f;
				}
				catch (Exception e) {throw e;}
				int traceOffset = headerSize+4*trace*sampleCount;
				for (int i=0; i<sampleCount; i++)
				{
					buffer.putFloat(traceOffset,traceData[i]);
					traceOffset += 4;
				}				
			}
			RandomAccessFile file = new RandomAccessFile(pathname,strings[0]);
			file.write(buffer.array(),0,totalSize);
			file.close();
		}
		catch (Exception e) {ExceptionMonitor.add(e); throw e;}
	}
}
