package com.SoldeBex.Data.Seismic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SparseCmpGatherManager 
{
	protected String directory;
	protected double binSize;
	protected double searchRadius;
	
	//Accepted offset range
	public double minOffset = 0.0;
	public double maxOffset = 20000.0;
	
	//Chunking parameters for trace compression
	protected int chunkLength = 10;
	protected int chunkCount = 10;
	protected int sampleCount = 200;
	protected boolean pendingInit = true;
	
	//List of all CMP Gathers in the directory
	protected ArrayList<CmpGather> gathers = new ArrayList<CmpGather>();
	
	//Information about the current gather
	public CmpGather currentGather = null;
	public double currentCmpX;
	public double currentCmpY;
	public int currentIndex = 0;
	
	private static final String[] STRINGS;
	
	//Decodes the string table
	static
	{
		String[] decoded = new String[12];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char segmentLength = '\u0006';
		int position = -1;
		outer:
		while(true)
		{
			if(packedLength == 0) { STRINGS = decoded; break outer; }
			int key = 120;
			position++;
			String segment = packed.substring(position, position + segmentLength);
			int mode = -1;
			while(true)
			{
				char[] chars = segment.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while(true)
				{
					if(charCount <= charIndex)
					{
						String value = new String(chars).intern();
						switch(mode)
						{
							case 0:
								decoded[count++] = value;
								if((position += segmentLength) < packedLength)
								{
									segmentLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if((position += segmentLength) < packedLength)
								{
									segmentLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								segmentLength = '\n';
								position = -1;
								break;
						}
						key = 94;
						position++;
						segment = packed.substring(position, position + segmentLength);
						mode = 0;
						break;
					}
					int mask;
					switch(charIndex % 7)
					{
						case 0:
							mask = 69;
							break;
						case 1:
							mask = 104;
							break;
						case 2:
							mask = 45;
							break;
						case 3:
							mask = 10;
							break;
						case 4:
							mask = 12;
							break;
						case 5:
							mask = 101;
							break;
						default:
							mask = 74;
							break;
					}
					chars[charIndex] = (char)(chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}
	
	public SparseCmpGatherManager(String dir)
	{
		try
		{
			this.directory = dir;
			scan();
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
	
	//Get the total number of CMP Gathers managed
	public int size()
	{
		try
		{	
			return gathers.size();
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
		return 0;
	}
	
	//get cmp X position of a gather by index
	public double getCmpX(int index)
	{
		try
		{
			return gathers.get(index).x;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
		return 0.0;
	}
	
	//get cmp Y position
	public double getCmpY(int index)
	{
		try
		{
			return gathers.get(index).y;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
		return 0.0;
	}
	
	//Is there at least one gather?
	public boolean valid()
	{
		return gathers.size() >= 1;
	}
	
	//Set current ensemble to the CMP Gather nearest to position X , Y
	public boolean selectNearestCMP(double atX, double atY, Ensemble ensemble)
	{
		try
		{
			ensemble.clearTraces(false);
			currentGather = null;
			
			if(gathers.size() < 1)
			{
				return false;
			}
			
			CmpGather nearest = null;
			double distMin = 1e40;
			currentIndex = 0;
			
			
			for(int i = 0; i < gathers.size(); i++)
			{
				CmpGather t = gathers.get(i);
				double dx = t.x - atX;
				double dy = t.y - atY;
				
				double dist = dx * dx + dy * dy;
				
				if(dist < distMin)
				{
					distMin = dist;
					nearest = t;
					currentIndex = i;
				}
			}
			
			String fileName = getFileName(nearest.binX, nearest.binY);
			
			currentGather = new CmpGather(fileName, true);
			currentGather.extractEnsemble(ensemble);
			
			currentCmpX = currentGather.x;
			currentCmpY = currentGather.y;
			
			return true;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
		currentGather = null;
		return false;
	}
	
	//Move to next CMP Gather
	public void next(Ensemble ensemble)
	{
		try
		{
			ensemble.clearTraces(false);
			currentGather = null;
			
			if(gathers.size() < 1)
			{
				return;
			}
			
			currentIndex++;
			
			if(currentIndex >= gathers.size())
			{
				currentIndex = 0;
			}
			
			CmpGather t = gathers.get(currentIndex);
			
			String fileName = getFileName(t.binX, t.binY);
			
			currentGather = new CmpGather(fileName, true);
			currentGather.extractEnsemble(ensemble);
			
			currentCmpX = currentGather.x;
			currentCmpY = currentGather.y;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); currentGather = null; }
	}
	
	
	//Move to prior CMP Gather
	public void prior(Ensemble ensemble)
	{
		try
		{
			ensemble.clearTraces(false);
			currentGather = null;
			
			if(gathers.size() < 1)
			{
				return;
			}
			
			currentIndex--;
			
			if(currentIndex < 0)
			{
				currentIndex = gathers.size()-1;
			}
			
			CmpGather t = gathers.get(currentIndex);
			
			String fileName = getFileName(t.binX, t.binY);
			
			currentGather = new CmpGather(fileName, true);
			currentGather.extractEnsemble(ensemble);
			
			currentCmpX = currentGather.x;
			currentCmpY = currentGather.y;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); currentGather = null; }
	}
	
	
	//Scan the directory for gather files, add the loadable ones to the gathers list and delete the others
	public void scan()
	{
		try
		{
			gathers.clear();
			
			File directoryF = new File(directory);
			File files[] = directoryF.listFiles();
			
			for(int i = 0; i < files.length; i++)
			{
				String path = files[i].getAbsolutePath();
				
				if(files[i].isFile() && path.endsWith(STRINGS[7]))
				{
					CmpGather t = new CmpGather(path, false);
					
					if(t.loaded)
					{
						gathers.add(t);
					}
					else
					{
						files[i].delete();
					}
				}
			}
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
	
	//Get the name of a file in the directory 
	protected String getFileName(int binX, int binY)
	{
		try
		{
			return String.format(STRINGS[9], directory, binX, binY);
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
		return null;
	}
	
	//Make ready the manager for a scan , the directory will be cleared
	public void prepare(double binSize, double searchRadius)
	{
		try
		{
			gathers.clear();
			currentGather = null;
			pendingInit = true;
			
			File directoryF = new File(directory);
			File files[] = directoryF.listFiles();
			
			for(int i = 0; i < files.length; i++)
			{
				if(files[i].isFile())
				{
					files[i].delete();
				}
			}
			
			this.binSize = binSize;
			this.searchRadius = searchRadius;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
	
	protected CmpGather addCMP(double x, double y)throws Exception
	{
		try
		{
			int binX = (int)Math.floor(0.5 + x / binSize);
			int binY = (int)Math.floor(0.5 + y / binSize);
			
			CmpGather r = null;
			
			for(CmpGather t : gathers)
			{
				if(t.binX == binX && t.binY == binY)
				{
					r = t;
					return r;
				}
			}
			
			r = new CmpGather();
			
			r.binX = binX;
			r.binY = binY;
			
			r.x = r.binX * binSize;
			r.y = r.binY * binSize;
			
			gathers.add(r);
			return r;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); throw ex;} 
	}
	
	//Indicate when done appending new traces to gathers
	public void finishAppending()throws Exception
	{
		try
		{
			currentGather = null;
			flush(true);
			
			for(CmpGather g : gathers)
			{
				g.finishAppending();
			}
			
			scan();
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); throw ex; }
	}
	
	//Add an ensemble to the database
	public void append(Ensemble ensemble)throws Exception
	{
		try
		{
			Tools_Ensemble.computeAzimuthAndOffset(ensemble);
			
			int indexTraceNumber = ensemble.dictionary().getEntryIndex(STRINGS[5], STRINGS[0]);
			
			int indexFFID = ensemble.dictionary().getEntryIndex(STRINGS[4], STRINGS[10]);
			
			int indexOffset = ensemble.dictionary().getEntryIndex(STRINGS[6], STRINGS[8]);
			int indexReceiverX = ensemble.dictionary().getEntryIndex(STRINGS[1], STRINGS[3]);
			int indexReceiverY = ensemble.dictionary().getEntryIndex(STRINGS[1], STRINGS[11]);
			int indexGroupNumber = ensemble.dictionary().getEntryIndex(STRINGS[1], STRINGS[2]);
			
			float[] dataTemp = new float[10];
			
			for(int k = 0; k < ensemble.traceCount(); k++)
			{
				EnsembleTrace trace = ensemble.trace(k);
				
				double offset = trace.header().getDouble(indexOffset);
				
				double cmpX = trace.header().getDouble(indexReceiverX);
				double cmpY = trace.header().getDouble(indexReceiverY);
				
				CmpGather g = addCMP(cmpX, cmpY);
				
				double dx = g.x - cmpX;
				double dy = g.y - cmpY;
				
				double dist = Math.sqrt(dx * dx + dy * dy);
				
				if(!(dist < searchRadius && offset >= minOffset && offset <= maxOffset))
				{
					continue;
				}
				
				FloatArrayWrapper data = trace.data();
				
				if(data.length() <= 0)
				{
					continue;
				}
			
				if(pendingInit)
				{
					pendingInit = false;
					sampleCount = data.length();
					chunkLength = 1 + sampleCount / chunkCount;
				}
				
				if(dataTemp.length != data.length())
				{
					dataTemp = new float[data.length()];
				}
				
				data.copyToArray(dataTemp);
				
				int traceNumber = trace.header().getInt(indexTraceNumber);
				
				int fileNumber = trace.header().getInt(indexFFID);
				
				long groupNumber = trace.header().getLong(indexGroupNumber);
			
				CompressedTrace ct = new CompressedTrace(traceNumber, fileNumber, groupNumber, 
						data.getFirstSampleCoord_Initial(), data.getSampleInterval(), 
						chunkLength, chunkCount, dataTemp);
				
				g.traces.add(ct);
			}
			
			flush(false);
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); throw ex;} 
	}
	
	//Save memory consuming data to disk
	public void flush(boolean force)throws Exception
	{
		try
		{
			if(!force)
			{
				int traceCount = 0;
				
				for(CmpGather g : gathers)
				{	
					traceCount += g.traces.size();
				}
				
				if(traceCount < 20000)
				{
					return;
				}
			}
		
			for(CmpGather g : gathers)
			{	
				g.flush();
				g.finishAppending();
			}
			
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			System.gc();
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); throw ex;} 
	}
	
	
	//Represents a cmp gather
	public class CmpGather
	{
		public double x , y;
		public int binX , binY;
		
		public int traceCount = 0;
		
		public ArrayList<CompressedTrace> traces = new ArrayList<CompressedTrace>();
		
		public boolean loaded = true;
		
		private static final String[] GATHER_STRINGS;
		
		//Decodes the string table
		static
		{
			String[] decoded = new String[11];
			int count = 0;
			String packed = "";
			int packedLength = ""
					.length();
			char segmentLength = '\u0011';
			int position = -1;
			outer:
			while(true)
			{
				if(packedLength == 0) { GATHER_STRINGS = decoded; break outer; }
				int key = 102;
				position++;
				String segment = packed.substring(position, position + segmentLength);
				int mode = -1;
				while(true)
				{
					char[] chars = segment.toCharArray();
					int charCount = chars.length;
					int charIndex = 0;
					while(true)
					{
						if(charCount <= charIndex)
						{
							String value = new String(chars).intern();
							switch(mode)
							{
								case 0:
									decoded[count++] = value;
									if((position += segmentLength) < packedLength)
									{
										segmentLength = packed.charAt(position);
										break;
									}
									GATHER_STRINGS = decoded;
									break outer;
								default:
									decoded[count++] = value;
									if((position += segmentLength) < packedLength)
									{
										segmentLength = packed.charAt(position);
										continue outer;
									}
									packed = "";
									packedLength = "".length();
									segmentLength = '\u0005';
									position = -1;
									break;
							}
							key = 16;
							position++;
							segment = packed.substring(position, position + segmentLength);
							mode = 0;
							break;
						}
						int mask;
						switch(charIndex % 7)
						{
							case 0:
								mask = 21;
								break;
							case 1:
								mask = 79;
								break;
							case 2:
								mask = 15;
								break;
							case 3:
								mask = 50;
								break;
							case 4:
								mask = 15;
								break;
							case 5:
								mask = 63;
								break;
							default:
								mask = 82;
								break;
						}
						chars[charIndex] = (char)(chars[charIndex] ^ (key ^ mask));
						charIndex++;
					}
				}
			}
		}
		
		public CmpGather()
		{
			loaded = true;
		}
		
		//Load a CMP gather into memory
		public CmpGather(String fileName, boolean readAllTraces)
		{
			loaded = true;
			
			try
			{
				loaded = false;
				
				RandomAccessFile file = new RandomAccessFile(fileName, GATHER_STRINGS[7]);
				
				int secureToken = file.readInt();
				
				if(secureToken != 838383)
				{
					file.close();
					return;
				}
				
				int version = file.readInt();
				
				if(version != 1000)
				{
					file.close();
					return;
				}
				
				traceCount = file.readInt();
				
				x = file.readDouble();
				y = file.readDouble();
				
				binX = file.readInt();
				binY = file.readInt();
				
				if(!readAllTraces)
				{
					file.close();
					loaded = true;
					return;
				}
				
				String message = String.format(GATHER_STRINGS[4], binX, binY, traceCount);
				
				System.out.println(message);
				
				for(int i = 0; i < traceCount; i++)
				{
					long n = file.getFilePointer();
					long len = file.length();
					
					if(n >= len)
					{
						System.out.println( String.format(GATHER_STRINGS[0], i, traceCount));
						continue;
					}
					
					traces.add(new CompressedTrace(file));
				}
				
				file.close();
				loaded = true;
			}
			catch(Exception ex){ ExceptionMonitor.add(ex); loaded = false;}
		}
		
		//Turn the compressed gather into an ensemble
		public void extractEnsemble(Ensemble ensemble)
		{
			try
			{
				ensemble.clearTraces(false);
				
				int indexTraceNumber = ensemble.dictionary().addEntry(GATHER_STRINGS[9], GATHER_STRINGS[5], DataType.Int);
				
				int indexFFID = ensemble.dictionary().addEntry(GATHER_STRINGS[3], GATHER_STRINGS[2], DataType.Int);
				int indexGroupNumber = ensemble.dictionary().addEntry(GATHER_STRINGS[3], GATHER_STRINGS[10], DataType.Long);
				
				float[] dataTemp = new float[10];
				
				for(CompressedTrace t : traces)
				{
					EnsembleTrace trace = ensemble.addTrace();
					
					trace.header().putInt(indexTraceNumber, t.traceNumber);
					trace.header().putInt(indexFFID, t.fileNumber);
					trace.header().putLong(indexGroupNumber, t.groupNumber);
					
					if(t.samples.length != dataTemp.length)
					{
						dataTemp = new float[t.samples.length];
					}
					
					t.getData(dataTemp);
					
					trace.data().insertArray(dataTemp, dataTemp.length);
					trace.data().setFirstSampleCoord(t.firstSampleCoord);
					trace.data().setSampleInterval(t.sampleInterval);
				}
				
				
			}
			catch(Exception ex){ ExceptionMonitor.add(ex); }
		}
		
		//Indicate no more appending will occur
		public void finishAppending()
		{
			try
			{
				String fileName = getFileName(binX, binY);
				
				if(traceCount < 1)
				{
					if(Tools_FileSystem.exists_file(fileName))
					{
						Tools_FileSystem.deleteFile(fileName);
					}
					
					return;
				}
				
				RandomAccessFile file = new RandomAccessFile(fileName, GATHER_STRINGS[6]);
				
				int secureToken = 838383;
				
				int version = 1000;
				
				file.writeInt(secureToken);
				file.writeInt(version);
				
				file.writeInt(traceCount);
				
				file.writeDouble(x);
				file.writeDouble(y);
				file.writeInt(binX);
				file.writeInt(binY);
				
				file.close();
				
				String message = String.format(GATHER_STRINGS[1], binX, binY, traceCount, traces.size());
				
				System.out.println(message);
			}
			catch(Exception ex){ ExceptionMonitor.add(ex); }
		}
		
		//Save to disk
		public void flush()
		{
			try
			{
				if(traces.size() < 1)
				{
					return;
				}
				
				int secureToken = 838383;
				
				int version = 1000;
				
				String fileName = getFileName(binX, binY);
				
				if(!Tools_FileSystem.exists_file(fileName))
				{
					RandomAccessFile file2 = new RandomAccessFile(fileName, GATHER_STRINGS[7]);
					
					file2.writeInt(secureToken);
					file2.writeInt(version);
					file2.writeInt(traceCount);
					file2.writeDouble(x);
					file2.writeDouble(y);
					file2.writeInt(binX);
					file2.writeInt(binY);
					
					file2.close();
				}
				
				File file3 = new File(fileName);
				
				RandomAccessFile file = new RandomAccessFile(fileName, GATHER_STRINGS[7]);
				
				file.seek(file3.length());
				
				for(CompressedTrace t : traces)
				{
					t.write(file);
				}
				
				file.close();
				
				traceCount+= traces.size();
				
				String message = String.format(GATHER_STRINGS[8], binX, binY, traceCount, traces.size());
				
				System.out.println(message);
				
				traces.clear();
			}
			catch(Exception ex){ ExceptionMonitor.add(ex); }
		}
	}
}
